/* Stand-in for the mobile ads SDK's client factory (not served here). */
package com.google.android.gms.internal;

public final class aya {
    public static axr b() {
        return new axr();
    }
}
