/*
 * Mirrors the default shared preferences into static fields that other code reads, and shows the
 * preference screen that edits them. load() must run before any getter, setter or number() call,
 * because it sets settings and prefEditor, and it needs AppHelper.context, which onCreate sets
 * through AppHelper.init. The screen writes preferences by itself, so onPause calls load() to copy
 * the new values into the fields. The details dialog of showOptions commits each toggle and
 * reloads the same way, and a footer button passes its clicks to OptionsListener, which calls
 * showOptions.
 */
package com.drarilia.dda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.drarilia.grab.AppSettings;

/**
 * The monitor group's preference screen, and the values Pref.load() reads from the default
 * preferences for the service, widget, overlay and notification.
 */
public class Pref extends PreferenceActivity {
    /**
     * Null until load() runs; number() and every getter read through it.
     */
    public static SharedPreferences settings;
    /**
     * One editor is made per load() and shared by all setters, each of which commits at once.
     */
    public static SharedPreferences.Editor prefEditor;

    /**
     * showOptions lets the user change six of these directly; the rest change only through the
     * preference screen.
     */
    public static boolean showNotification, notifyLabels, notifySummary, notifyPercent, notifySize, notifyTotalSize,
            notifySpeed, notifyTime, notifyTotalTime;
    /** Buttons of the ongoing notification: 0 shows them at all, then start, stop, add, plan, prefs, browser, exit. */
    public static boolean noteButton0, noteButton1, noteButton2, noteButton3, noteButton4, noteButton5, noteButton6,
            noteButton7;
    public static boolean overlayEnabled, overlayPercent, overlaySize, overlayTotalSize, overlaySpeed, overlayTime,
            overlayTotalTime;
    /**
     * All of these are kept as strings and parsed by number(), except the three colours, which are
     * kept as ints.
     */
    public static int overlayTextSize, overlayTextColor, overlayBarColor, overlayProgressColor, overlayWidth,
            overlayHeight, overlayAlpha, overlayHorizontal, overlayVertical, overlayX, overlayY;
    public static boolean scheduleEnabled, resetScheduleFlag, resetStopFlag, startWifi, startMobile;
    /** Minutes after midnight. */
    public static int scheduleStart, scheduleEnd;
    public static boolean wifiSchedule, wifiAutoStart, wifiAutoStop, wifiNotify, batteryNotify, powerNotify;
    public static int wifiMode, batteryLimit, powerLimit, autoExitMinutes, theme;
    public static boolean resumeOnStart, watchClipboard, hideFabOnScroll, catsEnabled;
    public static boolean mainExecuted, mainDownloaded, mainFinished, playPlaying, plusClipData;
    public static int playCount;
    /**
     * Start as empty strings so that code reading them before load() never gets null.
     */
    public static String downloadDir = "", rememberedDir = "", defaultPath = "", customName = "";
    public static boolean defaultOptionTwo, defaultOptionThree;

    /**
     * Set in onCreate.
     */
    LayoutInflater inflater;

    /**
     * Reads an int that is kept as a string. A missing key parses String.valueOf(otherwise) back
     * to otherwise, so "12" gives 12, while "" or "abc" gives otherwise.
     */
    private static int number(String key, int otherwise) {
        try {
            return Integer.parseInt(settings.getString(key, String.valueOf(otherwise)));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Reads every value from the default preferences. */
    public static void load() {
        // Taken again on each call, so load() also works when it is called before any Pref
        // activity exists.
        settings = PreferenceManager.getDefaultSharedPreferences(AppHelper.context);
        prefEditor = settings.edit();
        showNotification = settings.getBoolean("SHOW_NOTIFICATIONS", true);
        notifyLabels = settings.getBoolean("NOTE_LABELS", true);
        notifySummary = settings.getBoolean("NOTE_SUMMARY", false);
        notifyPercent = settings.getBoolean("NOTE_PERCENT", true);
        notifySize = settings.getBoolean("NOTE_SIZE", true);
        notifyTotalSize = settings.getBoolean("NOTE_TOTAL_SIZE", true);
        notifySpeed = settings.getBoolean("NOTE_SPEED", true);
        notifyTime = settings.getBoolean("NOTE_TIME", false);
        notifyTotalTime = settings.getBoolean("NOTE_TOTAL_TIME", false);
        noteButton0 = settings.getBoolean("NOTE_BUTT_0", true);
        noteButton1 = settings.getBoolean("NOTE_BUTT_1", true);
        noteButton2 = settings.getBoolean("NOTE_BUTT_2", true);
        noteButton3 = settings.getBoolean("NOTE_BUTT_3", true);
        noteButton4 = settings.getBoolean("NOTE_BUTT_4", false);
        noteButton5 = settings.getBoolean("NOTE_BUTT_5", false);
        noteButton6 = settings.getBoolean("NOTE_BUTT_6", false);
        noteButton7 = settings.getBoolean("NOTE_BUTT_7", false);
        overlayEnabled = settings.getBoolean("OVER_FLAG", false);
        overlayPercent = settings.getBoolean("OVER_PERCENT", true);
        overlaySize = settings.getBoolean("OVER_SIZE", false);
        overlayTotalSize = settings.getBoolean("OVER_TOTAL_SIZE", false);
        overlaySpeed = settings.getBoolean("OVER_SPEED", true);
        overlayTime = settings.getBoolean("OVER_TIME", false);
        overlayTotalTime = settings.getBoolean("OVER_TOTAL_TIME", false);
        overlayTextSize = number("OVER_TEXT_SIZE", 10);
        // Colours are kept as ints and read with getInt, not through number().
        overlayTextColor = settings.getInt("OVER_TEXT_COLOR", 0xFFFFFFFF);
        overlayBarColor = settings.getInt("OVER_BAR_COLOR", 0xFF424242);
        overlayProgressColor = settings.getInt("OVER_PROGRESS_COLOR", 0xFFFF6F00);
        // The default is the current screen width in pixels, and a stored 0 or a negative width is
        // raised to 1.
        overlayWidth = Math.max(1, number("OVER_WIDTH", getScreenWidth()));
        overlayHeight = number("OVER_HEIGHT", 4);
        overlayAlpha = number("OVER_ALPHA", 80);
        overlayHorizontal = number("OVER_HORIZONTAL", 0);
        overlayVertical = number("OVER_VERTICAL", 0);
        overlayX = number("OVER_X", 0);
        overlayY = number("OVER_Y", 0);
        scheduleEnabled = settings.getBoolean("SCHD_FLAG", false);
        // By the minutes-after-midnight rule, the defaults 60 and 420 mean 01:00 and 07:00.
        scheduleStart = number("SCHD_START", 60);
        scheduleEnd = number("SCHD_END", 420);
        resetScheduleFlag = settings.getBoolean("SCHD_RESET", false);
        resetStopFlag = settings.getBoolean("SCHD_RESET_STOP", false);
        startWifi = settings.getBoolean("SCHD_WIFI", false);
        startMobile = settings.getBoolean("SCHD_MOBILE", false);
        wifiSchedule = settings.getBoolean("WIFI_SCHEDULE", false);
        wifiAutoStart = settings.getBoolean("WIFI_START", false);
        wifiAutoStop = settings.getBoolean("WIFI_STOP", false);
        wifiNotify = settings.getBoolean("WIFI_NOTIFY", true);
        wifiMode = number("WIFI_MODE", 0);
        batteryLimit = number("BATT_LIMIT", 0);
        batteryNotify = settings.getBoolean("BATT_NOTIFY", true);
        powerLimit = number("POWER_LIMIT", 0);
        powerNotify = settings.getBoolean("POWER_NOTIFY", false);
        autoExitMinutes = number("AUTO_EXIT", 0);
        theme = number("THEME", 0);
        resumeOnStart = settings.getBoolean("APPSTART_DOWNLOAD", false);
        watchClipboard = settings.getBoolean("CLIP_FLAG", false);
        hideFabOnScroll = settings.getBoolean("FAB_HIDE", true);
        catsEnabled = settings.getBoolean("CATS_FLAG", false);
        // downloadDir comes from AppSettings, not from these preferences, and must be set before
        // defaultPath, which falls back to it.
        downloadDir = AppSettings.getInstance().getDownloadPath();
        rememberedDir = settings.getString("REME_DIR", "");
        defaultPath = settings.getString("SITE_PATH", downloadDir);
        customName = settings.getString("SITE_USER", "");
        defaultOptionTwo = settings.getBoolean("SITE_OPTION_TWO", false);
        defaultOptionThree = settings.getBoolean("SITE_OPTION_THREE", false);
    }

    public static int getScreenWidth() {
        DisplayMetrics metrics = AppHelper.context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Updates the field and the stored value together; commit() writes synchronously, and
     * prefEditor must already exist from load().
     */
    public static void setRememberedDir(String dir) {
        rememberedDir = dir;
        prefEditor.putString("REME_DIR", dir).commit();
    }

    /**
     * Counters default to 0 when never written.
     */
    public static int getDocNotice() {
        return settings.getInt("DOC_NOTICE", 0);
    }

    public static void setDocNotice(int count) {
        prefEditor.putInt("DOC_NOTICE", count).commit();
    }

    public static int getNewsNotice() {
        return settings.getInt("NEWS_NOTICE", 0);
    }

    public static void setNewsNotice(int count) {
        prefEditor.putInt("NEWS_NOTICE", count).commit();
    }

    /**
     * These site defaults are read fresh on each call instead of being cached in fields, so they
     * reflect the latest stored value.
     */
    public static int defaultLoadLevel() {
        return number("SITE_LOAD", 2);
    }

    public static int defaultThreadCount() {
        return number("SITE_THREADS", 4);
    }

    /** 961 is no limit. */
    public static int defaultSpeedLimit() {
        return number("SITE_SPEED", 961);
    }

    public static String defaultContentUri() {
        return settings.getString("SITE_URI", "");
    }

    public static int defaultOptionOne() {
        return number("SITE_OPTION_ONE", 0);
    }

    /** Shows the summary of the notification buttons entry: which of the seven are on. */
    public static void setPreferenceVisibility(PreferenceScreen screen, int which) {
        // A screen without this entry is left unchanged.
        Preference buttons = screen.findPreference("NOTE_BUTT");
        if (buttons == null) {
            return;
        }
        // on[i] and names[i] are parallel arrays covering buttons 1 to 7; noteButton0 is not in
        // them because it gates all the others.
        boolean[] on = {noteButton1, noteButton2, noteButton3, noteButton4, noteButton5, noteButton6, noteButton7};
        int[] names = {R.string.s019, R.string.s020, R.string.s012, R.string.s250, R.string.s001, R.string.s002, R.string.s103};
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < on.length; i++) {
            // With noteButton0 off, nothing is appended and the summary falls back to the s076
            // string. For example, with 0, 1 and 3 on, the summary is the names of 1 and 3 joined
            // by ", ".
            if (noteButton0 && on[i]) {
                summary.append(summary.length() == 0 ? "" : ", ").append(AppHelper.getString(names[i]));
            }
        }
        buttons.setSummary(summary.length() == 0 ? AppHelper.getString(R.string.s076) : summary.toString());
    }

    public static AlertDialog showViewDialog(Pref pref, int title, View view) {
        // The positive button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(pref).setTitle(title).setView(view).setPositiveButton(R.string.s018, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppHelper must be initialised before getThemeId() and before load() can use
        // AppHelper.context.
        AppHelper.init(getApplicationContext());
        // The theme is set before super.onCreate so that it applies to the views this activity
        // builds.
        setTheme(AppHelper.getThemeId());
        super.onCreate(savedInstanceState);
        inflater = getLayoutInflater();
        addPreferencesFromResource(R.xml.pref);
        PreferenceScreen screen = getPreferenceScreen();
        // The XML must contain NOTE_BUTT, because findPreference's result is used without a null
        // check here.
        screen.findPreference("NOTE_BUTT").setOnPreferenceClickListener(new NoteButtonsListener(this, screen));
        // Fills the buttons summary as soon as the screen opens.
        setPreferenceVisibility(screen, 8);
        Button options = new Button(this);
        options.setText(R.string.s230);
        options.setOnClickListener(new OptionsListener(this));
        // The button is added as a list footer, so it scrolls below the last preference.
        getListView().addFooterView(options);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preference widgets save straight to the shared preferences, so reloading here brings the
        // static fields up to date when the screen is left.
        load();
    }

    /** The details that the notification shows for a running download. */
    final void showOptions() {
        // keys, checked and labels are parallel: the dialog's which index picks the same entry in
        // each.
        final String[] keys = {"NOTE_PERCENT", "NOTE_SIZE", "NOTE_TOTAL_SIZE", "NOTE_SPEED", "NOTE_TIME", "NOTE_TOTAL_TIME"};
        final boolean[] checked = {notifyPercent, notifySize, notifyTotalSize, notifySpeed, notifyTime, notifyTotalTime};
        String[] labels = {AppHelper.getString(R.string.s233), AppHelper.getString(R.string.s234),
                AppHelper.getString(R.string.s119), AppHelper.getString(R.string.s237),
                AppHelper.getString(R.string.s613), AppHelper.getString(R.string.s608)};
        new AlertDialog.Builder(this).setTitle(R.string.s230)
                .setMultiChoiceItems(labels, checked, new android.content.DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which, boolean isChecked) {
                        // Each toggle commits only its own key and then reloads every field, so
                        // notifyPercent and the others change at once, without waiting for
                        // onPause.
                        prefEditor.putBoolean(keys[which], isChecked).commit();
                        load();
                    }
                })
                .setPositiveButton(R.string.s018, null).show();
    }
}
