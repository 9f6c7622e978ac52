/* Stand-in for the Firebase realtime database (not served here): repo keeps every value set, by its path, in memory. */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    public Map<String, Object> repo;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public synchronized void ensureRepo() {
        if (repo == null) {
            repo = new LinkedHashMap<>();
        }
    }
}
