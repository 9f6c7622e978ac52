/*
 * Runs downloads as a started Android service. onStartCommand reads the intent extras, finds or
 * builds a DownloadEntry keyed by its raw URL and saves it through DownloadDatabase. When the
 * Wi-Fi setting and the queue flag allow, it hands the entry to the Downloader as a ProbeTask. The
 * Downloader is given this service as its DownloadProgressListener in onCreate and reports back
 * through onUpdate. onUpdate saves each change, reports errors to analytics and to a Firebase
 * feedback node, and after a finished download stops the service once the Downloader is idle.
 * Every command ends by refreshing the foreground notification, whose text depends on whether the
 * Downloader is idle.
 */
package com.drarilia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.drarilia.application.MyApplication;
import com.drarilia.db.DownloadDatabase;
import com.drarilia.dda.MainActivity;
import com.drarilia.dda.R;
import com.drarilia.download.DownloadEntry;
import com.drarilia.download.DownloadInfo;
import com.drarilia.download.DownloadProgressListener;
import com.drarilia.download.Downloader;
import com.drarilia.grab.AppSettings;
import com.drarilia.grab.DownloadUtils;
import com.drarilia.event.DownloadsChangedEvent;
import com.drarilia.model.Feedback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.core.Path;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Started service that saves every DownloadEntry and keeps itself in the foreground while commands
 * arrive.
 */
public class DownloadService extends Service implements DownloadProgressListener {

    // WakeLock
    private PowerManager.WakeLock wakeLock;

    // Download logic
    private Downloader downloadManager;

    // Main thread
    private Handler handler;

    // Download database
    private DownloadDatabase database;

    // Notification Manager
    private NotificationManager notificationManager;

    // Last url whose error was sent as feedback
    private String lastFeedbackUrl = "";

    /**
     * Returning null offers no binding, so the service is only reached through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters here: the wake lock must exist before the Downloader that receives it, and the
     * database must exist before the state update below uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Wake lock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; it is handed to the
        // Downloader and released in onDestroy if still held.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DDA");

        // Initialize downloader
        downloadManager = new Downloader(wakeLock, this);

        // Database
        database = new DownloadDatabase(this);

        // Handler
        handler = new Handler();

        // Downloads still in state 0 are moved to state 1
        ContentValues values = new ContentValues();
        values.put("state", Integer.valueOf(1));
        // The update runs once per service creation, and the event is posted only when at least
        // one row changed and some subscriber listens for DownloadsChangedEvent.
        if (database.getWritableDatabase().update("contents_table", values, "state=0", null) > 0
                && EventBus.getDefault().hasSubscriberForEvent(DownloadsChangedEvent.class)) {
            EventBus.getDefault().post(new DownloadsChangedEvent());
        }

        // Notification
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app posted, including the completion notice with id 2454
        // from an earlier run.
        notificationManager.cancelAll();
    }

    /**
     * Picks one of three commands from the intent: URL_KEYS adds or restarts a download, PAUSE_ID
     * removes one from the Downloader, and the service.shutdown action stops the service only when
     * it is idle. A null intent skips all three and only refreshes the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Adding download
        if (intent != null && intent.hasExtra("URL_KEYS")) {
            final ArrayList<String> urls = intent.getStringArrayListExtra("URL_KEYS");
            // A job made in the editor names its own folder.
            final String directory = intent.hasExtra("DIRECTORY_KEY") ? intent.getStringExtra("DIRECTORY_KEY")
                    : AppSettings.getInstance().getDownloadPath();
            // RAW_URL_KEY is the lookup key: a match reuses the stored entry, keeping its id,
            // title and state, while a miss builds a new entry.
            DownloadEntry task = database.findDownloadByUrl(intent.getStringExtra("RAW_URL_KEY"));
            if (task == null) {
                // A new entry takes FILE_NAME_KEY as its title when present, otherwise an empty
                // title.
                task = new DownloadEntry(urls.toArray(new String[urls.size()]),
                        directory, intent.getStringExtra("RAW_URL_KEY"));
                if (intent.hasExtra("FILE_NAME_KEY")) {
                    task.title = intent.getStringExtra("FILE_NAME_KEY");
                } else {
                    task.title = "";
                }
                // When the extras are absent, quality defaults to 0 and override_name to true
                // (TYPE_AUTO_NAME).
                task.quality = intent.getIntExtra("quality", 0);
                task.type = intent.getBooleanExtra("override_name", true)
                        ? DownloadInfo.TYPE_AUTO_NAME : DownloadInfo.TYPE_NAMED;
                boolean queue = intent.getBooleanExtra("queue_download", false);
                // A queued new entry is saved in state 3, and because downloadImmediately below
                // reads the same extra, this command never passes it to the Downloader.
                if (queue) {
                    task.state = 3;
                }
            } else {
                // A known entry gets the new URL list and TYPE_NAMED, and its stored progress is
                // replaced by -1.
                task.urls = urls.toArray(new String[urls.size()]);
                task.type = DownloadInfo.TYPE_NAMED;
                task.progress = -1;
            }
            // Download directory
            task.directory = directory;
            boolean willDownload;
            // When this first save fails, nothing is started and the entry stays as it was.
            if (database.saveDownload(task)) {
                // The condition reduces to: allowed when the only-Wi-Fi setting is off or Wi-Fi is
                // connected. Otherwise the entry is saved a second time with the error text and
                // state 3.
                if (AppSettings.getInstance().isOnlyWifi() && DownloadUtils.isWifiConnected()
                        || !AppSettings.getInstance().isOnlyWifi()) {
                    willDownload = true;
                } else {
                    task.error = "Not allowed to download without WiFi, check settings";
                    task.state = 3;
                    willDownload = false;
                    database.saveDownload(task);
                }
                if (willDownload) {
                    // Add Download
                    boolean downloadImmediately = !intent.getBooleanExtra("queue_download", false);
                    if (downloadImmediately) {
                        Downloader manager = downloadManager;
                        // An id already in manager.activeDownloads is not added or started a second time.
                        if (task != null && !manager.activeDownloads.containsKey(task.id)) {
                            manager.activeDownloads.put(task.id, task);
                            // State 0 is set before the listener is told, so the listener's first
                            // update already sees it.
                            task.state = 0;
                            if (manager.listener != null) {
                                manager.listener.onUpdate(task);
                            }
                            Downloader.ProbeTask worker = manager.new ProbeTask(task);
                            // Queued when the limit of running downloads is reached
                            if (manager.tasks.size() >= AppSettings.getInstance().getDownloadsCount()) {
                                task.state = 3;
                                if (manager.listener != null) {
                                    manager.listener.onUpdate(task);
                                }
                            }
                            // The worker is enqueued even when the limit was reached; only the
                            // state reported to the listener differs.
                            manager.enqueue(worker);
                        }
                    }
                }
            }
        // Pause download
        } else if (intent != null && intent.hasExtra("PAUSE_ID")) {
            // An id missing from the extras falls back to -1, and whatever findDownloadById
            // returns for it goes straight to removeDownload.
            DownloadEntry task = database.findDownloadById(intent.getLongExtra("PAUSE_ID", -1L));
            downloadManager.removeDownload(task);
        // Stop the service when no download is running
        } else if (intent != null && "service.shutdown".equals(intent.getAction())) {
            // A shutdown request is ignored while downloads run, so the service keeps going until
            // a later request or the delayed check in onUpdate stops it.
            if (downloadManager.isIdle()) {
                stopSelf();
            }
        }

        // Foreground
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity across commands and
        // replaces its extras instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final String text = downloadManager.isIdle() ? "Internet download manager" : "Download in progress";

        Notification notification = new Notification.Builder(this)
                .setContentTitle("DDA")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_web_hi_res_512)
                .setContentIntent(pendingIntent).build();
        // Using the same id, 1233, on every command replaces the earlier foreground notification
        // instead of adding another.
        startForeground(1233, notification);

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The wake lock is released only if it is still held, because releasing a lock that is not
        // held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        database.close();
    }

    /**
     * Called for each progress or state change of a download. Error reporting runs first and
     * catches its own exceptions, so a failed report never prevents the save below. download.urls
     * must hold at least one entry, and download must be a DownloadEntry for the cast.
     */
    @Override
    public final void onUpdate(DownloadInfo download) {
        if (!TextUtils.isEmpty(download.error)) {
            // Report the error
            try {
                Tracker tracker = ((MyApplication) getApplication()).getTracker();
                // The error text and the first URL are joined with " : " under the &cd key, then
                // one screen-view hit is sent.
                tracker.set("&cd", download.error + " : " + download.urls[0]);
                tracker.send(new HitBuilders.ScreenViewBuilder()
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the last reported URL is remembered. For example, errors for URLs A, A, B, A
            // send three feedback records, since only the second A matches the remembered URL.
            if (!lastFeedbackUrl.equals(download.urls[0])) {
                lastFeedbackUrl = download.urls[0];
                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                try {
                    // Reference to the feedback node of this user
                    firebaseDatabase.ensureRepo();
                    // The reference starts at the database root and names one child per user; dots
                    // in the id become underscores because Firebase keys may not contain a period.
                    DatabaseReference feedbackReference = new DatabaseReference(firebaseDatabase.repo, Path.getEmptyPath())
                            .child("user_feedback_" + DownloadUtils.getUserId(this).replaceAll("\\.", "_"));
                    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH.mm.ss");
                    Date date = new Date();
                    Feedback log = new Feedback();
                    log.a = DownloadUtils.getUserId(this);
                    log.b = Build.MODEL;
                    log.f = dateFormat.format(date);
                    log.c = download.urls[0];
                    log.d = download.error;
                    log.g = download.parts.size();
                    log.h = download.progress;
                    log.e = download.name;
                    log.j = Build.VERSION.RELEASE;
                    log.i = DownloadUtils.getAppVersion(this);
                    // push adds a child under a generated unique key, so each report is kept
                    // instead of overwriting the previous one.
                    feedbackReference.push().setValue(log);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Persist
        if (database.saveDownload((DownloadEntry) download)) {
            // Only a progress of exactly 100 schedules the check, which runs one second later on
            // the handler created in onCreate and so sees the Downloader's state at that time, not
            // at this call.
            if (download.progress == 100) {
                // Wait 1 second before stopping the service
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadManager != null) {
                            if (downloadManager.isIdle()) {
                                stopSelf();
                                // Notification
                                Intent notificationIntent = new Intent(DownloadService.this, MainActivity.class);
                                PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 0,
                                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                String text = "Download completed";

                                Notification notification = new Notification.Builder(DownloadService.this)
                                        .setContentTitle("DDA")
                                        .setContentText(text)
                                        .setSmallIcon(R.drawable.ic_stat_web_hi_res_512)
                                        .setContentIntent(pendingIntent).build();
                                // Id 2454 differs from the foreground id 1233, so the completion
                                // notice is a separate notification that remains after the service
                                // stops; onCreate's cancelAll removes it on the next start.
                                notificationManager.notify(2454, notification);
                            }
                        }
                    }
                }, 1000);
            }
        }
    }
}
