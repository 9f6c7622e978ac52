/*
 * Downloads one DownloadRequest into a file with HttpURLConnection, and resumes after the bytes
 * already on disk when the request allows byte ranges. Progress, speed and errors are written to
 * the request and to a DownloadInfo shared with the caller, and each report passes through
 * Downloader.updateTotals before the listener hears of it. execute allows three attempts, but only
 * unknown-host errors and exceptions that are not IOExceptions use them. A file error, another I/O
 * error, a bad response code, a finished body or a cancellation ends it at once.
 */
package com.drarilia.download;

import com.drarilia.grab.DownloadUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public final class DownloadTask extends DownloadJob {
    private DownloadRequest info;
    private final DownloadProgressListener listener;
    /**
     * Shared with the caller and returned as the result. execute uses it without a null check, so
     * it must be non-null.
     */
    private DownloadInfo state;

    @Override
    public final Object getResult() {
        return this.state;
    }

    public DownloadTask(DownloadRequest info, DownloadProgressListener listener, DownloadInfo state) {
        super();
        this.state = state;
        this.listener = listener;
        this.info = info;
        new StringBuilder("create new download ").append(info.fileName).append(" length ").append(info.totalLength);
    }

    @Override
    public final void onCancel() {
        if (this.state != null) {
            this.state.cancelled = true;
        }
    }

    @Override
    public final void execute() {
        // Every retry starts over, with no pause between attempts.
        int attempts = 3;
        while (attempts > 0) {
            InputStream input = null;
            RandomAccessFile output = null;
            // Reset on every attempt; it becomes STATE_DELETED only when the loop ends by cancellation.
            this.state.state = DownloadInfo.STATE_PAUSED;
            try {
                String fileName = this.info.fileName;
                String saveDir = this.info.saveDir;
                File target = new File(DownloadUtils.joinPath(saveDir, fileName));
                long offset;
                // A file whose length equals totalLength counts as complete. Otherwise its length
                // is the resume point: 4,000 bytes on disk of 10,000 gives offset 4000. An empty
                // file with totalLength 0 starts from 0.
                if (target.exists()) {
                    if (target.length() > 0 && target.length() == this.info.totalLength) {
                        // the file is already complete; -1 marks it
                        this.info.progress = 100;
                        Downloader.updateTotals(this.state);
                        if (this.listener != null) {
                            this.listener.onUpdate(this.state);
                        }
                        offset = -1;
                    } else {
                        offset = target.length();
                    }
                } else {
                    offset = 0;
                }
                // -1 finishes without any network request and reports 100 percent with
                // downloadedBytes set to the total.
                if (offset == -1) {
                    this.info.progress = 100;
                    this.info.speed = 0.0;
                    this.info.downloadedBytes = this.info.totalLength;
                    Downloader.updateTotals(this.state);
                    if (this.listener != null) {
                        this.listener.onUpdate(this.state);
                    }
                    new StringBuilder("download finish early ").append(this.info.fileName);
                    return;
                }

                HttpURLConnection connection =
                        (HttpURLConnection) new URL(this.info.url).openConnection();
                // A connect or read timeout throws SocketTimeoutException, an IOException, which
                // ends the task without a retry.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Identity encoding keeps the body uncompressed, so the bytes counted match the
                // bytes the file needs.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Android) Gecko/20100101 Firefox/56.0");
                connection.setRequestProperty("Connection", "keep-alive");
                // The range is relative to the part: rangeStart 1,000,000, offset 4,000 and
                // rangeEnd 1,999,999 ask for bytes=1004000-1999999. Without a usable range, the
                // file is rewritten from 0.
                if (this.info.resumable && this.info.rangeEnd > this.info.rangeStart) {
                    connection.setRequestProperty("Range", "bytes=" + (this.info.rangeStart
                            + offset) + "-" + this.info.rangeEnd);
                } else {
                    offset = 0;
                }
                connection.connect();
                new StringBuilder("Range bytes=").append(
                        this.info.rangeStart + offset
                ).append("-").append(this.info.rangeEnd);
                new StringBuilder("Response code ").append(
                        connection.getResponseCode()
                );
                // Only 200 and 206 continue. Any other code ends the task without a retry, and the
                // code is stored in state.name. A 200 sends the whole body, so it is written from 0.
                if (connection.getResponseCode() != 200
                        && connection.getResponseCode() != 206) {
                    this.state.error = "Server Error ";
                    this.state.name =
                            "Server Error " + connection.getResponseCode();
                    if (this.listener != null) {
                        this.listener.onUpdate(this.state);
                    }
                    return;
                }
                if (connection.getResponseCode() == 200) {
                    offset = 0;
                }

                input = connection.getInputStream();
                output = new RandomAccessFile(DownloadUtils.joinPath(this.info.saveDir,
                        this.info.fileName), "rw");
                // Mode "rw" creates a missing file and keeps existing bytes, so seeking to the
                // offset appends after what is already there.
                output.seek(offset);
                byte[] buffer = new byte[8192];
                long lastSample = System.currentTimeMillis();
                long lastNotify = 0;
                double bytesSinceSample = 0.0;
                while (true) {
                    // The cancel flag is checked after a read, so the chunk just read is not
                    // written when the task is cancelled.
                    int count = input.read(buffer);
                    if (count <= 0 || this.state.cancelled) {
                        break;
                    }
                    // Written before progress counts it, so a reported 100 means the bytes are in
                    // the file when the merge reads it.
                    output.write(buffer, 0, count);
                    offset += (long) count;
                    bytesSinceSample += (double) count;
                    // offset 4,000 of totalLength 10,000 gives 40. An unknown length reports -1.
                    if (this.info.totalLength > 0) {
                        this.info.progress =
                                (int) (((double) offset) * 100.0 / (double) this.info.totalLength);
                    } else {
                        this.info.progress = -1;
                    }

                    this.info.downloadedBytes = offset;
                    // Sampled only after more than 1000 ms. For example, 2,621,440 bytes in 1,250
                    // ms is 2.5 MiB / 1250 × 1000 = 2.0 MiB/s, times 8 = 16.0.
                    if (System.currentTimeMillis() - lastSample > 1000) {
                        // speed in megabits per second
                        this.info.speed = ((
                                (bytesSinceSample / 1048576.0)
                                        / (double) (System.currentTimeMillis() - lastSample)
                        ) * 1000.0) * 8.0;
                        bytesSinceSample = 0.0;
                        lastSample = System.currentTimeMillis();
                        Downloader.updateTotals(this.state);
                        // lastNotify starts at 0, so the first sample always notifies, and later
                        // ones reach the listener at most once a second.
                        if (this.listener != null && System.currentTimeMillis() - lastNotify >= 1000) {
                            this.listener.onUpdate(this.state);
                            lastNotify = System.currentTimeMillis();
                        }

                    }
                }

                if (this.state.cancelled) {
                    this.info.speed = 0.0;
                    // The partial file stays on disk. The break ends the attempt loop, so a
                    // cancellation never retries.
                    this.state.state = DownloadInfo.STATE_DELETED;
                    Downloader.updateTotals(this.state);
                    if (this.listener != null) {
                        this.listener.onUpdate(this.state);
                    }
                    new StringBuilder("download finish ").append(this.info.fileName);
                    break;
                }
                // A body that ends before totalLength is an error, not a finished part.
                if (this.info.totalLength > 0 && offset < this.info.totalLength) {
                    // Caught by the IOException handler below, so a short body records an I/O
                    // error and does not retry.
                    throw new IOException("connection closed at " + offset + " of " + this.info.totalLength);
                }
                // With totalLength 0, any body that ends normally counts as complete.
                this.info.progress = 100;
                this.info.speed = 0.0;
                Downloader.updateTotals(this.state);
                if (this.listener != null) {
                    this.listener.onUpdate(this.state);
                }
                new StringBuilder("download finish ").append(this.info.fileName);
                break;
            } catch (FileNotFoundException fe) {
                this.state.error = "Can not save file, no permission or invalid path!";
                this.state.name = "File " + DownloadUtils.joinPath(this.info.saveDir, this.info.fileName);
                if (this.listener != null) {
                    this.listener.onUpdate(this.state);
                }
                return;
            } catch (UnknownHostException en) {
                // Also an IOException subclass, caught first so that it alone retries. After the
                // third failure it records "No Internet".
                --attempts;
                if (attempts <= 0) {
                    this.state.error = "No Internet ";
                    this.state.name = en.toString();
                    if (this.listener != null) {
                        this.listener.onUpdate(this.state);
                    }
                    en.printStackTrace();
                    new StringBuilder("download finish ").append(this.info.fileName);
                    break;
                }
            } catch (IOException ie) {
                this.state.error = "I/O exception!";
                this.state.name = ie.toString();
                if (this.listener != null) {
                    this.listener.onUpdate(this.state);
                }
                return;
            } catch (Exception e) {
                // Only exceptions that are not IOExceptions reach this handler, and they share the
                // same three-attempt count.
                --attempts;
                if (attempts <= 0) {
                    this.state.error = "Connection Timeout ";
                    this.state.name = e.toString();
                    if (this.listener != null) {
                        this.listener.onUpdate(this.state);
                    }
                    e.printStackTrace();
                    new StringBuilder("download finish ").append(this.info.fileName);
                    break;
                }
            } finally {
                // Runs on every path out of an attempt, including the returns and breaks, so each
                // attempt's streams are closed before the next one.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
