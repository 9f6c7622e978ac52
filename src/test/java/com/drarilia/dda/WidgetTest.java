/*
 * Tests the Deep receiver: widget updates and taps, boot, battery, Wi-Fi and planning broadcasts.
 * Each test calls onReceive directly with a built intent, on a fresh application and database. It
 * then reads the widget views or the service intents Deep queued. Deep starts a row with a
 * RAW_URL_KEY intent and pauses one with a PAUSE_ID intent. apply then sets those rows' state as
 * DownloadService would, so a later broadcast sees the change.
 */
package com.drarilia.dda;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.drarilia.db.DownloadDatabase;
import com.drarilia.dda.core.AppStat;
import com.drarilia.dda.core.Jobs;
import com.drarilia.download.DownloadEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Application app;
    DownloadDatabase database;

    @Before
    public void setUp() {
        app = TestSupport.fresh();
        database = new DownloadDatabase(app);
        // These statics carry over between tests, so each test starts with the Wi-Fi and battery
        // flags false and the service not marked running.
        Deep.wifiConnected = false;
        Deep.batteryAboveLimit = false;
        Back.running = false;
    }

    void receive(Intent intent) {
        new Deep().onReceive(app, intent);
    }

    /** What DownloadService does with the intents the rules sent: the rows change state. */
    void apply(List<Intent> intents, int state) {
        for (Intent intent : intents) {
            // An intent with PAUSE_ID names a row by id; any other intent is taken as a start and
            // names its row by URL.
            DownloadEntry entry = intent.hasExtra("PAUSE_ID") ? database.findDownloadById(intent.getLongExtra("PAUSE_ID", -1))
                    : database.findDownloadByUrl(intent.getStringExtra("RAW_URL_KEY"));
            entry.state = state;
            database.saveDownload(entry);
        }
    }

    @Test
    public void widgetShowsUpToThreeRunningDownloadsOrTheScheduleAndOpensTheApp() {
        for (int i = 1; i <= 4; i++) {
            // Four running rows, with 0, 250, 500 and 750 of 1000 bytes done.
            MonitorServiceTest.row(database, "file" + i + ".bin", 0, 1000, 250 * i - 250, 0);
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Registers a widget with the back_widget layout, so the update broadcast has one to draw.
        int id = shadowOf(manager).createWidget(Deep.class, R.layout.back_widget);
        receive(new Intent("com.dv.get.ACTION_WIDGET_UPDATE"));
        View widget = shadowOf(manager).getViewFor(id);
        // The most advanced row comes first: file4 fills the first line and file2 the third.
        assertEquals("file4.bin", ((TextView) widget.findViewById(R.id.widText1)).getText().toString());
        assertEquals("file2.bin", ((TextView) widget.findViewById(R.id.widText3)).getText().toString());
        assertEquals(360, ((android.widget.ProgressBar) widget.findViewById(R.id.widBar1)).getProgress());
        assertEquals(View.GONE, widget.findViewById(R.id.widFon).getVisibility());

        // With no row left in state 0, the schedule on and Back marked running, the widget shows
        // widSchd, whose text joins its parts with "  |  ".
        database.getWritableDatabase().execSQL("update contents_table set state=2");
        MonitorServiceTest.prefs(app, "SCHD_FLAG", true);
        Back.running = true;
        receive(new Intent("com.dv.get.ACTION_WIDGET_UPDATE"));
        widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widSchd).getVisibility());
        assertTrue(((TextView) widget.findViewById(R.id.widSchd)).getText().toString().contains("  |  "));

        receive(new Intent("com.dv.get.ACTION_WIDGET_RECEIVER"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceWhenAutoStartIsOn() {
        MonitorServiceTest.prefs(app, "SERV_AUTO", true);
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Back.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void batteryBelowTheLimitStopsDownloadsAndRestartsThemWhenCharged() {
        // The limit is saved as the string "50". Levels are sent as EXTRA_LEVEL over EXTRA_SCALE
        // 100, so 80 is above the limit and 30 below it.
        MonitorServiceTest.prefs(app, "BATT_LIMIT", 50);
        DownloadEntry running = MonitorServiceTest.row(database, "a.bin", 0, 1000, 10, 0);
        MonitorServiceTest.row(database, "b.bin", 1, 1000, 10, 0);
        receive(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertTrue(Deep.batteryAboveLimit);
        // Dropping below the limit pauses only the running a.bin. b.bin, already paused, gets no
        // intent.
        receive(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        List<Intent> stopped = MonitorServiceTest.startedServices(app);
        assertEquals(1, stopped.size());
        assertEquals(running.id, stopped.get(0).getLongExtra("PAUSE_ID", -1));
        // Marks a.bin paused as DownloadService would, so the next broadcast finds it in state 1.
        apply(stopped, 1);
        // Back above the limit, only a.bin is restarted, not b.bin, which was paused before the
        // drop.
        receive(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        List<Intent> started = MonitorServiceTest.startedServices(app);
        assertEquals(1, started.size());
        assertEquals(running.fileUrl, started.get(0).getStringExtra("RAW_URL_KEY"));
    }

    Intent wifi(boolean connected) {
        // Network type 1 is ConnectivityManager.TYPE_WIFI. The detailed state and the plain state
        // are switched together.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent("android.net.wifi.STATE_CHANGE").putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void wifiLossStopsDownloadsAndItsReturnStartsThemAgain() {
        MonitorServiceTest.prefs(app, "WIFI_STOP", true, "WIFI_START", true);
        DownloadEntry running = MonitorServiceTest.row(database, "a.bin", 0, 1000, 10, 0);
        // The first connected broadcast sets Deep.wifiConnected. The queue is then drained, so
        // later lists hold only what the loss and the return send.
        receive(wifi(true));
        assertTrue(Deep.wifiConnected);
        MonitorServiceTest.startedServices(app);
        receive(wifi(false));
        List<Intent> stopped = MonitorServiceTest.startedServices(app);
        assertEquals(running.id, stopped.get(0).getLongExtra("PAUSE_ID", -1));
        apply(stopped, 1);
        receive(wifi(true));
        assertEquals(running.fileUrl, MonitorServiceTest.startedServices(app).get(0).getStringExtra("RAW_URL_KEY"));
    }

    @Test
    public void planningStartsAndStopsAllOrOneNamedDownload() {
        // The stop broadcast at the end clears this flag again, both in Pref.scheduleEnabled and
        // in the saved setting.
        MonitorServiceTest.prefs(app, "SCHD_FLAG", true, "SCHD_RESET", true);
        DownloadEntry queued = MonitorServiceTest.row(database, "night.iso", 3, 1000, 0, 0);
        MonitorServiceTest.row(database, "other.iso", 1, 1000, 0, 0);
        // Flags other.iso as manual, so the plain start broadcast skips it and only the waiting
        // night.iso starts.
        AppStat manual = Jobs.byName("other.iso");
        manual.manual = true;
        receive(new Intent("com.dv.get.ACTION_PLANNING_START"));
        List<Intent> started = MonitorServiceTest.startedServices(app);
        assertEquals(1, started.size());
        assertEquals(queued.fileUrl, started.get(0).getStringExtra("RAW_URL_KEY"));
        // A "name" extra starts that row even though it is manual.
        receive(new Intent("com.dv.get.ACTION_PLANNING_START").putExtra("name", "other.iso"));
        assertEquals("http://127.0.0.1/other.iso", MonitorServiceTest.startedServices(app).get(0).getStringExtra("RAW_URL_KEY"));

        // night.iso is now running and day.iso is added as running, so the stop broadcast pauses
        // both, day.iso first.
        apply(started, 0);
        DownloadEntry running = MonitorServiceTest.row(database, "day.iso", 0, 1000, 10, 0);
        receive(new Intent("com.dv.get.ACTION_PLANNING_STOP"));
        List<Intent> paused = MonitorServiceTest.startedServices(app);
        assertEquals(2, paused.size());
        assertEquals(running.id, paused.get(0).getLongExtra("PAUSE_ID", -1));
        assertEquals(queued.id, paused.get(1).getLongExtra("PAUSE_ID", -1));
        assertFalse(Pref.scheduleEnabled);
        assertFalse(AppHelper.getBoolean("SCHD_FLAG"));
    }
}
