/*
 * Process-wide setup: on start it stores the application context in a static field, initialises
 * AppHelper and ACRA crash reporting, and lazily creates one shared analytics Tracker.
 */
package com.drarilia.application;

import android.app.Application;
import android.content.Context;

import com.drarilia.dda.AppHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * On a crash, ACRA shows a dialog with the info icon and sends the report by mail.
 */
@ReportsCrashes(formKey = "", mailTo = "crashes@reports.example", resDialogIcon = android.R.drawable.ic_dialog_info, mode = ReportingInteractionMode.DIALOG)
public class MyApplication extends Application
{
    private static Context appContext;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        this.appContext = getApplicationContext();
        // The monitor group's receivers and widget read the context through AppHelper.
        AppHelper.init(this);
        ACRA.init(this);
    }
    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
    /**
     * Synchronized so that concurrent first calls create only one Tracker; the field is static, so
     * every caller shares it.
     */
    public final synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker();
        }
        return tracker;
    }
}
