// Stand-in for the ad service: the error every load reports.
package com.google.android.gms.ads;

/** An error from loading an ad. */
public class LoadAdError extends AdError {
    /** The code for "no ad to show", the only outcome of a load here. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Creates a load error with the given code and message. */
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** Returns a "no fill" error. */
    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.");
    }
}
