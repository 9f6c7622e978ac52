/* Stand-in for the mobile ads SDK's client creator (not served here). */
package com.google.android.gms.internal;

import android.content.Context;

public final class axx {
    public axx(axr factory, Context context) {
    }
}
