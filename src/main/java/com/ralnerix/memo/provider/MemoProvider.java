/*
 * Content provider over one SQLite table, memos, in data.db, under the contract's authority. A
 * static UriMatcher maps ".../memo" to the whole table and ".../memo/<number>" to one row, and
 * each operation switches on that code, rejecting unmatched URIs with IllegalArgumentException.
 * DatabaseHelper creates the table the first time the database is opened. query, insert, delete
 * and update fill in defaults, run the SQL and notify the ContentResolver, so cursors registered
 * on a URI reload. insert accepts only the table URI.
 */
package com.ralnerix.memo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class MemoProvider extends ContentProvider {
  private static final boolean DEBUG = false;
  private static final String TAG = MemoContract.class.getSimpleName();
  private static final String DATABASE_NAME = "data.db";
  private static final String TABLE_NAME = "memos";
  private static final int DATABASE_VERSION = 2;
  private static final UriMatcher uriMatcher;
  /**
   * Maps each public column name to itself for SQLiteQueryBuilder projections.
   */
  private static final HashMap<String, String> projectionMap;
  private static final int CODE_MEMOS = 1;
  private static final int CODE_MEMO_ID = 2;
  private DatabaseHelper dbHelper;

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(MemoContract.AUTHORITY, "memo", CODE_MEMOS);
    // "#" matches only numeric segments, so the id read at path segment 1 below is digits; for
    // example .../memo/7 has segments ["memo", "7"].
    uriMatcher.addURI(MemoContract.AUTHORITY, "memo/#", CODE_MEMO_ID);
    projectionMap = new HashMap<>();
    projectionMap.put(MemoContract.MemoColumns._ID, MemoContract.MemoColumns._ID);
    projectionMap.put(MemoContract.MemoColumns.COLUMN_CONTENT, MemoContract.MemoColumns.COLUMN_CONTENT);
    projectionMap.put(MemoContract.MemoColumns.COLUMN_DATETIME, MemoContract.MemoColumns.COLUMN_DATETIME);
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // _id INTEGER PRIMARY KEY aliases the rowid, so the id returned by db.insert is the memo's
      // _id.
      db.execSQL("CREATE TABLE memos (" +
              "_id INTEGER PRIMARY KEY," +
              "content TEXT," +
              "datetime INTEGER" +
              ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  @Override
  public boolean onCreate() {
    // Creating the helper does not open the database; that happens on the first get*Database call.
    dbHelper = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    switch (uriMatcher.match(uri)) {
      case CODE_MEMOS:
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(projectionMap);
        break;
      case CODE_MEMO_ID:
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(projectionMap);
        // The builder ANDs this clause with any selection the caller passes.
        qb.appendWhere(MemoContract.MemoColumns._ID + " = " + uri.getPathSegments().get(1));
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    // A null or empty sort order falls back to datetime DESC.
    String finalSortOrder = TextUtils.isEmpty(sortOrder) ? MemoContract.MemoColumns.DEFAULT_SORT_ORDER : sortOrder;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, finalSortOrder);
    Context context = getContext();
    if (context != null) {
      // Registers the cursor so it reloads on notifyChange for this URI.
      c.setNotificationUri(context.getContentResolver(), uri);
    }
    return c;
  }

  @Override
  public String getType(@NonNull Uri uri) {
    switch (uriMatcher.match(uri)) {
      case CODE_MEMOS:
        return MemoContract.MemoColumns.CONTENT_TYPE_DIR;
      case CODE_MEMO_ID:
        return MemoContract.MemoColumns.CONTENT_TYPE_ITEM;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues initialValues) {
    if (uriMatcher.match(uri) != CODE_MEMOS) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    // Copies the caller's values so defaults are added without changing them.
    ContentValues finalValues = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
    Long now = System.currentTimeMillis();
    if (!finalValues.containsKey(MemoContract.MemoColumns.COLUMN_CONTENT)) {
      // Missing content is stored as an empty string.
      finalValues.put(MemoContract.MemoColumns.COLUMN_CONTENT, "");
    }
    if (!finalValues.containsKey(MemoContract.MemoColumns.COLUMN_DATETIME)) {
      finalValues.put(MemoContract.MemoColumns.COLUMN_DATETIME, now);
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // db.insert returns -1 on failure, so only a positive id counts as success; the change is then
    // announced on the new row's URI.
    long rowId = db.insert(TABLE_NAME, MemoContract.MemoColumns.COLUMN_CONTENT, finalValues);
    if (rowId > 0) {
      Uri insertedUri = ContentUris.withAppendedId(MemoContract.MemoColumns.CONTENT_URI, rowId);
      Context context = getContext();
      if (context != null) {
        context.getContentResolver().notifyChange(insertedUri, null);
      }
      return insertedUri;
    }
    throw new SQLException("Failed to insert row into " + uri);
  }

  @Override
  public int delete(@NonNull Uri uri, String where, String[] whereArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int rowsDeleted;
    switch (uriMatcher.match(uri)) {
      case CODE_MEMOS:
        // A null where deletes every row in the table.
        rowsDeleted = db.delete(TABLE_NAME, where, whereArgs);
        break;
      case CODE_MEMO_ID:
        String memoId = uri.getPathSegments().get(1);
        // Example: .../memo/7 with where "content = ''" gives "_id=7 AND (content = '')";
        // whereArgs bind only placeholders in the caller's part.
        rowsDeleted = db.delete(TABLE_NAME, MemoContract.MemoColumns._ID + "=" + memoId
                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    Context context = getContext();
    if (context != null) {
      // Notifies even when no rows were deleted.
      context.getContentResolver().notifyChange(uri, null);
    }
    return rowsDeleted;
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String where, String[] whereArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int rowsUpdated;
    // Copies the caller's values so the datetime default is not added to them.
    ContentValues finalValues = values != null ? new ContentValues(values) : new ContentValues();
    Long now = System.currentTimeMillis();
    // An update that omits content keeps it, and an omitted datetime is reset to now.
    if (!finalValues.containsKey(MemoContract.MemoColumns.COLUMN_DATETIME)) {
      finalValues.put(MemoContract.MemoColumns.COLUMN_DATETIME, now);
    }
    switch (uriMatcher.match(uri)) {
      case CODE_MEMOS:
        // A null where updates every row, and without a supplied datetime they all receive the
        // same now value.
        rowsUpdated = db.update(TABLE_NAME, finalValues, where, whereArgs);
        break;
      case CODE_MEMO_ID:
        String memoId = uri.getPathSegments().get(1);
        rowsUpdated = db.update(TABLE_NAME, finalValues, MemoContract.MemoColumns._ID + "=" + memoId
                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    Context context = getContext();
    if (context != null) {
      // Notifies the requested URI, not the individual rows changed.
      context.getContentResolver().notifyChange(uri, null);
    }
    return rowsUpdated;
  }
}
