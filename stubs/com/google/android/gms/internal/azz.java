/* Stand-in for the mobile ads SDK's settings holder (not served here): a is its lock, b the client once made. */
package com.google.android.gms.internal;

public final class azz {
    public static final Object a = new Object();
    private static final azz instance = new azz();
    public axr b;

    public static azz a() {
        return instance;
    }
}
