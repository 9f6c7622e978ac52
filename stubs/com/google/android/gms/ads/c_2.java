/* Stand-in for the mobile ads request and its builder (not served here). */
package com.google.android.gms.ads;

public final class c_2 {
    public static final class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
