/*
 * Abstract activity that remembers its content view, creates a BackKeyHandler on demand, and
 * offers it each back key before normal dispatch. It implements the handler's orientation
 * callbacks. lockToCurrentOrientation pins the screen to the orientation it is showing and keeps
 * the earlier request in savedOrientation, and restoreOrientation puts that request back. The
 * public setRequestedOrientation override also updates savedOrientation, while the lock and
 * restore call super directly so they leave it alone. finish hands the handler a synthetic
 * back-down event before the activity closes.
 */
package com.ralnerix.iphone.app;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.memo.ui.BaseActivity;

import unnamed.BackKeyHandler;

public abstract class BottomPopActivity extends BaseActivity implements BackKeyHandler.OrientationLockListener {
    private static final boolean DEBUG = false;
    private final String TAG = BottomPopActivity.class.getSimpleName();
    private BackKeyHandler popupHelper;
    private View contentView;
    private int savedOrientation;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void lockToCurrentOrientation() {
        try {
            // The request is read before anything changes, so restoreOrientation has a value to
            // return to.
            savedOrientation = getRequestedOrientation();
            // Portrait, landscape and sensor requests are left as they are; any other value, for
            // example unspecified, is replaced by a fixed orientation.
            if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT &&
                    savedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
                    savedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                // A configuration value other than portrait or landscape, such as undefined,
                // matches no case, so the request stays unchanged.
                final int orientation = getResources().getConfiguration().orientation;
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        // Calls super rather than this class's override, so savedOrientation keeps
                        // the value read above.
                        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restoreOrientation() {
        try {
            // Skips the request when the lock changed nothing.
            if (savedOrientation != getRequestedOrientation()) {
                super.setRequestedOrientation(savedOrientation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected View getContentView() {
        return contentView;
    }

    protected BackKeyHandler getPopupHelper() {
        // Built on first call only, so until a subclass calls this, popupHelper is null and back
        // keys go straight to the framework.
        if (popupHelper == null) {
            popupHelper = new BackKeyHandler(this);
            popupHelper.attach(this);
        }
        return popupHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating here and passing the result to setContentView(View) records contentView for
        // layout-resource calls too.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        this.contentView = view;
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.contentView = view;
        super.setContentView(view, params);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            final int keyCode = event.getKeyCode();
            // Both down and up back events reach the helper; when it returns true the event is
            // consumed and the framework never sees it.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (popupHelper != null) {
                    boolean handled = popupHelper.handleKey(keyCode, event);
                    if (handled) return true;
                }
            }
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            // Any exception during dispatch is swallowed and the event is reported as handled.
            return true;
        }
    }

    @Override
    public void finish() {
        if (popupHelper != null) {
            // Gives the helper the same chance to react as a real back press; its result is
            // ignored.
            popupHelper.handleKey(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        super.finish();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        try {
            super.setRequestedOrientation(requestedOrientation);
            // Stored only after super accepts the value, so a failing request leaves
            // savedOrientation unchanged.
            savedOrientation = requestedOrientation;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
