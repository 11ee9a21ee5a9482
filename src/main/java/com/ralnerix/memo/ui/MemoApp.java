package com.ralnerix.memo.ui;

import android.app.Application;

import com.ralnerix.memo.AppOpenManager;

/**
 * The application: creates the app-open ad manager, which follows the app to the foreground.
 */
public class MemoApp extends Application {
    private static final String TAG = "MemoApp";
    private static final boolean DEBUG = false;

    private AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per process, so every caller of getAppOpenManager shares this one manager.
        appOpenManager = new AppOpenManager(this);
    }

    public AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }
}
