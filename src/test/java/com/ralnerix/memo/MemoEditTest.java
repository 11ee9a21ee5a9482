/*
 * Checks MemoEdit's saving, navigation, undo, share and trash rules by driving it from MemoMain
 * under Robolectric. Memos are seeded straight into the provider, and startMain waits until the
 * list shows them. openRow and follow turn the intent an activity just started into an editor
 * controller. Results are read back with texts, where a positive datetime means a live memo and a
 * negative one a trashed memo. Debounced work is awaited by idling the looper, while tap delays
 * use real sleeps.
 */
package com.ralnerix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnerix.memo.provider.MemoContract.MemoColumns;
import com.ralnerix.memo.ui.MemoEdit;
import com.ralnerix.memo.ui.MemoMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The editor MemoEdit, reached from the list MemoMain, and the rules its saves rest on. */
@RunWith(RobolectricTestRunner.class)
public class MemoEditTest {
    /**
     * One hour in milliseconds, spacing seeded memos so their list order is known.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Shared by seed and texts, so tests write and read the same provider.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void newMemoIsStoredOnCompleteAndShownOnTop() throws Exception {
        seed("older", System.currentTimeMillis() - HOUR);
        ActivityController<MemoMain> main = startMain(1);
        main.get().findViewById(R.id.btn_iphonememo_main_add).performClick();
        // Main is paused and stopped as it would be behind the editor, then restarted below to
        // show the refreshed list.
        main.pause().stop();
        ActivityController<MemoEdit> edit = follow(main.get(), Intent.ACTION_INSERT);
        type(edit, "first");
        // Both edits land in one row: after Complete only one new live memo exists.
        type(edit, "first draft");
        Button add = edit.get().findViewById(R.id.btn_iphonememo_edit_addmemo);
        assertEquals(edit.get().getString(R.string.btn_complete), add.getText().toString());
        add.performClick();
        assertEquals("[first draft, older]", texts("datetime > 0"));
        edit.get().findViewById(R.id.btn_iphonememo_edit_memo).performClick();
        edit.pause().stop().destroy();
        main.restart().resume();
        waitFor(() -> "Memo(2)".equals(((TextView) main.get().findViewById(R.id.list_textview)).getText().toString()));
        ListView list = main.get().findViewById(R.id.listview_iphonememo_main);
        // Position 1, just under the header, holds the newest memo.
        View top = list.getAdapter().getView(1, null, list);
        assertEquals("first draft", ((TextView) top.findViewById(R.id.tv_iphonememo_main_listitem_content)).getText().toString());
    }

    @Test
    public void openedMemoShowsTextDateAndNeighboursAndSavesOnBack() throws Exception {
        long now = System.currentTimeMillis();
        long newer = seed("newer", now - HOUR), older = seed("older", now - 3 * HOUR);
        // Middle is inserted last but timed between the other two, so the list reads newer,
        // middle, older, by datetime rather than by insert order.
        seed("middle", now - 2 * HOUR);
        ActivityController<MemoMain> main = startMain(3);
        ListView list = main.get().findViewById(R.id.listview_iphonememo_main);
        // Tapping the header at position 0 opens nothing.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        MemoEdit edit = openRow(main, 2).get();
        assertEquals("middle", ((EditText) edit.findViewById(R.id.edit_content)).getText().toString());
        String dateLine = ((TextView) edit.findViewById(R.id.tv_iphonememo_edit_title_right)).getText().toString();
        // The date line must end with the memo's time in M/d HH:mm form, in the default time zone
        // and locale.
        assertTrue(dateLine, dateLine.endsWith(new SimpleDateFormat("M/d HH:mm").format(new Date(now - 2 * HOUR))));
        clickLater(edit, R.id.btn_iphonememo_edit_previous);
        // Previous opens the neighbour above in the list, newer; next opens the one below, older.
        assertEquals(uri(newer), follow(edit, Intent.ACTION_EDIT).get().getIntent().getData());
        edit = openRow(main, 2).get();
        clickLater(edit, R.id.btn_iphonememo_edit_next);
        assertEquals(uri(older), follow(edit, Intent.ACTION_EDIT).get().getIntent().getData());

        ActivityController<MemoEdit> c = openRow(main, 2);
        type(c, "middle, edited");
        type(c, "middle, edited twice");
        c.get().findViewById(R.id.btn_iphonememo_edit_memo).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // The edited memo keeps its single row but moves to the top, so saving gives it a datetime
        // newer than the one an hour old.
        assertEquals("[middle, edited twice, newer, older]", texts("datetime > 0"));
    }

    @Test
    public void undoAndRedoStepThroughTyping() throws Exception {
        ActivityController<MemoMain> main = startMain(0);
        main.get().findViewById(R.id.btn_iphonememo_main_add).performClick();
        MemoEdit edit = follow(main.get(), Intent.ACTION_INSERT).get();
        EditText text = edit.findViewById(R.id.edit_content);
        text.setText("one");
        text.append(" two");
        // setText and append count as two undo steps, so two undos reach the empty text and two
        // redos restore both.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_undo));
        assertEquals("one", text.getText().toString());
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_undo));
        assertEquals("", text.getText().toString());
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_redo));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_redo));
        assertEquals("one two", text.getText().toString());
    }

    @Test
    public void shareSendsTheMemoText() throws Exception {
        seed("to share", System.currentTimeMillis() - HOUR);
        MemoEdit edit = openRow(startMain(1), 1).get();
        edit.findViewById(R.id.btn_iphonememo_edit_sendsms).performClick();
        Intent sent = shadowOf(edit).getNextStartedActivity();
        // The share button starts a send intent carrying the memo's text.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("to share", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trashButtonDeletesMemoAfterPopupAndOpensTheOlderOne() throws Exception {
        long now = System.currentTimeMillis();
        seed("newer", now - HOUR);
        seed("middle", now - 2 * HOUR);
        long older = seed("older", now - 3 * HOUR);
        ActivityController<MemoEdit> c = openRow(startMain(3), 2);
        MemoEdit edit = c.get();
        ViewGroup items = openTrashPopup(edit);
        // The popup offers exactly two buttons: delete, then cancel.
        assertEquals(2, items.getChildCount());
        assertEquals(edit.getString(R.string.btn_deletememo), ((Button) items.getChildAt(0)).getText().toString());
        assertEquals(edit.getString(R.string.btn_cancel), ((Button) items.getChildAt(1)).getText().toString());
        // A full back key press closes only the popup, and the editor stays open.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(latestPopup().isShowing());
        assertFalse(edit.isFinishing());

        // Delete trashes middle, and the editor moves on to older, the memo below it.
        openTrashPopup(edit).getChildAt(0).performClick();
        c.pause().stop().destroy();
        assertEquals("[middle]", texts("datetime < 0"));
        assertEquals("[newer, older]", texts("datetime > 0"));
        assertEquals(uri(older), follow(edit, Intent.ACTION_EDIT).get().getIntent().getData());
    }

    /** Empty text stores nothing (Complete, leaving, blank autosave), and clearing a memo deletes it. */
    @Test
    public void emptyOrBlankTextStoresNoMemo() throws Exception {
        seed("cleared", System.currentTimeMillis() - HOUR);
        ActivityController<MemoMain> main = startMain(1);
        Button add = main.get().findViewById(R.id.btn_iphonememo_main_add);

        add.performClick();
        ActivityController<MemoEdit> c = follow(main.get(), Intent.ACTION_INSERT);
        // Complete on an empty new memo closes the editor without storing anything.
        c.get().findViewById(R.id.btn_iphonememo_edit_addmemo).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        add.performClick();
        c = follow(main.get(), Intent.ACTION_INSERT);
        // Blank text adds no row even after the debounce, and leaving with empty text adds none
        // either.
        type(c, "   ");
        assertEquals("[cleared]", texts(null));
        type(c, "");
        c.pause().stop().destroy();
        assertEquals("[cleared]", texts(null));

        c = openRow(main, 1);
        // Clearing a stored memo and leaving removes it entirely: texts(null) also counts trashed
        // rows, so none is left anywhere.
        type(c, "");
        c.get().finish();
        c.pause().stop().destroy();
        assertEquals("[]", texts(null));
    }

    /** A trashed memo is not opened; a memo typed and then deleted stays in the trash. */
    @Test
    public void trashedMemoStaysInTrash() throws Exception {
        // The negated time stores this memo as trashed.
        long trashed = seed("trashed", -(System.currentTimeMillis() - HOUR));
        Intent open = new Intent(Intent.ACTION_EDIT, uri(trashed)).setPackage("com.ralnerix.memo");
        ActivityController<MemoEdit> c = Robolectric.buildActivity(MemoEdit.class, open).create();
        // The editor finishes in onCreate for a trashed memo, so only destroy follows.
        assertTrue(c.get().isFinishing());
        c.destroy();

        ActivityController<MemoMain> main = startMain(0);
        main.get().findViewById(R.id.btn_iphonememo_main_add).performClick();
        c = follow(main.get(), Intent.ACTION_INSERT);
        type(c, "typed, then deleted");
        // Deleting a typed, unsaved memo still puts it in the trash.
        openTrashPopup(c.get()).getChildAt(0).performClick();
        c.pause().stop().destroy();
        assertEquals("[trashed, typed, then deleted]", texts("datetime < 0"));
        assertEquals("[]", texts("datetime > 0"));
    }

    private ActivityController<MemoMain> startMain(int memos) throws Exception {
        ActivityController<MemoMain> main = Robolectric.buildActivity(MemoMain.class).setup();
        ListView list = main.get().findViewById(R.id.listview_iphonememo_main);
        // memos + 1 counts the search header row.
        waitFor(() -> list.getCount() == memos + 1 && ("Memo(" + memos + ")").equals(
                ((TextView) main.get().findViewById(R.id.list_textview)).getText().toString()));
        return main;
    }

    /** Taps list row {@code position} (memo position - 1, after the search header) and follows it. */
    private static ActivityController<MemoEdit> openRow(ActivityController<MemoMain> main, int position) {
        ListView list = main.get().findViewById(R.id.listview_iphonememo_main);
        // Each call consumes the intent the row started, so the next openRow or follow reads a
        // fresh one.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return follow(main.get(), Intent.ACTION_EDIT);
    }

    /** Builds the editor from the intent {@code from} started; like Android, no onStart after finish in onCreate. */
    private static ActivityController<MemoEdit> follow(Activity from, String action) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent must name the expected action and target this app's package explicitly.
        assertEquals(action, intent.getAction());
        assertEquals("com.ralnerix.memo", intent.getPackage());
        ActivityController<MemoEdit> c = Robolectric.buildActivity(MemoEdit.class, intent).create();
        // A live editor is brought up to resumed and visible so that its views take clicks.
        return c.get().isFinishing() ? c : c.start().postCreate(null).resume().visible();
    }

    /** Sets the text and lets the editor's 300 ms debounce pass. */
    private static void type(ActivityController<MemoEdit> edit, String text) {
        ((EditText) edit.get().findViewById(R.id.edit_content)).setText(text);
        // 400 ms leaves 100 ms beyond the 300 ms debounce.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** Previous/next ignore taps in the first 400 ms after opening. */
    private static void clickLater(Activity activity, int id) throws InterruptedException {
        // Sleeps in real time, 50 ms past the 400 ms window.
        Thread.sleep(450);
        activity.findViewById(id).performClick();
    }

    /** Taps the trash button and returns the bottom popup's items. */
    private static ViewGroup openTrashPopup(MemoEdit edit) {
        edit.findViewById(R.id.btn_iphonememo_edit_trash).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.bottom_popup_view_content_layout);
    }

    private static PopupWindow latestPopup() {
        // The most recent popup shown anywhere in the application, here the trash popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private long seed(String content, long datetime) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("datetime", datetime);
        // Returns the new row's id, taken from the inserted URI.
        return ContentUris.parseId(resolver.insert(MemoColumns.CONTENT_URI, values));
    }

    private static Uri uri(long id) {
        // Builds the data URI an editor intent carries, so it can be compared with which memo was
        // opened.
        return ContentUris.withAppendedId(MemoColumns.CONTENT_URI, id);
    }

    /** The texts of the memos matching {@code where}, newest first. */
    private String texts(String where) {
        List<String> texts = new ArrayList<>();
        // With a null where, live and trashed memos are both returned.
        try (Cursor c = resolver.query(MemoColumns.CONTENT_URI, null, where, null, null)) {
            while (c.moveToNext()) {
                texts.add(c.getString(c.getColumnIndexOrThrow("content")));
            }
        }
        return texts.toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep plus idling, about 5 s in all; the assertion then
        // fails if the condition still doesn't hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
