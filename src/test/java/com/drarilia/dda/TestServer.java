/*
 * Serves byte arrays from the files map over HTTP on a free local port, with one handler for every
 * path. Tests fill files and dispositions and set the volatile switches, then read requests to see
 * what the client asked for. ranges, delayMillis, gzip, and cuts with stallMillis shape each
 * response: partial bodies with 206, slow starts, compressed bodies, and bodies that stop short.
 */
package com.drarilia.dda;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/** A web server on 127.0.0.1 for the tests: serves bytes by path, with or without Range support. */
final class TestServer {
    final HttpServer server;
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> dispositions = new HashMap<>();
    /**
     * Synchronized because handlers add to it on pool threads while the test reads it.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    volatile boolean ranges = true;
    volatile int delayMillis;
    /** Bodies of these paths are sent without a length and end after so many bytes, stallMillis later. */
    final Map<String, Integer> cuts = new HashMap<>();
    volatile int stallMillis;
    /** Compresses a body when the request accepts gzip. */
    volatile boolean gzip;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool handles requests at the same time, so a delayed or stalled response does
        // not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Recorded before the 404 check, so misses appear too, as "path bytes=..." when a Range
        // was sent.
        requests.add(path + (range == null ? "" : " " + range));
        byte[] body = files.get(path);
        try {
            // The delay applies to every request, misses included.
            Thread.sleep(delayMillis);
        } catch (InterruptedException stopped) {
            return;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (dispositions.containsKey(path)) {
            exchange.getResponseHeaders().add("Content-Disposition", dispositions.get(path));
        }
        int from = 0;
        int to = body.length - 1;
        int code = 200;
        if (ranges && range != null && range.startsWith("bytes=")) {
            // Only one range is read. "bytes=100-" gives 100 to the last byte, and "bytes=100-199"
            // gives 100 to 199, clamped to the last byte. The -1 limit keeps the empty end part of
            // the split.
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1]));
            }
            code = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        String accepts = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        // Only the chosen slice is compressed, so Content-Range still counts uncompressed bytes
        // while the length sent is that of the gzip data.
        if (gzip && accepts != null && accepts.contains("gzip")) {
            java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(packed)) {
                zip.write(body, from, to - from + 1);
            }
            body = packed.toByteArray();
            from = 0;
            to = body.length - 1;
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        // A length of 0 sends the body without a length, so the client sees its end only when the
        // stream closes.
        exchange.sendResponseHeaders(code, cuts.containsKey(path) ? 0 : to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (cuts.containsKey(path)) {
                // Writes only the first cuts bytes, waits stallMillis and leaves. Closing the
                // stream on the way out ends the body early.
                out.write(body, from, cuts.get(path));
                out.flush();
                Thread.sleep(stallMillis);
                return;
            }
            out.write(body, from, to - from + 1);
        } catch (IOException | InterruptedException closedEarly) {
            // the client stopped reading
        }
        exchange.close();
    }
}
