/*
 * Constants shared by the memo provider and its clients: authority, column names, MIME types,
 * content URI and default sort order. MemoColumns gets _ID from BaseColumns, and neither class can
 * be instantiated.
 */
package com.ralnerix.memo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class MemoContract {
  public static final String AUTHORITY = "com.ralnerix.provider.memo";

  private MemoContract() {
  }

  public static final class MemoColumns implements BaseColumns {
    public static final String COLUMN_CONTENT = "content";

    public static final String COLUMN_DATETIME = "datetime";

    public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.google.memo";

    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.google.memo";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "memo");

    /**
     * Newest memos first.
     */
    public static final String DEFAULT_SORT_ORDER = COLUMN_DATETIME + " DESC";

    private MemoColumns() {
    }
  }
}
