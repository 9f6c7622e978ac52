/*
 * Saves the folders of PathStore type 2 as one JSON array of [type, path, name] triples under the
 * key "list", and rebuilds them on load(). save() and delete() both rewrite the whole list from
 * PathStore's current contents.
 */
package com.drarilia.dda.core;

import android.content.SharedPreferences;

import com.drarilia.dda.AppHelper;
import com.drarilia.dda.data.PathEntry;
import com.drarilia.dda.data.PathStore;

import org.json.JSONArray;

/**
 * Keeps the remembered folders in the preferences file "paths", one key per type and folder.
 */
public final class PathSync {
    private static SharedPreferences store() {
        return AppHelper.context.getSharedPreferences("paths", 0);
    }

    /** Reads the kept folders into PathStore, oldest first so the newest ends on top. */
    public static synchronized void load() {
        // Only an empty PathStore is filled, so a second call adds no duplicates.
        if (AppHelper.context == null || !PathStore.getAll(2).isEmpty()) {
            return;
        }
        try {
            JSONArray kept = new JSONArray(store().getString("list", "[]"));
            // The key is reset to an empty array before the entries are rebuilt; a JSONException
            // ends the loop and keeps the entries built so far.
            store().edit().putString("list", "[]").commit();
            // Stored [A, B, C] is built as C, B, A.
            for (int i = kept.length() - 1; i >= 0; i--) {
                JSONArray entry = kept.getJSONArray(i);
                new PathEntry(entry.getInt(0), entry.getString(1), entry.getString(2));
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void save(PathEntry added) {
        write();
    }

    public static synchronized void delete(PathEntry removed) {
        write();
    }

    private static void write() {
        if (AppHelper.context == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (PathEntry entry : PathStore.getAll(2)) {
            list.put(new JSONArray().put(entry.type).put(entry.path).put(entry.name));
        }
        store().edit().putString("list", list.toString()).apply();
    }
}
