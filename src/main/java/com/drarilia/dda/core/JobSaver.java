/*
 * Stores the per-job flags as one comma-separated string of ten fields under the job's id, in a
 * preferences file that load() opens lazily. write() serialises each AppStat in a fixed field
 * order and apply() parses the same order back, so the two must change together. Every method
 * locks the class, and close() drops the handle so that the next call reopens it.
 */
package com.drarilia.dda.core;

import android.content.SharedPreferences;

import com.drarilia.dda.AppHelper;

import java.util.List;

/**
 * Keeps the flags that only the monitor group knows (Wi-Fi only, battery and Wi-Fi restore,
 * manual, mode, schedule) beside each row's id, in the preferences file "jobs".
 */
public final class JobSaver {
    /**
     * Null until load() finds AppHelper.context, and null again after close().
     */
    private static SharedPreferences store;

    public static synchronized void load() {
        if (store == null && AppHelper.context != null) {
            store = AppHelper.context.getSharedPreferences("jobs", 0);
        }
    }

    /** Gives a job its saved flags, if any. */
    static synchronized void apply(AppStat job) {
        load();
        // A missing key yields "", which splits into one field, so an id that was never written
        // keeps its defaults. For example, "1,0,0,1,1,0,0,0,0,1" sets wifiOnly, manual, mode 1 and
        // scheduled.
        String[] flags = store == null ? new String[0] : store.getString(String.valueOf(job.id), "").split(",");
        if (flags.length < 10) {
            return;
        }
        job.wifiOnly = flags[0].equals("1");
        job.batteryRestore = flags[1].equals("1");
        job.wifiRestore = flags[2].equals("1");
        job.manual = flags[3].equals("1");
        job.mode = Integer.parseInt(flags[4]);
        job.controlsWifi = flags[5].equals("1");
        job.controlsMobile = flags[6].equals("1");
        job.controlsFlag = flags[7].equals("1");
        job.resetOnStop = flags[8].equals("1");
        job.scheduled = flags[9].equals("1");
    }

    public static synchronized void write(List<AppStat> list) {
        load();
        if (store == null) {
            return;
        }
        SharedPreferences.Editor editor = store.edit();
        for (AppStat job : list) {
            editor.putString(String.valueOf(job.id), (job.wifiOnly ? 1 : 0) + "," + (job.batteryRestore ? 1 : 0) + ","
                    + (job.wifiRestore ? 1 : 0) + "," + (job.manual ? 1 : 0) + "," + job.mode + ","
                    + (job.controlsWifi ? 1 : 0) + "," + (job.controlsMobile ? 1 : 0) + "," + (job.controlsFlag ? 1 : 0) + ","
                    + (job.resetOnStop ? 1 : 0) + "," + (job.scheduled ? 1 : 0));
        }
        // apply() writes in the background, and ids not in the list keep their old strings.
        editor.apply();
    }

    public static synchronized void close() {
        store = null;
    }
}
