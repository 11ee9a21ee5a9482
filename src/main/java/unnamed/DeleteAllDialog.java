/*
 * Builds a confirmation dialog; the positive button deletes, through the content resolver, every
 * memo row whose datetime is zero or less, while cancel only dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralnerix.memo.R;
import com.ralnerix.memo.provider.MemoContract;

public class DeleteAllDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fetched while the fragment is attached, so the later click handler and background task
        // use it without calling requireContext again.
        ContentResolver contentResolver = requireContext().getContentResolver();
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.dialog_content_delete_all)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.btn_delete_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The delete runs off the main thread, and the dialog closes without
                        // waiting for it.
                        BackgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // No selection arguments are passed; the condition text is fixed.
                                contentResolver.delete(
                                        MemoContract.MemoColumns.CONTENT_URI,
                                        "datetime <= 0",
                                        null);
                            }
                        });
                    }
                })
                .create();
    }

}
