/* Stand-in for the mobile ads listener (not served here): onAdLoaded() is the ad-loaded callback, which the stand-in never calls. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
