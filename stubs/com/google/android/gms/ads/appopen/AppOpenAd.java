// Stand-in for the ad service: app-open ads, which never fill.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** An app-open ad; no instance is ever loaded. */
public abstract class AppOpenAd {
    /** Requests an ad; the callback hears "no fill" on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request,
            AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(LoadAdError.noFill()));
    }

    /** Sets the callback for full-screen events. */
    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    /** Shows the ad over the given activity. */
    public abstract void show(Activity activity);

    /** Receives the result of {@link #load}. */
    public abstract static class AppOpenAdLoadCallback {
        /** Called with the loaded ad. */
        public void onAdLoaded(AppOpenAd ad) {
        }

        /** Called when the load failed. */
        public void onAdFailedToLoad(LoadAdError error) {
        }
    }
}
