/* Stand-in for the mobile ads banner view (not served here): an empty view that loads nothing and reports nothing. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(a_2 listener) {
    }

    public void a(c_2 request) {
    }
}
