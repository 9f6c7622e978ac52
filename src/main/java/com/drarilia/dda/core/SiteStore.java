/*
 * Saves the sites of PathRepository as a JSON array of objects with ten keys under "list", and
 * loads them back into PathRepository when it holds none. save() and delete() both rewrite the
 * whole array from PathRepository.listSites(0), so the stored order follows that list.
 */
package com.drarilia.dda.core;

import android.content.SharedPreferences;

import com.drarilia.dda.AppHelper;
import com.drarilia.dda.data.PathRepository;
import com.drarilia.dda.data.SavedPath;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the host settings of PathRepository in the preferences file "sites".
 */
public final class SiteStore {
    private static SharedPreferences store() {
        return AppHelper.context.getSharedPreferences("sites", 0);
    }

    public static synchronized void load() {
        // Skipping a repository that already holds sites keeps a repeated call from adding each
        // site twice.
        if (AppHelper.context == null || !PathRepository.listSites(0).isEmpty()) {
            return;
        }
        try {
            // Each object must hold all ten keys with matching types. A missing or mistyped key
            // throws JSONException, which ends the loop, so the sites before it stay added and the
            // later ones are skipped.
            JSONArray kept = new JSONArray(store().getString("list", "[]"));
            for (int i = 0; i < kept.length(); i++) {
                JSONObject o = kept.getJSONObject(i);
                SavedPath site = new SavedPath();
                site.hostName = o.getString("host");
                site.localPath = o.getString("path");
                site.userName = o.getString("user");
                site.loadLevel = o.getInt("load");
                site.threadCount = o.getInt("threads");
                site.speedLimit = o.getInt("speed");
                site.contentUri = o.getString("uri");
                site.optionOne = o.getInt("one");
                site.optionTwo = o.getBoolean("two");
                site.optionThree = o.getBoolean("three");
                PathRepository.addSite(site);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The given site is written only through commit(), which stores what listSites(0) returns, so
     * a site not yet in that list is not stored.
     */
    public static void save(SavedPath site) {
        commit();
    }

    public static void delete(SavedPath site) {
        commit();
    }

    /** Writes every site of PathRepository. */
    public static synchronized void commit() {
        if (AppHelper.context == null) {
            return;
        }
        JSONArray list = new JSONArray();
        try {
            for (SavedPath site : PathRepository.listSites(0)) {
                list.put(new JSONObject().put("host", site.hostName).put("path", site.localPath).put("user", site.userName)
                        .put("load", site.loadLevel).put("threads", site.threadCount).put("speed", site.speedLimit)
                        .put("uri", site.contentUri).put("one", site.optionOne).put("two", site.optionTwo)
                        .put("three", site.optionThree));
            }
        } catch (JSONException e) {
            // A JSONException here stops the loop, but the array built so far is still written
            // below and replaces the stored list.
            e.printStackTrace();
        }
        store().edit().putString("list", list.toString()).apply();
    }
}
