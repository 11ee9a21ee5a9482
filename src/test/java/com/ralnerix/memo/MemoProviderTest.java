package com.ralnerix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ralnerix.memo.provider.MemoContract.MemoColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The memo provider as another app sees it, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class MemoProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(String content, Long datetime) {
        ContentValues v = new ContentValues();
        if (content != null) v.put("content", content);
        if (datetime != null) v.put("datetime", datetime);
        return cr.insert(MemoColumns.CONTENT_URI, v);
    }

    /** content and datetime of every row the uri addresses, in the provider's order. */
    private String rows(Uri uri) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = cr.query(uri, new String[] {"content", "datetime"}, null, null, null)) {
            while (c.moveToNext()) sb.append(c.getString(0)).append('@').append(c.getLong(1)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void queryUpdateDeleteAndTypes() {
        Uri old = insert("old", 1000L);
        insert("new", 3000L);
        insert("mid", 2000L);
        assertEquals("new@3000;mid@2000;old@1000;", rows(MemoColumns.CONTENT_URI));
        assertEquals("old@1000;", rows(old));

        ContentValues v = new ContentValues();
        v.put("content", "old, edited");
        v.put("datetime", 4000L);
        assertEquals(1, cr.update(old, v, null, null));
        assertEquals("old, edited@4000;new@3000;mid@2000;", rows(MemoColumns.CONTENT_URI));

        assertEquals(1, cr.delete(old, null, null));
        assertEquals("", rows(old));
        assertEquals(1, cr.delete(MemoColumns.CONTENT_URI, "datetime < ?", new String[] {"2500"}));
        assertEquals("new@3000;", rows(MemoColumns.CONTENT_URI));

        assertEquals("vnd.android.cursor.dir/vnd.google.memo", cr.getType(MemoColumns.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.google.memo", cr.getType(old));
    }

    @Test
    public void missingValuesGetDefaults() {
        long before = System.currentTimeMillis();
        Uri bare = insert(null, null);
        Uri textOnly = insert("text", null);
        Uri timeOnly = insert(null, 5L);
        assertEquals("@5;", rows(timeOnly));
        try (Cursor c = cr.query(MemoColumns.CONTENT_URI, null, "_id IN (?, ?)", new String[] {
                bare.getLastPathSegment(), textOnly.getLastPathSegment()}, "_id")) {
            assertEquals(2, c.getCount());
            for (String expected : new String[] {"", "text"}) {
                c.moveToNext();
                assertEquals(expected, c.getString(c.getColumnIndexOrThrow("content")));
                long datetime = c.getLong(c.getColumnIndexOrThrow("datetime"));
                assertTrue(datetime >= before && datetime <= System.currentTimeMillis());
            }
        }

        // An update without datetime stamps the row with now; one without content keeps it.
        ContentValues v = new ContentValues();
        v.put("content", "edited");
        cr.update(timeOnly, v, null, null);
        try (Cursor c = cr.query(timeOnly, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("edited", c.getString(c.getColumnIndexOrThrow("content")));
            assertTrue(c.getLong(c.getColumnIndexOrThrow("datetime")) >= before);
        }
        v = new ContentValues();
        v.put("datetime", 7L);
        cr.update(timeOnly, v, null, null);
        assertEquals("edited@7;", rows(timeOnly));
    }

    @Test
    public void unknownUrisAndItemInsertAreRefused() {
        Uri item = insert("x", 1L);
        Uri unknown = Uri.parse("content://com.ralnerix.provider.memo/notes");
        assertThrows(IllegalArgumentException.class, () -> cr.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.getType(unknown));
        assertThrows(IllegalArgumentException.class, () -> cr.update(unknown, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(item, new ContentValues()));
        assertEquals("x@1;", rows(MemoColumns.CONTENT_URI));
    }
}
