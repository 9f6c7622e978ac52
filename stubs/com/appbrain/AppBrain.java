/* Stand-in for the AppBrain ad SDK (not served here): it takes the callback and shows and reports nothing. */
package com.appbrain;

import android.content.Context;

public final class AppBrain {
    public static void init(Context context, f_2 callback) {
    }
}
