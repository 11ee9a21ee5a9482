// Stand-in for the ad service: a banner size.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size; it carries nothing, as no banner is ever shown. */
public class AdSize {
    private AdSize() {
    }

    /** Returns a banner size for the given width in dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
