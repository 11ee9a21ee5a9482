/*
 * Robolectric tests that drive MemoMain's backup menu items and memo inserts and then inspect what
 * was written. The Docs provider, registered under the document-tree authority or the media
 * authority, records inserted rows and keeps file bytes in a map; the shadow content resolver
 * routes each opened URI's streams to that map. Backups are read back with Java deserialization
 * and compared with AB. Because the app does its work on BackgroundExecutor, results are awaited
 * by polling.
 */
package com.ralnerix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralnerix.memo.provider.MemoContract;
import com.ralnerix.memo.ui.MemoMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.AutoBackupDialog;
import unnamed.BackgroundExecutor;

/** Export, import, backup via email and auto-backup, from MemoMain's menu and memo changes. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The tree URI is returned as the picked folder, and created documents land under it, named by
     * their display name.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri("test.docs", "root");
    /**
     * The expected backup is a list of string maps in datetime order, a at 1000 and then b at
     * 2000.
     */
    private static final List<Map<String, String>> AB = List.of(
            Map.of("content", "a", "datetime", "1000"), Map.of("content", "b", "datetime", "2000"));

    /** Stand-in for the host's document tree ("test.docs") and MediaStore ("media"); files are kept in memory. */
    public static class Docs extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();

        /** Lets the resolver read and write uri as files[its last segment]. */
        Uri open(Uri uri) {
            // The last path segment is the file key, so a document named x.memo is stored under
            // x.memo and media row 1 under 1.
            String name = uri.getLastPathSegment();
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // Reading a key that was never written fails, because there are no bytes to wrap.
            resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(files.get(name)));
            resolver.registerOutputStreamSupplier(uri, () -> new ByteArrayOutputStream() {
                // Bytes reach the map only on close, so each closed write replaces the whole file
                // and an unclosed one leaves the old content.
                @Override public void close() { files.put(name, toByteArray()); }
            });
            return uri;
        }

        @Override public boolean onCreate() { return true; }

        /**
         * Every call is answered as document creation: the new URI is the parent tree plus the
         * display name, opened for streams.
         */
        @Override public Bundle call(String method, String arg, Bundle in) { // METHOD_CREATE_DOCUMENT
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, open(DocumentsContract.buildDocumentUriUsingTree(
                    in.getParcelable(DocumentsContract.EXTRA_URI), in.getString("_display_name"))));
            return out;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids start at 1, so the first insert gives id 1, whose file key is 1.
            return open(ContentUris.withAppendedId(uri, rows.size()));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_display_name"});
            // The first selection argument is matched against each row's relative path plus a
            // slash, and id and display name are returned for every match, so a lookup by folder
            // finds earlier rows.
            for (int i = 0; i < rows.size(); i++) { // MediaStore stores relative_path with a trailing '/'
                if ((rows.get(i).getAsString("relative_path") + "/").equals(args[0])) {
                    c.addRow(new Object[]{i + 1, rows.get(i).get("_display_name")});
                }
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void exportWritesEveryMemoToPickedFolder() throws Exception {
        Docs docs = Robolectric.setupContentProvider(Docs.class, "test.docs");
        // The memos are inserted newest first, yet the export must come out as a then b, in
        // datetime order.
        insert("b", 2000);
        insert("a", 1000);
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_export));
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The picked tree comes back as the activity result, which starts the export.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TREE));

        // The export finishes off the main thread, so the test waits for its toast.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exported"));
        assertEquals(1, docs.files.size());
        String name = docs.files.keySet().iterator().next();
        assertTrue(name.endsWith(".memo"));
        assertEquals(main.getString(R.string.toast_export_success, name), ShadowToast.getTextOfLatestToast());
        assertEquals(AB, read(docs.files.get(name)));
    }

    @Test
    public void exportOfEmptyListFails() throws Exception {
        Docs docs = Robolectric.setupContentProvider(Docs.class, "test.docs");
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_export));
        // With no memos the export must report failure and create no file.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(TREE));

        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not export"));
        assertTrue(docs.files.isEmpty());
    }

    @Test
    public void importAddsOnlyMissingMemos() throws Exception {
        Docs docs = Robolectric.setupContentProvider(Docs.class, "test.docs");
        insert("a", 1000);
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        ArrayList<Object> backup = new ArrayList<>();
        for (Map<String, String> memo : AB) backup.add(new HashMap<>(memo));
        // The third entry repeats a's text at 3000, so it counts as new and is added; only the
        // exact a at 1000 is skipped.
        backup.add(new HashMap<>(Map.of("content", "a", "datetime", "3000"))); // same text, other time: not a duplicate
        docs.files.put("in.memo", serialize(backup));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_import));
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(docs.open(DocumentsContract.buildDocumentUri("test.docs", "in.memo"))));

        await(() -> ShadowToast.showedToast(main.getString(R.string.toast_import_success, "in.memo")));
        List<String> memos = new ArrayList<>();
        try (Cursor c = main.getContentResolver().query(MemoContract.MemoColumns.CONTENT_URI, null, null, null, "datetime")) {
            while (c.moveToNext()) memos.add(c.getString(c.getColumnIndex("content")) + "@" + c.getString(c.getColumnIndex("datetime")));
        }
        // Sorted by datetime, the provider must hold the existing a, the new b and the second a,
        // with nothing twice.
        assertEquals(List.of("a@1000", "b@2000", "a@3000"), memos);
    }

    @Test
    public void importOfNonBackupAddsNothing() throws Exception {
        Docs docs = Robolectric.setupContentProvider(Docs.class, "test.docs");
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        docs.files.put("noise.memo", new byte[]{1, 2, 3, 4, 5});
        // Three files that are not backups: bytes that are no serialized stream, a serialized
        // string, and a list of maps whose content is a StringBuilder.
        docs.files.put("text.memo", serialize("content"));
        // the shape of a backup, holding a class a backup never holds
        docs.files.put("other.memo", serialize(new ArrayList<>(List.of(new HashMap<>(Map.of("content", new StringBuilder("x"), "datetime", "5"))))));

        for (String name : docs.files.keySet()) {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.item_import));
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(docs.open(DocumentsContract.buildDocumentUri("test.docs", name))));
            // Each file must give the failure toast that names it before the next file is tried.
            await(() -> ShadowToast.showedToast(main.getString(R.string.toast_import_fail, name)));
        }
        try (Cursor c = main.getContentResolver().query(MemoContract.MemoColumns.CONTENT_URI, null, null, null, null)) {
            // No rejected file may add even part of its content.
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void backupViaEmailSharesCacheFile() throws Exception {
        insert("a", 1000);
        insert("b", 2000);
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_backup_via_email));

        ShadowActivity shadow = shadowOf(main);
        // The share starts after background work, so the test waits for a started activity.
        await(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file-provider URI points at the backup in the cache directory, whose bytes must hold
        // both memos.
        assertEquals("content://com.ralnerix.memo.fileprovider/backups/Notes-Backup-2.3.9.memo", stream.toString());
        assertEquals(AB, read(Files.readAllBytes(new File(main.getCacheDir(), "Notes-Backup-2.3.9.memo").toPath())));
    }

    @Test
    public void changeWritesAutoBackupAndShowsDialogOnce() throws Exception {
        // Registering Docs under the media authority catches the MediaStore inserts made by the
        // auto-backup.
        Docs media = Robolectric.setupContentProvider(Docs.class, "media");
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        FragmentManager fragments = main.getSupportFragmentManager();
        String dialogTag = AutoBackupDialog.class.getName();

        insert("a", 1000);
        // The looper is advanced 600 ms after each insert before the auto-backup is checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(1, media.rows.size());
        assertEquals("Documents/Notes", media.rows.get(0).getAsString("relative_path"));
        assertTrue(media.rows.get(0).getAsString("_display_name").startsWith("Notes-Auto-Backup-2.3.9"));
        // The dialog appears after the first auto-backup, which holds only a.
        await(() -> fragments.findFragmentByTag(dialogTag) != null);
        assertEquals(AB.subList(0, 1), read(media.files.get("1")));
        ((DialogFragment) fragments.findFragmentByTag(dialogTag)).dismiss();

        insert("b", 2000);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The second change rewrites file 1 instead of adding a row, so it must come to hold a and
        // b.
        await(() -> AB.equals(read(media.files.get("1")))); // the same file is rewritten
        CountDownLatch backupDone = new CountDownLatch(1);
        // A task queued behind the backup on the single-thread executor runs only after it, so
        // once the latch opens the backup has finished.
        BackgroundExecutor.execute(backupDone::countDown);
        assertTrue(backupDone.await(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals(1, media.rows.size());
        // The dismissed dialog must not come back for the second backup.
        assertNull(fragments.findFragmentByTag(dialogTag));

        // After auto-backup is turned off, a third change must write no row.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_turn_off_auto_backup));
        media.rows.clear();
        insert("c", 3000);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(media.rows.isEmpty());
    }

    private static void insert(String content, long datetime) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("datetime", datetime);
        assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().insert(MemoContract.MemoColumns.CONTENT_URI, values));
    }

    private static byte[] serialize(Object backup) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // writeUnshared writes the object as a new instance, so the stream holds just this one
            // object.
            out.writeUnshared(backup);
        }
        return bytes.toByteArray();
    }

    /** The deserialized backup, or null while there is none. */
    private static Object read(byte[] bytes) {
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return input.readObject();
        } catch (Exception e) {
            // Any failure, including null bytes for a file not yet written, gives null, which lets
            // await keep polling.
            return null;
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms sleep, about five seconds, idling the main looper each round
        // so posted results are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // When time runs out, this final check fails the test.
        assertTrue(done.getAsBoolean());
    }
}
