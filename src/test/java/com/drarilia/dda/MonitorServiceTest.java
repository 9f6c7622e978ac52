/*
 * Tests the Back monitor service and the notification receivers under Robolectric, against a real
 * DownloadDatabase. Each test starts from TestSupport.fresh and writes rows with row and settings
 * with prefs. It then either builds the service and lets its monitor task run with ticks, or calls
 * a receiver directly. Finally it checks the notification, the overlay, started activities and the
 * service intents queued on the application. startedServices drains that queue, so each call sees
 * only the intents sent since the one before.
 */
package com.drarilia.dda;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.drarilia.db.DownloadDatabase;
import com.drarilia.dda.all.ReceiverAdd;
import com.drarilia.dda.all.ReceiverBrow;
import com.drarilia.dda.all.ReceiverExit;
import com.drarilia.dda.all.ReceiverPlan;
import com.drarilia.dda.all.ReceiverPref;
import com.drarilia.dda.all.ReceiverStart;
import com.drarilia.dda.all.ReceiverStop;
import com.drarilia.download.DownloadEntry;
import com.drarilia.services.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    Application app;
    DownloadDatabase database;
    /**
     * Stays null in tests that never build the service, which tearDown checks before destroying
     * it.
     */
    ServiceController<Back> service;

    @Before
    public void setUp() {
        app = TestSupport.fresh();
        database = new DownloadDatabase(app);
    }

    @After
    public void tearDown() {
        // The flag is static, so it is cleared here or it would carry into the next test.
        AppHelper.running = false;
        if (service != null) {
            service.destroy();
        }
    }

    /** A row of contents_table, as DownloadService writes it; speed in megabits a second. */
    static DownloadEntry row(DownloadDatabase database, String name, int state, int size, int done, double speed) {
        // The URL is built from the name, so each row in a test gets its own fileUrl, which later
        // asserts compare with the RAW_URL_KEY extra.
        DownloadEntry entry = new DownloadEntry(new String[0], "/sdcard/Download", "http://127.0.0.1/" + name);
        entry.title = name;
        entry.state = state;
        entry.totalSize = size;
        entry.downloadedSize = done;
        // Integer percent. A zero size gives 0 instead of dividing by zero, and 1048576 done of
        // 4194304 gives 104857600 / 4194304 = 25.
        entry.progress = size == 0 ? 0 : done * 100 / size;
        entry.speed = speed;
        // The asserts read entry.id after this save, so it is the id that PAUSE_ID extras are
        // compared with.
        database.saveDownload(entry);
        return entry;
    }

    /**
     * Takes key, value pairs, so the array needs an even length. Booleans are stored as booleans
     * and everything else as its string, so AUTO_EXIT 1 is saved as "1".
     */
    static void prefs(Context app, Object... keysAndValues) {
        android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else {
                editor.putString((String) keysAndValues[i], value.toString());
            }
        }
        // commit writes synchronously, so Pref.load then reads the new values rather than the old
        // ones.
        editor.commit();
        Pref.load();
    }

    /** Lets the monitor task take this many one-second ticks. */
    static void ticks(int count) throws InterruptedException {
        // Progress counts ticks plus nine per flush, so one flush stands for nine ticks. The
        // starting point is taken before waiting, so only new progress counts.
        int start = Back.tickCount + Back.flushCount * 9;
        long end = System.currentTimeMillis() + 20000;
        // Sleeps in real time and also advances the main looper by 50 ms each round, so work
        // posted to the main thread runs too. The 20-second cap ends the wait even if the ticks
        // never come, and the asserts then fail.
        while (Back.tickCount + Back.flushCount * 9 < start + count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One more pause and a full idle, so whatever the last tick posted runs before the caller
        // asserts.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification() {
        // Reads the notification posted under AppHelper.notifyId from the shadow
        // NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AppHelper.notifyId);
    }

    static List<Intent> startedServices(Application app) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so this loop leaves the queue
        // empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }

    @Test
    public void notificationShowsTheRunningDownloadOrTheCountsWithItsButtons() throws Exception {
        prefs(app, "OVER_FLAG", true);
        // In these tests state 0 is a downloading row and 3 a waiting one, as the summary "Waiting
        // 1  |  Downloading 1" below shows. A speed of 8 megabits a second appears as 1024.0 KB/s.
        row(database, "movie.mp4", 0, 4194304, 1048576, 8);
        row(database, "song.mp3", 3, 0, 0, 0);
        service = Robolectric.buildService(Back.class).create();
        // Nine ticks, or one flush, before the notification, overlay and jobs preferences are
        // read.
        ticks(9);
        Notification shown = notification();
        assertEquals("movie.mp4", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // 25% is the row's progress, and 1024.0 KB of 4.0 MB is 1048576 of 4194304 bytes.
        assertEquals("25%  |  1024.0 KB/4.0 MB  |  1024.0 KB/s", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, shown.actions.length);
        assertEquals("Start", shown.actions[0].title.toString());
        // overlayView is read by reflection by its field name, so renaming the field breaks this
        // test.
        android.view.View overlay = ReflectionHelpers.getField(service.get(), "overlayView");
        assertEquals(android.view.View.VISIBLE, overlay.getVisibility());
        assertEquals(" 25% 1024.0 KB/s movie.mp4",
                ((android.widget.TextView) overlay.findViewById(R.id.topText1)).getText().toString());
        assertEquals(android.view.View.GONE, overlay.findViewById(R.id.topLayout2).getVisibility());
        assertTrue(app.getSharedPreferences("jobs", 0).contains("1"));

        // Changed while the service runs; two ticks are enough for the title to switch from the
        // running row to the counts.
        prefs(app, "NOTE_SUMMARY", true);
        ticks(2);
        assertEquals("Waiting 1  |  Downloading 1", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void copiedLinkOpensTheEditorAndPosStartsOrTogglesJobs() throws Exception {
        prefs(app, "CLIP_FLAG", true);
        DownloadEntry paused = row(database, "a.zip", 1, 100, 10, 0);
        row(database, "b.zip", 0, 100, 10, 0);
        service = Robolectric.buildService(Back.class).create();
        ticks(1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds a URL line followed by other text, and only the URL reaches the editor as
        // EXTRA_TEXT.
        clipboard.setText("http://127.0.0.1/new.iso\nsome words");
        ticks(2);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(AEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals("http://127.0.0.1/new.iso", editor.getStringExtra(Intent.EXTRA_TEXT));

        // Discards the services started so far, so the next list holds only what the pos command
        // starts.
        startedServices(app);
        // pos -2 starts the paused rows, which here is only a.zip, whose URL comes back as
        // RAW_URL_KEY.
        service.withIntent(new Intent(app, Back.class).putExtra("pos", -2)).startCommand(0, 2);
        List<Intent> started = startedServices(app);
        assertEquals(1, started.size());
        assertEquals(paused.fileUrl, started.get(0).getStringExtra("RAW_URL_KEY"));
        // pos 0 selects the row with id 2, the running b.zip, so the command sends a pause for it
        // by PAUSE_ID.
        service.withIntent(new Intent(app, Back.class).putExtra("pos", 0)).startCommand(0, 3);
        assertEquals(2L, startedServices(app).get(0).getLongExtra("PAUSE_ID", -1));
    }

    @Test
    public void resumeOnStartStartsPausedJobsAndAutoExitStopsWhenIdle() throws Exception {
        // APPSTART_DOWNLOAD makes the service start paused rows when it is created.
        prefs(app, "APPSTART_DOWNLOAD", true, "AUTO_EXIT", 1);
        DownloadEntry paused = row(database, "a.zip", 1, 100, 10, 0);
        service = Robolectric.buildService(Back.class).create();
        ticks(2);
        List<Intent> started = startedServices(app);
        // Only the last intent is checked: it must go to DownloadService and carry the paused
        // row's URL.
        assertEquals(DownloadService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        assertEquals(paused.fileUrl, started.get(started.size() - 1).getStringExtra("RAW_URL_KEY"));

        // Setting the static idle count directly means two ticks reach the auto-exit point,
        // instead of waiting for the count to build up.
        Back.idleSeconds = 59;
        ticks(2);
        assertFalse(AppHelper.running);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void notificationActionsStartStopAddPlanPrefsBrowseAndExit() {
        // No service is built here. Each receiver is called directly with an empty intent, and its
        // effect is read from the shadow application.
        DownloadEntry paused = row(database, "a.zip", 1, 100, 10, 0);
        DownloadEntry running = row(database, "b.zip", 0, 100, 10, 0);
        // Start resumes the paused a.zip by URL, and Stop pauses the running b.zip by id.
        new ReceiverStart().onReceive(app, new Intent());
        assertEquals(paused.fileUrl, shadowOf(app).getNextStartedService().getStringExtra("RAW_URL_KEY"));
        new ReceiverStop().onReceive(app, new Intent());
        assertEquals(running.id, shadowOf(app).getNextStartedService().getLongExtra("PAUSE_ID", -1));

        new ReceiverAdd().onReceive(app, new Intent());
        assertEquals(AEditor.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        new ReceiverPref().onReceive(app, new Intent());
        assertEquals(Pref.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        new ReceiverBrow().onReceive(app, new Intent());
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), browse.getComponent().getClassName());
        assertTrue(browse.getBooleanExtra("web", false));

        // ReceiverPlan toggles the schedule. The first call turns it on and sets two alarms; the
        // second turns it off and leaves no alarms.
        new ReceiverPlan().onReceive(app, new Intent());
        assertTrue(Pref.scheduleEnabled);
        assertTrue(AppHelper.getBoolean("SCHD_FLAG"));
        assertEquals(2, shadowOf(AppHelper.alarmManager).getScheduledAlarms().size());
        new ReceiverPlan().onReceive(app, new Intent());
        assertFalse(Pref.scheduleEnabled);
        assertEquals(0, shadowOf(AppHelper.alarmManager).getScheduledAlarms().size());

        // Set first, so the assert shows that ReceiverExit is what clears it.
        AppHelper.running = true;
        new ReceiverExit().onReceive(app, new Intent());
        assertFalse(AppHelper.running);
    }
}
