/*
 * Shows one trashed memo and acts on it through the memo provider. onCreateDialog takes the URI
 * from its arguments, reads the memo's content and datetime once, and builds an alert whose
 * restore button writes them back and whose delete button removes the row. Both buttons go through
 * the trash screen held in a static weak reference, which attach sets and detach clears. A click
 * does nothing while no screen is held.
 */
package unnamed;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralnerix.memo.R;
import com.ralnerix.memo.provider.MemoContract.MemoColumns;
import com.ralnerix.memo.ui.MemoTrash;

import java.lang.ref.WeakReference;

/**
 * Opened by a tap on a trashed memo: shows its text and restores it, deletes it for good, or
 * cancels. Its arguments hold the memo's URI under the key {@code MemoColumns.CONTENT_URI}.
 */
public class TrashMemoDialog extends DialogFragment {
    private static final String TAG = "TrashMemoDialog";
    private static final boolean DEBUG = false;

    /** The trash screen, for the dialog's actions. */
    private static WeakReference<MemoTrash> trashRef = new WeakReference<>(null);

    public static void attach(MemoTrash trash) {
        // A new reference replaces the old one, so the screen attached last is the one used.
        trashRef = new WeakReference<>(trash);
    }

    public static void detach() {
        trashRef.clear();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The argument key is the content URI's string form; requireArguments throws when the
        // dialog was given no arguments at all.
        final Uri memoUri = Uri.parse(requireArguments().getString(MemoColumns.CONTENT_URI.toString()));
        String content = "";
        long datetime = 0;
        Cursor cursor = requireContext().getContentResolver().query(memoUri, null, null, null, null);
        if (cursor != null) {
            // When no row matches, the message is empty and datetime stays 0, so a restore would
            // write empty content stamped with the current time.
            if (cursor.moveToFirst()) {
                content = cursor.getString(cursor.getColumnIndexOrThrow(MemoColumns.COLUMN_CONTENT));
                datetime = cursor.getLong(cursor.getColumnIndexOrThrow(MemoColumns.COLUMN_DATETIME));
            }
            cursor.close();
        }
        final String memoContent = content;
        final long memoTime = datetime;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_title_trash_memo)
                .setMessage(content)
                .setPositiveButton(R.string.btn_restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MemoTrash trash = trashRef.get();
                        if (trash != null) {
                            ContentValues values = new ContentValues();
                            values.put(MemoColumns.COLUMN_CONTENT, memoContent);
                            // A negative datetime is turned back into its positive value, so a
                            // memo stored at -5000 returns at 5000; a zero or positive time is
                            // replaced by the current time.
                            values.put(MemoColumns.COLUMN_DATETIME, memoTime < 0 ? -memoTime : System.currentTimeMillis());
                            trash.getContentResolver().update(memoUri, values, null, null);
                        }
                    }
                })
                .setNeutralButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MemoTrash trash = trashRef.get();
                        if (trash != null) {
                            // Deletion asks for no further confirmation and uses the same URI that
                            // was read.
                            trash.getContentResolver().delete(memoUri, null, null);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }
}
