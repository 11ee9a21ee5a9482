// Small replacement for the RateThisApp rating prompt library.
package com.kobakei.ratethisapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

/** Counts launches and, after enough use, asks the user to rate the app. */
public final class RateThisApp {
    private static final String TAG = "RateThisApp";
    private static final String PREFS_NAME = "RateThisApp";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    private static final String KEY_OPT_OUT = "opt_out";
    private static final int MIN_LAUNCHES = 10;
    private static final long MIN_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private RateThisApp() {
    }

    /** Records a launch: bumps the launch count and keeps the first launch's time. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_FIRST_LAUNCH, 0L) == 0L) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        editor.apply();
    }

    /** Shows the rating prompt if it is due and the user has not opted out. */
    public static void showRateDialogIfNeeded(final Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (prefs.getBoolean(KEY_OPT_OUT, false) || activity.isFinishing()) {
            return;
        }
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0L);
        boolean due = prefs.getInt(KEY_LAUNCH_COUNT, 0) >= MIN_LAUNCHES
                && firstLaunch != 0L
                && System.currentTimeMillis() - firstLaunch >= MIN_MILLIS;
        if (!due) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    openStore(activity);
                    optOut(activity);
                })
                .setNeutralButton("Later", (dialog, which) -> restart(activity))
                .setNegativeButton("No, thanks", (dialog, which) -> optOut(activity))
                .setOnCancelListener(dialog -> restart(activity))
                .show();
    }

    /** Opens the app's store page, in the store app or else in a browser. */
    private static void openStore(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No store app, opening the web page", e);
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException e2) {
                Log.w(TAG, "No browser either", e2);
            }
        }
    }

    /** Starts counting again from now, so the prompt comes back later. */
    private static void restart(Context context) {
        prefs(context).edit()
                .putInt(KEY_LAUNCH_COUNT, 0)
                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                .apply();
    }

    /** Never asks again. */
    private static void optOut(Context context) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
