package com.drarilia.grab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.drarilia.application.MyApplication;

/** Class that saves application settings */

public final class AppSettings {
    /**
     * Created on first call with no locking; the app context must already exist because the fields
     * read it at construction.
     */
    private static AppSettings instance; // Singleton instance
    private final Context context = MyApplication.getAppContext(); // App context
    public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); // Prefs instance

    private AppSettings() {

    }

    // Get instance of class
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    // Get max downloads count
    public final int getDownloadsCount() {
        // Stored as a string; a non-numeric value makes parseInt throw.
        return Integer.parseInt(prefs.getString("downloads_count", "10"));
    }

    // Get default download path
    public final String getDownloadPath() {
        return prefs.getString("DEFAULT_OUTPUT_FOLDER", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    // Get is grab enabled
    public final boolean isGrabEnabled() {
        return prefs.getBoolean("grab", true);
    }

    // Get should we download only when wifi connected
    public final boolean isOnlyWifi() {
        return prefs.getBoolean("only_wifi", true);
    }

    // Get is js prompt enabled
    public final boolean isJsPromptEnabled() {
        // Inverted: the stored key disables prompts, and when it is unset prompts are off.
        return !prefs.getBoolean("disable_js_prompt", true);
    }
}
