/* Stand-in for the Google Analytics tracker (not served here): a(key, value) sets a field, a(hit) keeps and logs the hit. */
package com.google.android.gms.a;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class i {
    private final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> hits = new ArrayList<>();

    public void a(String key, String value) {
        fields.put(key, value);
    }

    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(fields);
        sent.putAll(hit);
        hits.add(sent);
        Log.i("Analytics", sent.toString());
    }
}
