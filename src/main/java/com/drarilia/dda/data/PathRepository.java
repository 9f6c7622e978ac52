/*
 * Keeps one process-wide list of SavedPath host settings, changed through addSite and removeSite
 * and read through listSites and findByHost. getPath ties a download job to it: it takes the host
 * from the job's link and returns the matching site's localPath. getDefaultPath and the remaining
 * getters ignore the job and return fixed values.
 */
package com.drarilia.dda.data;

import com.drarilia.dda.core.AppStat;

import java.util.ArrayList;

/**
 * The saved host settings, and the per-job values that only torrents have: for this program's
 * downloads those are zero or empty.
 */
public final class PathRepository {
    /**
     * Every read and change goes through a synchronized static method, so threads never touch the
     * list at the same time.
     */
    private static final ArrayList<SavedPath> sites = new ArrayList<>();

    public static synchronized void addSite(SavedPath site) {
        sites.add(site);
    }

    public static synchronized void removeSite(SavedPath site) {
        // SavedPath does not override equals, so only the same object is removed, not another with
        // equal fields.
        sites.remove(site);
    }

    /** The sites in the order they were added. */
    public static synchronized ArrayList<SavedPath> listSites(int from) {
        // Returns a copy, so callers may change it without touching sites; a from below zero or
        // above the size makes subList throw IndexOutOfBoundsException.
        return new ArrayList<>(sites.subList(from, sites.size()));
    }

    public static synchronized SavedPath findByHost(String host) {
        // Host names compare ignoring case, and the earliest added match wins if two sites share a
        // host.
        for (SavedPath site : sites) {
            if (site.hostName.equalsIgnoreCase(host)) {
                return site;
            }
        }
        return null;
    }

    /** The saved host's folder for this job's link, or "". */
    public static String getPath(AppStat job) {
        // A link without a host is looked up as an empty host name instead of passing null; the
        // link is parsed twice, once for the test and once for the value.
        SavedPath site = findByHost(android.net.Uri.parse(job.uri).getHost() == null ? "" : android.net.Uri.parse(job.uri).getHost());
        return site == null ? "" : site.localPath;
    }

    public static String getDefaultPath(AppStat job) {
        // Gives the app-wide download folder from Pref, the same for every job.
        return com.drarilia.dda.Pref.downloadDir;
    }

    public static String getTrackers(AppStat job) {
        return "";
    }

    public static int getPeerCount(AppStat job) {
        return 0;
    }

    public static int getRatio(AppStat job) {
        return 0;
    }

    public static int getOption122(AppStat job) {
        return 0;
    }

    public static int getPieceCount(AppStat job) {
        return 0;
    }

    public static int getPiecesDone(AppStat job) {
        return 0;
    }

    public static boolean hasPieceInfo(AppStat job) {
        return false;
    }

    /**
     * Each of these ignores job and always answers false.
     */
    public static boolean hasFlag103(AppStat job) { return false; }
    public static boolean hasFlag104(AppStat job) { return false; }
    public static boolean hasFlag110(AppStat job) { return false; }
    public static boolean hasFlag111(AppStat job) { return false; }
    public static boolean hasFlag273(AppStat job) { return false; }
    public static boolean hasFlag274(AppStat job) { return false; }
    public static boolean hasOption204(AppStat job) { return false; }
    public static boolean hasOption290(AppStat job) { return false; }
    public static boolean hasPieceFlag255(AppStat job) { return false; }
    public static boolean hasPieceFlag256(AppStat job) { return false; }
    public static boolean hasPieceFlag258(AppStat job) { return false; }
    public static boolean hasPieceFlag260(AppStat job) { return false; }
    public static boolean hasPieceFlag262(AppStat job) { return false; }
    public static boolean hasPieceFlag715(AppStat job) { return false; }
}
