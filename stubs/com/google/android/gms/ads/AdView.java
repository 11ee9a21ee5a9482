// Stand-in for the ad service: a banner view that stays empty, as no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** An empty banner view; every load fails with "no fill". */
public class AdView extends FrameLayout {
    private AdListener listener;

    /** Creates the view. */
    public AdView(Context context) {
        super(context);
    }

    /** Ignores the ad unit id. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Ignores the banner size. */
    public void setAdSize(AdSize adSize) {
    }

    /** Sets the listener told about loads; it may be set after {@link #loadAd}. */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Requests an ad; the listener set by then hears "no fill" on the main looper. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener current = listener;
            if (current != null) {
                current.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    /** Does nothing. */
    public void pause() {
    }

    /** Does nothing. */
    public void resume() {
    }

    /** Drops the listener, so a pending answer goes nowhere. */
    public void destroy() {
        listener = null;
    }
}
