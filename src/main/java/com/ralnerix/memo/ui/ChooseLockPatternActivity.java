/*
 * Draws and checks the lock pattern on one screen. onCreate reads the confirm flag from the
 * starting intent, and every finished drawing then arrives in onPatternDetected. In confirm mode
 * the drawing is compared with the stored hash, and the screen closes only on a match, while back
 * sends the whole task to the background. Otherwise the first drawing is held as a string, and a
 * second matching one is saved through LockPatternStore and ends the screen. A mismatch starts
 * over.
 */
package com.ralnerix.memo.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.ralnerix.memo.R;
import com.ralnerix.memo.ui.widget.LinearLayoutWithDefaultTouchRecepient;

import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import unnamed.LockPatternStore;

/**
 * Sets the lock pattern, drawn twice; with {@link #EXTRA_CONFIRM} it asks for the stored pattern
 * instead, before the app can be used.
 */
public class ChooseLockPatternActivity extends BaseActivity implements PatternView.OnPatternListener {
    private static final String TAG = "ChooseLockPattern";
    private static final boolean DEBUG = false;

    public static final String EXTRA_CONFIRM = "confirm";

    private LockPatternStore store;
    private PatternView patternView;
    private TextView messageView;
    private boolean confirmMode;
    /** The first drawing, as a string, while the second one is awaited. */
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_lock_pattern);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        store = new LockPatternStore(this);
        // A missing extra gives false, which is the two-drawing setting mode.
        confirmMode = getIntent().getBooleanExtra(EXTRA_CONFIRM, false);
        messageView = findViewById(R.id.lock_pattern_message);
        patternView = findViewById(R.id.lock_pattern_view);
        patternView.setOnPatternListener(this);
        ((LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.lock_pattern_root)).setDefaultTouchRecepient(patternView);
        messageView.setText(confirmMode ? R.string.lock_pattern_confirm : R.string.lock_pattern_draw);
    }

    @Override
    public void onBackPressed() {
        if (confirmMode) {
            // The app is left with the check still on top of it.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        // A wrong drawing only shows a message; there is no retry limit, and the view is cleared
        // below for the next try.
        if (confirmMode) {
            if (store.isLockPattern(pattern)) {
                finish();
            } else {
                messageView.setText(R.string.lock_pattern_wrong);
            }
        } else if (firstPattern == null) {
            // Only the string form is kept, so the second drawing is compared as a string, and
            // nothing is stored until both agree.
            firstPattern = PatternUtils.patternToString(pattern);
            messageView.setText(R.string.lock_pattern_redraw);
        } else if (firstPattern.equals(PatternUtils.patternToString(pattern))) {
            store.setLockPattern(pattern);
            finish();
            // The return skips the clearPattern call below, which every other branch reaches.
            return;
        } else {
            // Dropping the first drawing means the next drawing is again taken as the first one.
            firstPattern = null;
            messageView.setText(R.string.lock_pattern_mismatch);
        }
        patternView.clearPattern();
    }
}
