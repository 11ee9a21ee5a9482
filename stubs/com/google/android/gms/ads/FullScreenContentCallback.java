// Stand-in for the ad service: full-screen ad events.
package com.google.android.gms.ads;

/** Receives full-screen ad events; every method does nothing by default. */
public abstract class FullScreenContentCallback {
    /** Called when the ad was clicked. */
    public void onAdClicked() {
    }

    /** Called when the ad was closed. */
    public void onAdDismissedFullScreenContent() {
    }

    /** Called when the ad could not be shown. */
    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    /** Called when the ad made an impression. */
    public void onAdImpression() {
    }

    /** Called when the ad was shown. */
    public void onAdShowedFullScreenContent() {
    }
}
