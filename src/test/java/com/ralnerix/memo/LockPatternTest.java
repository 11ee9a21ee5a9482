/*
 * Drives the lock-pattern flow under Robolectric: MemoMain's menu starts
 * ChooseLockPatternActivity, and the test builds that activity from the started intent and feeds
 * it strokes through draw. A pattern is set by drawing it twice. A fresh MemoMain then launches
 * the same activity with EXTRA_CONFIRM, and it stays open until the stored pattern is drawn.
 * LockPatternStore is read directly to check what was saved, and menu rebuilds the options menu so
 * the clear item's visibility can be checked after each change.
 */
package com.ralnerix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralnerix.memo.ui.ChooseLockPatternActivity;
import com.ralnerix.memo.ui.MemoMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import me.zhanghai.android.patternlock.PatternView.Cell;
import unnamed.LockPatternStore;

/** Set the lock pattern (drawn twice), be asked for it at start, clear it. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {
    /** Row, column pairs. */
    private static final int[] L = {0, 0, 1, 0, 2, 0, 2, 1};
    /**
     * Shares only its first cell with L, so drawing it against L gives a mismatch or a wrong
     * pattern.
     */
    private static final int[] Z = {0, 0, 0, 1, 0, 2, 1, 1, 2, 0};

    @Test
    public void setAskedAtStartAndCleared() {
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        // With no pattern stored, startup launches nothing and the clear item stays hidden.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(menu(main).findItem(R.id.item_clear_lock_pattern).isVisible());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_set_lock_pattern));
        // The lock activity is built from the exact intent MemoMain just started, so it gets
        // whatever extras the set item put on it.
        ChooseLockPatternActivity lock = Robolectric.buildActivity(ChooseLockPatternActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertMessage(lock, R.string.lock_pattern_draw);
        draw(lock, L);
        assertMessage(lock, R.string.lock_pattern_redraw);
        draw(lock, L);
        assertTrue(lock.isFinishing());
        // The second matching drawing closed the activity and stored L, cell for cell.
        assertTrue(new LockPatternStore(main).isLockPattern(
                Arrays.asList(Cell.of(0, 0), Cell.of(1, 0), Cell.of(2, 0), Cell.of(2, 1))));
        assertTrue(menu(main).findItem(R.id.item_clear_lock_pattern).isVisible());
        main.finish();

        // A fresh start asks for the pattern first.
        main = Robolectric.buildActivity(MemoMain.class).setup().get();
        Intent ask = shadowOf(main).getNextStartedActivity();
        // This launch carries EXTRA_CONFIRM, which switches the same activity from setting to
        // checking.
        assertTrue(ask.getBooleanExtra(ChooseLockPatternActivity.EXTRA_CONFIRM, false));
        lock = Robolectric.buildActivity(ChooseLockPatternActivity.class, ask).setup().get();
        assertMessage(lock, R.string.lock_pattern_confirm);
        draw(lock, Z);
        assertMessage(lock, R.string.lock_pattern_wrong);
        assertFalse(lock.isFinishing());
        // Back can't skip the check: the activity stays open and the whole task goes to the
        // background instead.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        assertTrue(shadowOf(lock).isTaskMovedToBack());
        draw(lock, L);
        assertTrue(lock.isFinishing());
        // Once the right pattern ends the check, MemoMain responds normally and its add button
        // starts an insert.
        main.findViewById(R.id.btn_iphonememo_main_add).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(main).getNextStartedActivity().getAction());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_clear_lock_pattern));
        assertFalse(menu(main).findItem(R.id.item_clear_lock_pattern).isVisible());
        main.finish();
        main = Robolectric.buildActivity(MemoMain.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.finish();
    }

    @Test
    public void mismatchAsksBothAgain() {
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_set_lock_pattern));
        ChooseLockPatternActivity lock = Robolectric.buildActivity(ChooseLockPatternActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        draw(lock, L);
        draw(lock, Z);
        // A second drawing that differs from the first reports a mismatch, keeps the activity open
        // and saves nothing.
        assertMessage(lock, R.string.lock_pattern_mismatch);
        assertFalse(lock.isFinishing());
        LockPatternStore store = new LockPatternStore(main);
        assertFalse(store.hasLockPattern());
        // After a mismatch the next drawing counts as a new first one, so Z must now be drawn
        // twice.
        draw(lock, Z);
        assertMessage(lock, R.string.lock_pattern_redraw);
        draw(lock, Z);
        assertTrue(lock.isFinishing());
        // The same store instance, read after the save, is expected to see the new pattern.
        assertTrue(store.hasLockPattern());
        main.finish();
    }

    private static Menu menu(MemoMain main) {
        // The PopupMenu only supplies an empty Menu to fill; running onPrepareOptionsMenu after
        // onCreateOptionsMenu, as the framework does, sets item visibility from the current state.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.btn_iphonememo_main_more)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void assertMessage(ChooseLockPatternActivity lock, int text) {
        assertEquals(lock.getString(text), ((TextView) lock.findViewById(R.id.lock_pattern_message)).getText().toString());
    }

    /**
     * Draws through the root layout: the stroke starts on the empty space left of the pattern
     * view, so the root hands it to its default recipient, then crosses the cells' centres.
     */
    private static void draw(ChooseLockPatternActivity lock, int... cells) {
        View root = lock.findViewById(R.id.lock_pattern_root);
        View view = lock.findViewById(R.id.lock_pattern_view);
        // One cell's size inside the padding: a 900 px wide view with 30 px padding each side
        // gives w = 280, so column 1's centre is at left + 1.5 × 280 = left + 420.
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        float left = view.getLeft() + view.getPaddingLeft();
        float top = view.getTop() + view.getPaddingTop();
        long t = SystemClock.uptimeMillis();
        float x = view.getLeft() / 2f;
        float y = top + (cells[0] + 0.5f) * h;
        // Fails early if the view isn't laid out yet or leaves no gap on its left for the DOWN.
        assertTrue(view.getWidth() > 0 && x < view.getLeft());
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each pair is row then column; the event time grows with i so the MOVEs stay in order,
        // and the UP reuses the last cell's x and y.
        for (int i = 0; i < cells.length; i += 2) {
            x = left + (cells[i + 1] + 0.5f) * w;
            y = top + (cells[i] + 0.5f) * h;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, x, y, 0));
    }
}
