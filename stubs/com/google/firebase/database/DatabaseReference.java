/* Stand-in for a Firebase database reference (not served here): push() makes a child under a generated key, setValue keeps and logs the value. */
package com.google.firebase.database;

import android.util.Log;

import com.google.firebase.database.core.Path;

import java.util.Map;

public final class DatabaseReference {
    private static long lastKey;
    private final Map<String, Object> store;
    private final Path path;

    public DatabaseReference(Map<String, Object> store, Path path) {
        this.store = store;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(store, path.child(name));
    }

    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            lastKey = Math.max(lastKey + 1, System.currentTimeMillis());
            return child("-" + Long.toString(lastKey, 36));
        }
    }

    public void setValue(Object value) {
        synchronized (store) {
            store.put(path.path, value);
        }
        Log.i("Firebase", path.path + " = " + value);
    }
}
