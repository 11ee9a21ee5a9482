// Stand-in for the ad service: the result of an interstitial load.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** Receives the result of {@link InterstitialAd#load}. */
public abstract class InterstitialAdLoadCallback {
    /** Called with the loaded ad. */
    public void onAdLoaded(InterstitialAd ad) {
    }

    /** Called when the load failed. */
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
