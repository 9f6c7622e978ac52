/*
 * Holds the remembered PathEntry objects in one static list, newest at index 0. The PathEntry
 * constructor fills it through the package-private add; getAll and find filter by type, and clear
 * also hands each removed entry to PathSync.delete.
 */
package com.drarilia.dda.data;

import com.drarilia.dda.core.PathSync;

import java.util.ArrayList;

/**
 * The remembered folders, newest first.
 */
public final class PathStore {
    private static final ArrayList<PathEntry> entries = new ArrayList<>();

    /**
     * Inserting at index 0 keeps the list newest first.
     */
    static synchronized void add(PathEntry entry) {
        entries.add(0, entry);
    }

    public static synchronized ArrayList<PathEntry> getAll(int type) {
        ArrayList<PathEntry> found = new ArrayList<>();
        for (PathEntry entry : entries) {
            if (entry.type == type) {
                found.add(entry);
            }
        }
        return found;
    }

    public static synchronized PathEntry find(int type, String path) {
        for (PathEntry entry : entries) {
            // Paths compare ignoring case, and the newest match wins.
            if (entry.type == type && entry.path.equalsIgnoreCase(path)) {
                return entry;
            }
        }
        return null;
    }

    public static synchronized void remove(PathEntry entry) {
        entries.remove(entry);
    }

    public static synchronized void clear(int type) {
        // Loops over the copy from getAll, so removing from entries inside the loop is allowed.
        for (PathEntry entry : getAll(type)) {
            entries.remove(entry);
            PathSync.delete(entry);
        }
    }
}
