/*
 * End-to-end Robolectric tests of the download path. Links start in MainActivity, which turns them
 * into service intents; DownloadService records rows in DownloadDatabase and fetches from a local
 * TestServer into a temporary folder; and Downloader merges the part files into one. Each test
 * drives the real classes through intents or direct calls. It shapes TestServer's behaviour
 * through its fields (range support, delay, stall, cut, gzip), then polls with waitFor until a row
 * reaches the expected state, and compares file bytes. Work runs on background threads, so waitFor
 * both sleeps and advances the main looper. The queue limit and Wi-Fi rule are read from the
 * default shared preferences, which the tests change between steps.
 */
package com.drarilia.dda;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.drarilia.db.DownloadDatabase;
import com.drarilia.download.DownloadEntry;
import com.drarilia.download.DownloadInfo;
import com.drarilia.download.DownloadRequest;
import com.drarilia.download.DownloadTask;
import com.drarilia.download.Downloader;
import com.drarilia.services.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    TestServer server;
    Application app;
    File dir;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.fresh();
        dir = folder.newFolder("downloads");
        // The output folder ends in a slash, and the Wi-Fi-only rule is off, so downloads start
        // without Wi-Fi unless a test turns the rule back on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_OUTPUT_FOLDER", dir.getPath() + "/").putBoolean("only_wifi", false).commit();
        // Each test gets its own server, and tearDown stops it.
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable: the same size always gives the same
        // bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Fails with "timed out" after 20 s of real time. Each round sleeps 20 ms so worker threads
     * can progress, then advances the main looper by 50 ms so posted and delayed messages run.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    DownloadEntry row(String url) {
        // A new DownloadDatabase on each call reads the current row, or null before the service
        // has saved one, which is why the waits check for null first.
        return new DownloadDatabase(app).findDownloadByUrl(url);
    }

    /** Takes the next intent MainActivity sent to DownloadService with links in it. */
    Intent nextDownloadIntent() {
        // Skips started services without URL_KEYS, such as pause intents, and returns null once
        // none are left.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.hasExtra("URL_KEYS"));
        return intent;
    }

    ServiceController<DownloadService> startService(String url, boolean queue) {
        Intent intent = new Intent(app, DownloadService.class);
        intent.putStringArrayListExtra("URL_KEYS", new ArrayList<>(Arrays.asList(url)));
        intent.putExtra("RAW_URL_KEY", url);
        intent.putExtra("queue_download", queue);
        // startCommand runs synchronously, so any state the service writes in onStartCommand can
        // be asserted as soon as this returns.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void directLinkFromMainActivityDownloadsInRangedPartsAndMerges() throws Exception {
        // 3 * 1048576 + 500000 = 3645728 bytes, large enough to be split into ranged parts.
        byte[] body = bytes(3 * 1024 * 1024 + 500000);
        server.files.put("/files/video.mp4", body);
        String url = server.url("/files/video.mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Pair<String, String>> links = new ArrayList<>(Arrays.asList(Pair.create("video.mp4", url)));
        activity.startDownloads(false, links);
        Intent intent = nextDownloadIntent();
        assertEquals(url, intent.getStringExtra("RAW_URL_KEY"));
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);

        waitFor(() -> row(url) != null && row(url).state == 2);
        DownloadEntry entry = row(url);
        assertEquals(100, entry.progress);
        assertEquals(body.length, entry.totalSize);
        assertEquals("video.mp4", entry.title);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "video.mp4").toPath()));
        assertFalse(new File(dir, "video.mp4__0").exists());
        // The first part is bytes 0 to 1215243, which is 1215244 bytes. The third starts at 2 *
        // 1215244 = 2430488 and ends at the last byte, 3645727, so the file is fetched in three
        // parts.
        assertTrue(server.requests.contains("/files/video.mp4 bytes=0-1215243"));
        assertTrue(server.requests.contains("/files/video.mp4 bytes=2430488-3645727"));
        // A notification with id 2454 must be posted once the download has finished.
        waitFor(() -> shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(2454) != null);
        // Even an empty title still produces a download intent for the given URL.
        activity.startDownload("", server.url(""), 0);
        assertEquals(server.url(""), nextDownloadIntent().getStringExtra("RAW_URL_KEY"));
    }

    @Test
    public void serverWithoutRangesGivesOnePartNamedByContentDisposition() throws Exception {
        server.ranges = false;
        byte[] body = bytes(2 * 1024 * 1024);
        server.files.put("/get", body);
        // With ranges off, the Content-Disposition name replaces the "get" path segment as the
        // file name.
        server.dispositions.put("/get", "attachment; filename=\"report.pdf\"");
        String url = server.url("/get");
        startService(url, false);
        waitFor(() -> row(url) != null && row(url).state == 2);
        assertEquals("report.pdf", row(url).title);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "report.pdf").toPath()));
    }

    @Test
    public void existingFileIsCompleteWhenSameSizeElseNameIsMadeUnique() throws Exception {
        byte[] body = bytes(4000);
        server.files.put("/same.bin", body);
        server.files.put("/other.bin", body);
        // same.bin matches the served length, while other.bin is only 10 bytes.
        Files.write(new File(dir, "same.bin").toPath(), body);
        Files.write(new File(dir, "other.bin").toPath(), new byte[10]);
        String same = server.url("/same.bin");
        String other = server.url("/other.bin");
        startService(same, false);
        // The existing same-length file is taken as complete, reaching progress 100 with 4000
        // bytes counted.
        waitFor(() -> row(same) != null && row(same).progress == 100);
        assertEquals("same.bin", row(same).title);
        assertEquals(4000, row(same).downloadedSize);

        startService(other, false);
        waitFor(() -> row(other) != null && row(other).state == 2);
        String unique = row(other).title;
        // The clash gets a name of the form other-<digits>.bin, and the old 10-byte file is left
        // as it was.
        assertTrue(unique, unique.matches("other-\\d+\\.bin"));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, unique).toPath()));
        assertEquals(10, new File(dir, "other.bin").length());
    }

    @Test
    public void queueLimitAndWifiOnlyKeepDownloadsInState3() throws Exception {
        server.files.put("/a.bin", bytes(1000));
        server.files.put("/b.bin", bytes(1000));
        server.files.put("/c.bin", bytes(1000));
        server.files.put("/d.bin", bytes(1000));
        startService(server.url("/a.bin"), true);
        // With the queue flag set, the row is in state 3 as soon as startCommand returns, and
        // a.bin is never requested.
        assertEquals(3, row(server.url("/a.bin")).state);

        // A limit of one and a 300 ms delay keep b.bin running when c.bin arrives, so c.bin waits
        // in state 3 until the slot frees.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("downloads_count", "1").commit();
        server.delayMillis = 300;
        ServiceController<DownloadService> service = startService(server.url("/b.bin"), false);
        Intent second = new Intent(app, DownloadService.class);
        second.putStringArrayListExtra("URL_KEYS", new ArrayList<>(Arrays.asList(server.url("/c.bin"))));
        second.putExtra("RAW_URL_KEY", server.url("/c.bin"));
        service.withIntent(second).startCommand(0, 2);
        assertEquals(3, row(server.url("/c.bin")).state);
        waitFor(() -> row(server.url("/c.bin")).state == 2);
        assertFalse(server.requests.contains("/a.bin"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("only_wifi", true).commit();
        startService(server.url("/d.bin"), false);
        // With the Wi-Fi-only rule on, d.bin stays in state 3 with the message in its error
        // column, read straight from contents_table.
        Cursor cursor = new DownloadDatabase(app).getReadableDatabase().rawQuery(
                "select state, error from contents_table where file_url=?", new String[]{server.url("/d.bin")});
        cursor.moveToFirst();
        assertEquals(3, cursor.getInt(0));
        assertEquals("Not allowed to download without WiFi, check settings", cursor.getString(1));
        cursor.close();
    }

    @Test
    public void mediaPlaylistDownloadsItsSegmentsIntoOneFile() throws Exception {
        byte[] first = bytes(1500);
        byte[] second = bytes(2500);
        byte[] third = bytes(700);
        // The three segments use a relative, a root-relative and an absolute URI, and all must
        // resolve to the same server.
        server.files.put("/hls/my show.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n"
                + "#EXTINF:10,\n/hls/seg2.ts\n#EXTINF:10,\n" + server.url("/hls/seg3.ts") + "\n#EXT-X-ENDLIST\n").getBytes("UTF-8"));
        server.files.put("/hls/seg1.ts", first);
        server.files.put("/hls/seg2.ts", second);
        server.files.put("/hls/seg3.ts", third);
        // The encoded space is decoded for the output name, so the intent asks for "my show.ts".
        String url = server.url("/hls/my%20show.m3u8");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.startDownloads(false, new ArrayList<>(Arrays.asList(Pair.create("show", url))));
        Intent[] intent = new Intent[1];
        // MainActivity fetches the playlist in the background. A one-element array carries the
        // intent out of the lambda, which can only capture effectively final locals.
        waitFor(() -> (intent[0] = nextDownloadIntent()) != null);
        assertEquals(Arrays.asList(server.url("/hls/seg1.ts"), server.url("/hls/seg2.ts"), server.url("/hls/seg3.ts")),
                intent[0].getStringArrayListExtra("URL_KEYS"));
        assertEquals("my show.ts", intent[0].getStringExtra("FILE_NAME_KEY"));
        Robolectric.buildService(DownloadService.class, intent[0]).create().startCommand(0, 1);
        waitFor(() -> row(url) != null && row(url).state == 2);
        // The file must be the segments joined in playlist order: 1500 + 2500 + 700 = 4700 bytes.
        byte[] joined = new byte[4700];
        System.arraycopy(first, 0, joined, 0, 1500);
        System.arraycopy(second, 0, joined, 1500, 2500);
        System.arraycopy(third, 0, joined, 4000, 700);
        assertArrayEquals(joined, Files.readAllBytes(new File(dir, "my show.ts").toPath()));
    }

    @Test
    public void masterPlaylistFollowsTheStoredQualityOrShowsTheChooser() throws Exception {
        server.files.put("/live/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n"
                + "low.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh/index.m3u8\n").getBytes("UTF-8"));
        server.files.put("/live/high/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nh1.ts\n#EXT-X-ENDLIST\n"
                .getBytes("UTF-8"));
        String url = server.url("/live/master.m3u8");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stored quality of 720 picks the 1280x720 variant. Its segment h1.ts resolves against
        // high/index.m3u8, which gives /live/high/h1.ts.
        activity.startDownload("master", url, 720);
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = nextDownloadIntent()) != null);
        assertEquals(Arrays.asList(server.url("/live/high/h1.ts")), intent[0].getStringArrayListExtra("URL_KEYS"));
        assertEquals(720, intent[0].getIntExtra("quality", 0));

        // Quality 0 shows the chooser instead, with one entry per variant, and entry 1 is labelled
        // "720p".
        activity.startDownload("master", url, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.grab_list) != null);
        android.widget.ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.grab_list);
        assertEquals(2, list.getAdapter().getCount());
        assertNotEquals(null, list.getAdapter().getView(1, null, list));
        assertEquals("720p", ((android.widget.TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        byte[] segment = bytes(900);
        // The segment is served only from this point, just before the variant is chosen.
        server.files.put("/live/high/h1.ts", segment);
        list.performItemClick(null, 1, 1);
        waitFor(() -> (intent[0] = nextDownloadIntent()) != null);
        Robolectric.buildService(DownloadService.class, intent[0]).create().startCommand(0, 1);
        waitFor(() -> row(url) != null && row(url).state == 2);
        assertArrayEquals(segment, Files.readAllBytes(new File(dir, "master.ts").toPath()));
    }

    @Test
    public void serviceResetsRunningRowsPausesAndStopsOnShutdownOnlyWhenIdle() throws Exception {
        // A row left in state 0 is reset to 1 as soon as the service starts a command.
        DownloadEntry left = new DownloadEntry(new String[0], dir.getPath(), "http://127.0.0.1/left.bin");
        left.state = 0;
        new DownloadDatabase(app).saveDownload(left);
        server.files.put("/slow.bin", bytes(1000));
        // The one-second delay, without ranges, keeps slow.bin in state 0 while the pause and
        // shutdown intents arrive.
        server.delayMillis = 1000;
        server.ranges = false;
        String url = server.url("/slow.bin");
        ServiceController<DownloadService> service = startService(url, false);
        assertEquals(1, row("http://127.0.0.1/left.bin").state);
        assertEquals(0, row(url).state);

        service.withIntent(new Intent(app, DownloadService.class).putExtra("PAUSE_ID", row(url).id)).startCommand(0, 2);
        assertEquals(1, row(url).state);
        Intent shutdown = new Intent(app, DownloadService.class).setAction("service.shutdown");
        service.withIntent(shutdown).startCommand(0, 3);
        // A shutdown that arrives while a job still runs does not stop the service, so it is
        // resent until the service stops itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> shadowOf(service.withIntent(shutdown).startCommand(0, 4).get()).isStoppedBySelf());
        assertEquals(1, row(url).state);
        // After the shutdown, the paused row keeps state 1 with progress -1.
        assertEquals(-1, row(url).progress);
    }

    @Test
    public void downloadErrorSendsAnalyticsHitAndFeedback() throws Exception {
        String url = server.url("/missing.bin");
        // The server has no such path, so it answers 404 and the row ends in state 1.
        startService(url, false);
        waitFor(() -> row(url) != null && row(url).state == 1);
        com.google.android.gms.analytics.Tracker tracker = ((com.drarilia.application.MyApplication) app).getTracker();
        // The analytics hit's "&cd" field has two spaces before the colon.
        waitFor(() -> tracker.hits.stream().anyMatch(hit -> ("Server Error  : " + url).equals(hit.get("&cd"))));
        com.google.firebase.database.FirebaseDatabase firebase = com.google.firebase.database.FirebaseDatabase.getInstance();
        // The feedback key is built from the user id with its dots replaced by underscores, and
        // each entry sits under a child key starting with "-".
        String userKey = "/user_feedback_" + com.drarilia.grab.DownloadUtils.getUserId(app).replaceAll("\\.", "_") + "/-";
        assertTrue(firebase.repo.entrySet().stream().anyMatch(entry -> entry.getKey().startsWith(userKey)
                && url.equals(((com.drarilia.model.Feedback) entry.getValue()).c)
                && "Server Error 404".equals(((com.drarilia.model.Feedback) entry.getValue()).e)));
    }

    @Test
    public void databaseOfVersion1GetsItsTablesOnUpgrade() {
        // A version 1 database file exists before DownloadDatabase opens it, so saving only
        // succeeds if opening that file creates the tables.
        app.openOrCreateDatabase(DownloadDatabase.DB_NAME, 0, null).setVersion(1);
        DownloadEntry entry = new DownloadEntry(new String[]{"http://127.0.0.1/a"}, dir.getPath(), "http://127.0.0.1/a");
        assertTrue(new DownloadDatabase(app).saveDownload(entry));
    }

    @Test
    public void compressedOrStalledBodiesAreNotTakenForTheFile() throws Exception {
        byte[] body = bytes(5000);
        // The gzip-encoded response must be saved as the original uncompressed bytes.
        server.gzip = true;
        server.files.put("/zip.bin", body);
        String zip = server.url("/zip.bin");
        startService(zip, false);
        waitFor(() -> row(zip) != null && row(zip).state == 2);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "zip.bin").toPath()));

        // The 30 s stall after 1000 bytes is longer than waitFor's 20 s limit, so state 1 must
        // come from a read that gives up sooner.
        server.stallMillis = 30000;
        server.files.put("/stall.bin", body);
        server.cuts.put("/stall.bin", 1000);
        String stall = server.url("/stall.bin");
        startService(stall, false);
        waitFor(() -> row(stall) != null && row(stall).state == 1);
    }

    @Test
    public void aPartIsRewrittenOnA200AndFailsWhenItsBodyEndsShort() throws Exception {
        byte[] body = bytes(3000);
        server.ranges = false;
        server.files.put("/part.bin", body);
        // A 1000-byte prefix is already on disk. With ranges off, the server answers 200 with the
        // full body, so the part must be rewritten from the start: 3000 bytes, not 1000 + 3000.
        Files.write(new File(dir, "part.bin__0").toPath(), Arrays.copyOf(body, 1000));
        DownloadRequest part = new DownloadRequest();
        part.url = server.url("/part.bin");
        part.saveDir = dir.getPath();
        part.fileName = "part.bin__0";
        part.resumable = true;
        part.rangeEnd = 2999;
        part.totalLength = 3000;
        DownloadInfo info = new DownloadInfo(new String[]{part.url}, dir.getPath());
        info.parts.add(part);
        // run() executes on the test thread, so the file and fields can be checked as soon as it
        // returns.
        new DownloadTask(part, update -> { }, info).run();
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "part.bin__0").toPath()));

        // Cutting the body at 1000 of 3000 bytes leaves the part incomplete and puts the error on
        // the shared DownloadInfo.
        server.cuts.put("/part.bin", 1000);
        part.fileName = "short.bin__0";
        new DownloadTask(part, update -> { }, info).run();
        assertNotEquals(100, part.progress);
        assertEquals("I/O exception!", info.error);
    }

    @Test
    public void pausedPartsLeaveTheQueueAndTheWakeLockStaysWhileJobsRun() throws Exception {
        // A limit of one, no ranges and a 300 ms delay keep m1.bin in flight when the pause
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("downloads_count", "1").commit();
        server.ranges = false;
        server.delayMillis = 300;
        ArrayList<String> parts = new ArrayList<>();
        for (String name : new String[]{"/m1.bin", "/m2.bin", "/m3.bin"}) {
            server.files.put(name, bytes(1000));
            parts.add(server.url(name));
        }
        Intent many = new Intent(app, DownloadService.class).putStringArrayListExtra("URL_KEYS", parts)
                .putExtra("RAW_URL_KEY", parts.get(0));
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, many).create().startCommand(0, 1);
        waitFor(() -> server.requests.contains("/m1.bin"));
        service.withIntent(new Intent(app, DownloadService.class).putExtra("PAUSE_ID", row(parts.get(0)).id)).startCommand(0, 2);
        // The pause has a second to take effect before after.bin is queued. after.bin can only
        // finish if the paused parts have left the single slot.
        Thread.sleep(1000);
        server.files.put("/after.bin", bytes(1000));
        String after = server.url("/after.bin");
        Intent next = new Intent(app, DownloadService.class).putStringArrayListExtra("URL_KEYS", new ArrayList<>(Arrays.asList(after)))
                .putExtra("RAW_URL_KEY", after);
        service.withIntent(next).startCommand(0, 3);
        waitFor(() -> row(after).state == 2);

        // With a limit of five, slow.bin stalls for 3 s after 100 bytes while fast.bin completes,
        // and the wake lock must still be held for the stalled job.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("downloads_count", "5").commit();
        server.delayMillis = 0;
        server.stallMillis = 3000;
        server.files.put("/slow.bin", bytes(1000));
        server.cuts.put("/slow.bin", 100);
        server.files.put("/fast.bin", bytes(1000));
        String fast = server.url("/fast.bin");
        String slow = server.url("/slow.bin");
        service.withIntent(new Intent(next).putStringArrayListExtra("URL_KEYS", new ArrayList<>(Arrays.asList(slow)))
                .putExtra("RAW_URL_KEY", slow)).startCommand(0, 4);
        waitFor(() -> server.requests.contains("/slow.bin"));
        service.withIntent(new Intent(next).putStringArrayListExtra("URL_KEYS", new ArrayList<>(Arrays.asList(fast)))
                .putExtra("RAW_URL_KEY", fast)).startCommand(0, 5);
        waitFor(() -> row(fast).state == 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Two parts named title__0 and title__1, with no URLs and progress 100, let a merge be driven
     * without any network.
     */
    DownloadInfo twoParts(String title) {
        DownloadInfo info = new DownloadInfo(new String[]{"http://127.0.0.1/" + title}, dir.getPath());
        info.title = title;
        for (int i = 0; i < 2; i++) {
            DownloadRequest part = new DownloadRequest();
            part.saveDir = dir.getPath();
            part.fileName = title + "__" + i;
            info.parts.add(part);
        }
        info.progress = 100;
        return info;
    }

    @Test
    public void partsMergeOnceAndAFailedMergeIsAnError() throws Exception {
        // A copy-on-write list is used because the downloader reports updates from its own thread.
        List<DownloadInfo> updates = new java.util.concurrent.CopyOnWriteArrayList<>();
        Downloader downloader = new Downloader(null, updates::add);
        DownloadInfo both = twoParts("x.bin");
        Files.write(new File(dir, "x.bin__0").toPath(), bytes(10));
        Files.write(new File(dir, "x.bin__1").toPath(), bytes(20));
        // The same finished info is passed twice, but it is merged once: one update with an empty
        // error and 10 + 20 = 30 bytes.
        downloader.onUpdate(both);
        downloader.onUpdate(both);
        waitFor(() -> !updates.isEmpty() && downloader.isIdle());
        assertEquals(1, updates.size());
        assertEquals("", updates.get(0).error);
        assertEquals(30, new File(dir, "x.bin").length());

        DownloadInfo half = twoParts("y.bin");
        Files.write(new File(dir, "y.bin__0").toPath(), bytes(10));
        // y.bin__1 is missing, so the merge fails, and the last update is not completed and
        // carries the I/O error.
        downloader.onUpdate(half);
        waitFor(() -> updates.size() > 1 && downloader.isIdle());
        DownloadInfo last = updates.get(updates.size() - 1);
        assertNotEquals(DownloadInfo.STATE_COMPLETED, last.state);
        assertEquals("I/O exception!", last.error);
    }
}
