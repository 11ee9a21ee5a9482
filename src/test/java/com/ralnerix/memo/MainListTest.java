/*
 * Tests swipe, long-press and search in MemoMain's list against the app's content provider. launch
 * seeds memos through the ContentResolver and starts the activity, awaitTitle waits for the list
 * title's count to change and then lays the rows out again, and touch feeds a synthetic gesture to
 * one row. Rows are reached by child index: index 0 is the search header, and later indexes hold
 * memos newest first. A negative datetime marks a trashed memo, which the title count leaves out.
 */
package com.ralnerix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.ralnerix.memo.provider.MemoContract.MemoColumns;
import com.ralnerix.memo.ui.MemoMain;
import com.ralnerix.memo.ui.widget.MemoGenericView;
import com.ralnerix.memo.ui.widget.MemoListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Swipe to trash, long-press to copy and search, all in MemoMain's list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainListTest {

    /**
     * Milliseconds per day, used to space the seeded memos a day apart.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private MemoMain main;
    private MemoListView list;

    /** Seeds "apple pie", "banana", "apple juice" (newest first) and a trashed "apple tart", then starts MemoMain. */
    private void launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Auto-backup off, so no backup thread outlives the test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto-backup", false).commit();
        ContentResolver cr = app.getContentResolver();
        long now = System.currentTimeMillis();
        String[] texts = {"apple pie", "banana", "apple juice", "apple tart"};
        // The last time is negated, which stores apple tart as already trashed; the others, one to
        // three days old, give the list order apple pie, banana, apple juice.
        long[] times = {now - DAY, now - 2 * DAY, now - 3 * DAY, -(now - 4 * DAY)};
        for (int i = 0; i < texts.length; i++) {
            ContentValues v = new ContentValues();
            v.put("content", texts[i]);
            v.put("datetime", times[i]);
            cr.insert(MemoColumns.CONTENT_URI, v);
        }
        main = Robolectric.buildActivity(MemoMain.class).setup().get();
        list = main.findViewById(R.id.listview_iphonememo_main);
        // Three, not four: the trashed memo isn't counted.
        awaitTitle("Memo(3)");
    }

    /** Idles the main looper (past the 500 ms debounce) until the list's title reads {@code title}, up to 5 s. */
    private void awaitTitle(String title) {
        TextView titleView = main.findViewById(R.id.list_textview);
        long end = System.currentTimeMillis() + 5000;
        // Each pass advances the looper by 100 ms and also sleeps 10 ms of real time, so work done
        // off the main thread can finish; the 5 s limit is measured on the wall clock.
        while (!title.contentEquals(titleView.getText()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(title, titleView.getText().toString());
        View root = main.getWindow().getDecorView(); // lay the new rows out
        // Measuring and laying out at the window's current size gives new rows the bounds that
        // getChildAt and touch rely on.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    /** Touches the row at list position {@code pos}: DOWN at the first x, UP at the last, 20 ms apart, drifting {@code dy} down. */
    private MemoGenericView touch(int pos, int dy, float... xs) {
        // Child index equals list position only while the first row shown is the header, which
        // holds for these short lists.
        MemoGenericView row = (MemoGenericView) list.getChildAt(pos);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // y drifts linearly so the last event lands dy below the first; with three xs and dy =
            // 40, the MOVE is at +20 and the UP at +40, 40 ms after the DOWN.
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, xs[i], y + dy * i / (xs.length - 1f), 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // Runs any callbacks the gesture posted before the caller checks the row.
        ShadowLooper.idleMainLooper();
        return row;
    }

    @Test
    public void swipeRowThenDeleteMovesMemoToTrash() {
        launch();
        View cancel = main.findViewById(R.id.btn_iphonememo_main_cancle);
        View add = main.findViewById(R.id.btn_iphonememo_main_add);

        // Child 2 is banana, because child 0 is the search header; 200 px in 40 ms gives the speed
        // in the trailing note.
        MemoGenericView row = touch(2, 0, 300, 200, 100); // 5000 px/s to the left
        assertTrue(row.isSwiped());
        // Past the long-press timeout, the swipe has copied nothing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A swiped row swaps the add button for cancel, and cancel closes the row and swaps them
        // back.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.GONE, add.getVisibility());
        cancel.performClick();
        assertFalse(row.isSwiped());
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals(View.VISIBLE, add.getVisibility());

        touch(2, 0, 300, 200, 100);
        // The delete button lives inside the swiped row, so it is found through that row.
        row.findViewById(R.id.btn_iphonememo_memolist_item_delete).performClick();
        awaitTitle("Memo(2)");
        assertEquals(View.GONE, cancel.getVisibility());
        try (Cursor c = main.getContentResolver().query(MemoColumns.CONTENT_URI, null,
                "content = 'banana'", null, null)) {
            assertTrue(c.moveToFirst());
            // The deleted memo stays in the provider with a negative datetime, which puts it in
            // the trash.
            assertTrue(c.getLong(c.getColumnIndexOrThrow("datetime")) < 0);
        }
    }

    @Test
    public void swipeNeedsHorizontalSpeedAndBlocksTaps() {
        launch();
        // Too steep: 1000 px/s down beside the 5000 px/s across is no swipe.
        MemoGenericView row = touch(1, 40, 300, 200, 100);
        assertFalse(row.isSwiped());
        // No row is left selected by the steep gesture either.
        assertNull(list.getSelectedRow());

        // While a row is swiped, a tap on another row only closes it and opens no editor.
        touch(1, 0, 300, 200, 100);
        assertTrue(row.isSwiped());
        // DOWN and UP at the same x make a tap on apple juice.
        touch(3, 0, 100, 100);
        assertFalse(row.isSwiped());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, main.findViewById(R.id.btn_iphonememo_main_cancle).getVisibility());
    }

    @Test
    public void longPressCopiesThatRowsText() {
        launch();
        // Child 2 holds banana, so that text is copied and a toast confirms it.
        assertTrue(list.getChildAt(2).performLongClick());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("banana", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.toast_content_copied), ShadowToast.getTextOfLatestToast());

        // The header (search row) holds no memo: nothing is copied.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        assertEquals("banana", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void searchFiltersListAndCancelOrBackResetsIt() {
        launch();
        ViewGroup search = main.findViewById(R.id.list_search);
        // Found by index, as the second child of the search row's first child.
        TextView input = (TextView) ((ViewGroup) search.getChildAt(0)).getChildAt(1); // the AutoCompleteTextView

        input.requestFocus();
        // Surrounding spaces are expected not to matter: both live apples match, and the trashed
        // apple tart does not.
        input.setText(" apple ");
        awaitTitle("Memo(2)");
        assertEquals(3, list.getCount()); // header + the two live apples, not the trashed one
        for (int pos = 1; pos <= 2; pos++) {
            TextView text = list.getChildAt(pos).findViewById(R.id.tv_iphonememo_main_listitem_content);
            assertEquals(pos == 1 ? "apple pie" : "apple juice", text.getText().toString());
        }

        main.findViewById(R.id.btn_iphonememo_memolist_cancel_search).performClick();
        awaitTitle("Memo(3)");
        assertEquals("", input.getText().toString());

        input.requestFocus();
        // Upper-case BAN still finds banana, so matching ignores case.
        input.setText("BAN");
        awaitTitle("Memo(1)");
        // Back with a search active only clears the search; the activity doesn't finish.
        main.onBackPressed();
        awaitTitle("Memo(3)");
        assertFalse(main.isFinishing());
        assertEquals("", input.getText().toString());
    }
}
