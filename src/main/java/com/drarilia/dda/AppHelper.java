/*
 * Holds the process-wide static state that the screens share and offers small helpers around it.
 * init must run first, because nearly every method reads context and calling one before init
 * throws a NullPointerException. prepareNotify fetches the system services lazily, and notifyUser
 * and updateSchedule call it again before use. Preferences go to the default SharedPreferences
 * with synchronous commits. Widget refreshes and the daily schedule are PendingIntent broadcasts
 * to Deep, told apart by request codes 6, 7 and 8, which are cancelled by rebuilding an equal
 * PendingIntent.
 */
package com.drarilia.dda;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilia.dda.core.AppStat;
import com.drarilia.dda.core.JobSaver;
import com.drarilia.dda.core.Jobs;
import com.drarilia.dda.core.SiteStore;

import java.util.Calendar;

/**
 * Shared state and helpers of the monitor group: the application context, preference access,
 * texts, formatting, dialogs, notifications, the schedule and the widget refresh.
 */
public final class AppHelper {
    /**
     * The application context, set once by init. Keeping the application context rather than an
     * activity avoids holding a screen after it closes.
     */
    public static Context context;
    /**
     * Set by init; volatile so that a change made on one thread is seen by reads on others.
     */
    public static volatile boolean running;
    /**
     * Base notice id. notifyUser derives one id per title from it, so a notice with the same title
     * replaces the earlier one.
     */
    public static final int notifyId = 1777;
    public static NotificationManager notificationManager;
    public static AlarmManager alarmManager;
    public static PendingIntent alarmIntent;
    /**
     * Stays empty when the external files folder is unavailable. getVolumeIndex and hasAppStorage
     * then treat the app folder as absent.
     */
    public static String appStoragePath = "";
    public static final String defaultName = "Mozilla/5.0 (Android) Gecko/20100101 Firefox/56.0";
    public static boolean stopFlag, widgetEnabled;
    public static java.text.DateFormat timeFormat;
    private static AppCompatActivity boundActivity;

    /** Takes the application context once and reads the preferences; the app runs until Exit. */
    public static void init(Context any) {
        // Only the first context is kept; later calls from other screens leave it unchanged.
        if (context == null) {
            context = any.getApplicationContext();
        }
        running = true;
        prepareNotify();
        // Pref is read once per process here. loadValues is the path that forces a reread.
        if (Pref.settings == null) {
            Pref.load();
        }
    }

    /** Gets the system services and the app's own folder once. */
    public static void prepareNotify() {
        // The null check on notificationManager guards all four values, which are always fetched
        // together.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            timeFormat = DateFormat.getTimeFormat(context);
            // getExternalFilesDir returns null when shared storage is not available.
            java.io.File own = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            appStoragePath = own == null ? "" : own.getAbsolutePath();
        }
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value) {
        // commit writes synchronously on the calling thread, so the value is stored when the call
        // returns.
        prefs().edit().putBoolean(key, value).commit();
    }

    public static void togglePref(String key) {
        setBoolean(key, !getBoolean(key));
    }

    public static void saveString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static String getString(int id) {
        return context.getString(id);
    }

    public static int getThemeId() {
        // Theme 0 selects the light style; every other value selects the dark one.
        return Pref.theme == 0 ? R.style.AppTheme : R.style.AppTheme_Dark;
    }

    private static void onMain(Runnable task) {
        // Posting to the main looper lets toast and other callers run on worker threads.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void toast(final int id) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Posts a notice with this title and text that opens the main screen. */
    public static void notifyUser(int title, int text) {
        prepareNotify();
        // Request code 2 with flags 0 makes every notice reuse the same PendingIntent to
        // MainActivity.
        PendingIntent open = PendingIntent.getActivity(context, 2, new Intent(context, MainActivity.class), 0);
        Notification notice = new Notification.Builder(context).setSmallIcon(R.drawable.icon_white)
                .setContentTitle(getString(title)).setContentText(getString(text)).setContentIntent(open)
                .setAutoCancel(true).build();
        // Example: a title id ending in 461 gives id 1777 + 1 + 461 = 2239. Two titles whose ids
        // share the last three digits therefore replace each other's notices.
        notificationManager.notify(notifyId + 1 + title % 1000, notice);
    }

    public static void startActivity(Intent intent) {
        // Starting from the application context rather than an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void startService(Context any) {
        any.startService(new Intent(any, Back.class));
    }

    public static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void bindActivity(AppCompatActivity activity) {
        boundActivity = activity;
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void log(String text) {
        Log.i("DDA", text);
    }

    // ------------------------------------------------------------------ views

    public static void setButtonText(Button button, int id) {
        button.setText(id);
    }

    public static void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons are drawn at 40 percent opacity so the state is visible.
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    /** A dialog's main button is drawn in the accent colour. */
    public static void styleButton(Button button, boolean main) {
        if (main) {
            button.setTextColor(context.getResources().getColor(Pref.theme == 0 ? R.color.light_accent : R.color.black_accent));
        }
    }

    public static void styleButton(ImageButton button) {
        button.setBackgroundColor(0);
    }

    public static void styleListView(ListView list) {
        list.setSelector(android.R.color.transparent);
    }

    public static void setupScrollView(NestedScrollView scroll) {
        scroll.setSmoothScrollingEnabled(true);
    }

    public static void setLabel(TextView label, String text) {
        label.setText(text);
    }

    public static void setLabelShown(TextView label, boolean shown) {
        label.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public static void setEditBackground(EditText edit, int drawable) {
        // The drawable goes at the end of the field. Turning off focus stops the field from taking
        // typed input, so it acts like a button.
        edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
        edit.setFocusable(false);
    }

    public static void setSpacing(View view, int left, int top, int right, int bottomDimen) {
        // The left, top and right values are raw pixels, but bottomDimen is a dimension resource
        // id converted to pixels.
        view.setPadding(left, top, right, context.getResources().getDimensionPixelSize(bottomDimen));
    }

    public static void applyMargins(View view, int left, int top, int right, int bottom) {
        // The view must sit in a parent whose layout params extend MarginLayoutParams; otherwise
        // the cast throws a ClassCastException. All four arguments are dimension resource ids.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(dimen(left), dimen(top), dimen(right), dimen(bottom));
        view.setLayoutParams(params);
    }

    private static int dimen(int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    /** Back in a dialog's text field closes the keyboard rather than the screen. */
    public static final class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only the key release is consumed. The press returns false, so other handlers still
            // see it.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                view.clearFocus();
                return true;
            }
            return false;
        }
    }

    public static AlertDialog showViewDialog(AppCompatActivity activity, View view) {
        return new AlertDialog.Builder(activity).setView(view).show();
    }

    public static AlertDialog showViewDialog(AppCompatActivity activity, View layout, View content) {
        // The layout must contain a dialog_custom group. The content is appended there and the
        // group is made visible before the dialog shows.
        ViewGroup list = (ViewGroup) layout.findViewById(R.id.dialog_custom);
        list.addView(content);
        list.setVisibility(View.VISIBLE);
        return showViewDialog(activity, layout);
    }

    public static void setupInputDialog(AlertDialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public static final class Dialogs {
        /** A list dialog with one row marked; a tap hands the row to the listener. */
        public static AlertDialog showChoice(AppCompatActivity activity, int title, String[] items, int checked,
                                             AdapterView.OnItemClickListener listener) {
            ListView list = new ListView(activity);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, items));
            // A negative index leaves every row unmarked.
            if (checked >= 0) {
                list.setItemChecked(checked, true);
            }
            list.setOnItemClickListener(listener);
            return new AlertDialog.Builder(activity).setTitle(title).setView(list).show();
        }
    }

    // ------------------------------------------------------------------ texts

    public static String formatSize(long bytes) {
        return com.drarilia.dda.Utils.byteSizeToDimensionedString(bytes, context);
    }

    public static String formatSizeBytes(long bytes) {
        // The grouping follows the default locale, e.g. 1234567 becomes "1,234,567 B" in English.
        return String.format("%,d B", bytes);
    }

    /** Bytes a second. */
    public static String formatSpeed(long bytesPerSecond) {
        return formatSize(bytesPerSecond) + "/s";
    }

    /** A ratio value in hundredths. */
    public static float convertRatio(int ratio) {
        // Example: 150 gives 1.5.
        return ratio / 100f;
    }

    /** Seconds as h:mm:ss. */
    public static String formatTime(long seconds) {
        // Example: 3725 seconds give "1:02:05". Hours do not wrap, so 90000 gives "25:00:00".
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Minutes after midnight as a clock time. */
    public static String formatClock(int minutes) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        // Without timeFormat, which exists only after prepareNotify, minutes are not padded: 545
        // gives "9:5".
        return timeFormat == null ? minutes / 60 + ":" + minutes % 60 : timeFormat.format(time.getTime());
    }

    /** Upper-cases the first letter. */
    public static String formatText(String text) {
        // Only the first character changes; an empty string is returned as it is.
        return text.length() == 0 ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static int percent(AppStat job) {
        // Multiplying before dividing keeps the precision: 512 of 2048 gives 25. A totalSize of 0
        // throws an ArithmeticException.
        return (int) (job.downloaded * 100 / job.totalSize);
    }

    public static String formatProgress(AppStat job) {
        return String.valueOf(percent(job));
    }

    public static String[] getCategoryNames() {
        return context.getResources().getStringArray(R.array.categories);
    }

    public static String[] getTypeNames() {
        return context.getResources().getStringArray(R.array.types);
    }

    /** The user agents a host may send; row 0 is the default and row 6 the custom one. */
    public static String[] categoryValues() {
        return context.getResources().getStringArray(R.array.agents);
    }

    public static String[] categoryLabels() {
        return context.getResources().getStringArray(R.array.agent_names);
    }

    public static String defaultUserName() {
        return defaultName;
    }

    // ------------------------------------------------------------------ paths

    /** The host of a link, or the text itself when it has none. */
    public static String normalizePath(String link) {
        String host = android.net.Uri.parse(link).getHost();
        // A text without a scheme has no host and comes back trimmed; a text with a host comes
        // back as that host.
        return host == null ? link.trim() : host;
    }

    /** 0 for internal storage, 1 for the app's own folder. */
    public static int getVolumeIndex(String path) {
        // The result is always 0 while appStoragePath is empty.
        return appStoragePath.length() != 0 && path.startsWith(appStoragePath) ? 1 : 0;
    }

    /** With categories, the file goes below a folder named after its type, e.g. dir/Video/name. */
    public static String joinCatsPath(boolean cats, String path, int volume, String separator) {
        // volume does not affect the result. The type is taken from the extension of path, e.g.
        // dir/clip.MP4 gives dir, the separator and getTypeNames()[1].
        return cats ? path + separator + getTypeNames()[typeOf(path)] : path;
    }

    /** The folder part of a full file path. */
    public static String resolveCatsPath(boolean cats, String fullPath) {
        int slash = fullPath.lastIndexOf('/');
        // Example: /a/b/c.mp4 gives /a/b. A path with no slash, or whose only slash is at index 0,
        // is returned whole. cats does not affect the result.
        return slash > 0 ? fullPath.substring(0, slash) : fullPath;
    }

    private static int typeOf(String name) {
        String ext = com.drarilia.grab.DownloadUtils.getExtension(name).toLowerCase();
        // The lower-cased extension must match a whole alternative. Video extensions give 1, audio
        // extensions give 2, and anything else gives 0.
        return ext.matches("mp4|mkv|avi|webm|flv|3gp|ts") ? 1 : ext.matches("mp3|wav|ogg|m4a|wma|aac") ? 2 : 0;
    }

    public static boolean hasAppStorage() {
        return appStoragePath.length() != 0;
    }

    /** The document picker needs Android 5. */
    public static boolean canPickDocument() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static void pickDocument(AppCompatActivity activity) {
        // Request code 1 identifies the result in the calling activity's onActivityResult.
        activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 1);
    }

    // ------------------------------------------------------------------ notes

    public static boolean shouldShowNote(String name) {
        // Defaults to true, so a note shows until it has been turned off.
        return prefs().getBoolean(name, true);
    }

    public static void setShowNote(String name, boolean show) {
        setBoolean(name, show);
    }

    // ------------------------------------------------------------------ device and service

    public static boolean isBatteryAboveLimit() {
        // A null receiver returns the last sticky battery intent without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Example: level 45 of scale 50 gives 90, which is compared with Pref.batteryLimit. A
        // scale of 0 returns false before the division.
        return scale != 0 && battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / scale > Pref.batteryLimit;
    }

    public static void setWifi(boolean on) {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
    }

    /** Apps may not switch mobile data; the system's data settings are opened instead. */
    public static void setMobile(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a request to turn data on while no network is active opens the settings; turning it
        // off does nothing.
        if (connectivity.getActiveNetworkInfo() == null && on) {
            startActivity(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS));
        }
    }

    /** Reads the jobs and the kept values again. */
    public static void loadValues() {
        Pref.load();
        Jobs.refresh();
    }

    public static void saveState(boolean all) {
        // With all true every job is written; otherwise only Jobs.byState(1). The site store is
        // committed in both cases.
        JobSaver.write(all ? Jobs.all() : Jobs.byState(1));
        SiteStore.commit();
    }

    public static void cleanup() {
        boundActivity = null;
        // Also cancels the widget alarm through setMonitor(false).
        setMonitor(false);
    }

    /** Redraws the widget now and, while it is on, every second. */
    public static void startMonitor() {
        // The PendingIntent is kept so that setMonitor(false) can cancel it. Request code 6 keeps
        // it apart from the schedule's 7 and 8.
        alarmIntent = PendingIntent.getBroadcast(context, 6,
                new Intent(context, Deep.class).setAction("com.dv.get.ACTION_WIDGET_UPDATE"), 0);
        context.sendBroadcast(new Intent(context, Deep.class).setAction("com.dv.get.ACTION_WIDGET_UPDATE"));
    }

    public static void setMonitor(boolean on) {
        if (on) {
            startMonitor();
        } else if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    public static void refreshAll() {
        context.sendBroadcast(new Intent(context, Deep.class).setAction("com.dv.get.ACTION_WIDGET_UPDATE"));
    }

    /** Sets or clears the daily alarms that start and stop the planned downloads. */
    public static void updateSchedule() {
        prepareNotify();
        PendingIntent start = PendingIntent.getBroadcast(context, 7,
                new Intent(context, Deep.class).setAction("com.dv.get.ACTION_PLANNING_START"), 0);
        PendingIntent stop = PendingIntent.getBroadcast(context, 8,
                new Intent(context, Deep.class).setAction("com.dv.get.ACTION_PLANNING_STOP"), 0);
        // Both alarms are cancelled first, so a changed time or a disabled schedule leaves no old
        // alarm behind.
        alarmManager.cancel(start);
        alarmManager.cancel(stop);
        if (Pref.scheduleEnabled) {
            // RTC_WAKEUP wakes the device at the wall-clock time, and each alarm repeats once a
            // day.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next(Pref.scheduleStart), AlarmManager.INTERVAL_DAY, start);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next(Pref.scheduleEnd), AlarmManager.INTERVAL_DAY, stop);
        }
        refreshAll();
    }

    private static long next(int minutes) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        time.set(Calendar.SECOND, 0);
        // Example: 90 minutes means 1:30 today. If that moment is now or already past, the alarm
        // moves to 1:30 tomorrow.
        if (time.getTimeInMillis() <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        return time.getTimeInMillis();
    }
}
