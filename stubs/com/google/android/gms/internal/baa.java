/* Stand-in for the mobile ads SDK's initialisation callback (not served here). */
package com.google.android.gms.internal;

import android.content.Context;

public final class baa {
    public baa(azz settings, Context context) {
    }
}
