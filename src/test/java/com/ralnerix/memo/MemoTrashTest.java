package com.ralnerix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnerix.memo.provider.MemoContract.MemoColumns;
import com.ralnerix.memo.ui.MemoMain;
import com.ralnerix.memo.ui.MemoTrash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unnamed.DeleteAllDialog;
import unnamed.TrashMemoDialog;

/** The trash screen and its dialogs, and swiping and long-pressing inside the trash. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MemoTrashTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void seed(String content, long datetime) {
        ContentValues values = new ContentValues();
        values.put(MemoColumns.COLUMN_CONTENT, content);
        values.put(MemoColumns.COLUMN_DATETIME, datetime);
        resolver.insert(MemoColumns.CONTENT_URI, values);
    }

    /** All rows as "content@datetime", by datetime ascending. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(MemoColumns.CONTENT_URI, null, null, null, "datetime ASC")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("content")) + "@" + c.getLong(c.getColumnIndexOrThrow("datetime")));
            }
        }
        return rows;
    }

    /** Opens the trash from MemoMain's menu and idles until its title reads "Trash(count)". */
    private MemoTrash openTrash(int count) {
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_restore_from_trash));
        MemoTrash trash = Robolectric.buildActivity(MemoTrash.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        awaitTitle(trash, "Trash(" + count + ")");
        return trash;
    }

    private static void awaitTitle(Activity activity, String title) {
        TextView view = activity.findViewById(R.id.list_textview);
        long end = System.currentTimeMillis() + 5000;
        do {
            ShadowLooper.idleMainLooper();
            if (title.contentEquals(view.getText())) return;
            SystemClock.sleep(20);
        } while (System.currentTimeMillis() < end);
        assertEquals(title, view.getText().toString());
    }

    private static AlertDialog dialog(FragmentActivity activity, Class<?> type) {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
        assertNotNull(type.getSimpleName() + " shown", fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void tapRow(MemoTrash trash, int position) {
        ListView list = trash.findViewById(R.id.listview_iphonememo_main);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** A fling from right to left over row 0 at speedX and speedY px/s (0, 0 is a tap). */
    private static void fling(ListView list, int speedX, int speedY) {
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        List<MotionEvent> events = new ArrayList<>();
        events.add(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            events.add(MotionEvent.obtain(t, t + 10 * i, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x - speedX * i / 100f, y + speedY * i / 100f, 0));
        }
        for (MotionEvent event : events) {
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void restoreDeleteAndDeleteAllFromMenu() {
        seed("kept", 5_000L);
        seed("old", -1_000L);
        seed("newer", -3_000L);
        seed("newest", -4_000L);
        MemoTrash trash = openTrash(3);

        // Row 0 is the most negative time: "newest". Cancel leaves it, Restore brings it back.
        tapRow(trash, 0);
        dialog(trash, TrashMemoDialog.class).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(4, rows().size());
        tapRow(trash, 0);
        AlertDialog restore = dialog(trash, TrashMemoDialog.class);
        assertEquals("newest", ((TextView) restore.findViewById(android.R.id.message)).getText().toString());
        restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTitle(trash, "Trash(2)");
        assertTrue(rows().contains("newest@4000"));

        tapRow(trash, 0); // "newer": deleted for good
        dialog(trash, TrashMemoDialog.class).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        awaitTitle(trash, "Trash(1)");
        assertEquals("[old@-1000, newest@4000, kept@5000]", rows().toString());

        trash.findViewById(R.id.btn_iphonememo_delete_all).performClick();
        dialog(trash, DeleteAllDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTitle(trash, "Trash(0)");
        assertEquals("[newest@4000, kept@5000]", rows().toString());
        assertEquals(View.VISIBLE, trash.findViewById(R.id.smslist_emptyview).getVisibility());
        assertEquals(View.GONE, trash.findViewById(R.id.btn_iphonememo_delete_all).getVisibility());
    }

    @Test
    public void restoreOfZeroTimeTakesNow() {
        seed("zero", 0L);
        MemoTrash trash = openTrash(1);
        long before = System.currentTimeMillis();
        tapRow(trash, 0);
        dialog(trash, TrashMemoDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTitle(trash, "Trash(0)");
        String row = rows().get(0);
        assertTrue(row, row.startsWith("zero@") && Long.parseLong(row.substring(5)) >= before);
    }

    @Test
    public void swipeDeletesForGoodAndLongPressCopies() {
        seed("first", -2_000L);
        seed("second", -1_000L);
        MemoTrash trash = openTrash(2);
        ListView list = trash.findViewById(R.id.listview_iphonememo_main);
        View delete = list.getChildAt(0).findViewById(R.id.btn_iphonememo_memolist_item_delete);

        // A long press on row 1 copies "second" and tells so.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ClipboardManager clipboard = (ClipboardManager) trash.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(trash.getString(R.string.toast_content_copied), ShadowToast.getTextOfLatestToast());

        // Too steep a fling does not swipe; a flat one shows the delete button.
        fling(list, 2000, 1000);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        fling(list, 2000, 0);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // A tap while swiped only closes the swipe; no dialog opens.
        fling(list, 0, 0);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        assertNull(trash.getSupportFragmentManager().findFragmentByTag(TrashMemoDialog.class.getName()));
        fling(list, 2000, 0);
        delete.performClick();
        awaitTitle(trash, "Trash(1)");
        assertEquals("[second@-1000]", rows().toString());
    }
}
