package com.drarilia.dda.core;

import android.database.Cursor;

import com.drarilia.dda.AppHelper;
import com.drarilia.db.DownloadDatabase;
import com.drarilia.download.DownloadEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the monitor group: one AppStat per row of contents_table, newest first, read again
 * from DownloadDatabase on each look so the group sees what DownloadService wrote.
 */
public final class Jobs {
    private static final ArrayList<AppStat> jobs = new ArrayList<>();
    private static DownloadDatabase database;

    /** Reloads the rows, keeping the AppStat of each id so callers can hold on to them. */
    public static synchronized void refresh() {
        if (AppHelper.context == null) {
            return;
        }
        ArrayList<AppStat> loaded = new ArrayList<>();
        if (database == null) {
            database = new DownloadDatabase(AppHelper.context);
        }
        Cursor cursor = database.getReadableDatabase().rawQuery("select _id, error from contents_table ORDER BY _id DESC", null);
        try {
            while (cursor.moveToNext()) {
                DownloadEntry row = database.findDownloadById(cursor.getLong(0));
                int at = jobs.indexOf(new AppStat(row.id));
                AppStat job = at == -1 ? new AppStat(row.id) : jobs.get(at);
                if (at == -1) {
                    JobSaver.apply(job);
                }
                job.read(row, cursor.getString(1));
                loaded.add(job);
            }
        } finally {
            cursor.close();
        }
        jobs.clear();
        jobs.addAll(loaded);
    }

    public static synchronized ArrayList<AppStat> all() {
        refresh();
        return new ArrayList<>(jobs);
    }

    /** Group 1: jobs downloading; group 0: jobs that can start (paused or queued); else that row state. */
    public static ArrayList<AppStat> byState(int group) {
        ArrayList<AppStat> found = new ArrayList<>();
        for (AppStat job : all()) {
            if (group == 1 ? job.state == 0 : group == 0 ? job.state == 1 || job.state == 3 : job.state == group) {
                found.add(job);
            }
        }
        return found;
    }

    /** The startable jobs of one type. */
    public static ArrayList<AppStat> find(int group, int type) {
        ArrayList<AppStat> found = new ArrayList<>();
        for (AppStat job : byState(group)) {
            if (job.type == type) {
                found.add(job);
            }
        }
        return found;
    }

    public static synchronized AppStat get(int position) {
        return jobs.get(position);
    }

    public static synchronized int size() {
        return all().size();
    }

    public static synchronized int indexOf(AppStat job) {
        return jobs.indexOf(job);
    }

    public static AppStat byName(String name) {
        for (AppStat job : all()) {
            if (job.name.equals(name)) {
                return job;
            }
        }
        return null;
    }

    public static boolean anyActive(List<AppStat> list) {
        return !list.isEmpty();
    }

    public static boolean allInactive(List<AppStat> list) {
        for (AppStat job : list) {
            if (job.state == 0) {
                return false;
            }
        }
        return true;
    }

    public static void start(AppStat job) {
        if (job != null) {
            job.startJob();
        }
    }

    public static void start(List<AppStat> list) {
        for (AppStat job : list) {
            job.startJob();
        }
    }

    public static void stop(List<AppStat> list) {
        for (AppStat job : list) {
            job.stopJob();
        }
    }

    public static void stopAll() {
        stop(byState(1));
    }

    /** Keeps the group's own flags of these jobs. */
    public static void update(List<AppStat> list) {
        JobSaver.write(list);
    }
}
