/* Stand-in for the mobile ads interstitial (not served here): it loads nothing, reports nothing and shows nothing. */
package com.google.android.gms.ads;

import android.content.Context;

public final class g {
    public g(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(c_2 request) {
    }

    public void a(a_2 listener) {
    }

    public void a() {
    }
}
