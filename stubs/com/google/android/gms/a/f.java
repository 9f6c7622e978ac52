/* Stand-in for the Google Analytics hit builders (not served here): a_2 builds a screen view hit. */
package com.google.android.gms.a;

import java.util.HashMap;
import java.util.Map;

public final class f {
    public static class a_2 {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
