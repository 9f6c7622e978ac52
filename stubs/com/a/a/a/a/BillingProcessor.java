/* Stand-in for the in-app billing processor (not served here): nothing is owned and every purchase is refused. Only a test may add to owned. */
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class BillingProcessor {
    public static final Set<String> owned = new HashSet<>();

    public interface IBillingHandler {
        void onBillingInitialized();
    }

    public BillingProcessor(Context context, final IBillingHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onBillingInitialized();
            }
        });
    }

    public boolean isPurchased(String productId) {
        return owned.contains(productId);
    }

    public boolean purchase(Activity activity, String productId) {
        Log.i("Billing", "purchase of " + productId + " refused: no billing service");
        return false;
    }
}
