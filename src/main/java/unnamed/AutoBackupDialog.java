/*
 * Builds a one-button notice about automatic backups and picks its message by the running Android
 * version: one text from Android 10 (API 29) on, a legacy text below, the same split BaseActivity
 * uses for storage permission.
 */
package unnamed;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralnerix.memo.R;

/**
 * Tells where the auto-backups go: Documents/Notes from Android 10, the storage's root below.
 */
public class AutoBackupDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? R.string.dialog_content_auto_backup
                : R.string.dialog_content_auto_backup_legacy;
        // The OK button has no listener, so pressing it just dismisses the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_title_auto_backup)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
