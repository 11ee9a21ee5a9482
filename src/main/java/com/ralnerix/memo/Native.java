/*
 * Loads the "memo" native library and exposes one native string lookup.
 */
package com.ralnerix.memo;

import android.content.Context;

public class Native {
    static {
        // Runs once at class initialization, before any call to getAdUnitId.
        System.loadLibrary("memo");
    }
    public static native String getAdUnitId(Context context);
}
