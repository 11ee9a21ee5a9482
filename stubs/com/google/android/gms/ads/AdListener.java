// Stand-in for the ad service: banner ad events.
package com.google.android.gms.ads;

/** Receives banner ad events; every method does nothing by default. */
public abstract class AdListener {
    /** Called when an ad has loaded. */
    public void onAdLoaded() {
    }

    /** Called when an ad failed to load. */
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
