/* Stand-in for the Google Analytics entry point (not served here): e.a(context) is the instance, b() a new tracker. */
package com.google.android.gms.a;

import android.content.Context;

public final class e {
    private static e instance;

    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public i b() {
        return new i();
    }
}
