package com.ralnerix.memo.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnerix.memo.R;

import unnamed.LockPatternStore;

/**
 * Base of the app's screens: the start-up check and the storage permission helpers.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    private static final boolean DEBUG = false;

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The start-up check: with a lock pattern set, asks for it before the app can be used.
     */
    protected void onFirstLaunch() {
        // Only the presence of a stored pattern is checked here. The drawing itself is compared in
        // ChooseLockPatternActivity, started with EXTRA_CONFIRM set.
        if (new LockPatternStore(this).hasLockPattern()) {
            Intent intent = new Intent(this, ChooseLockPatternActivity.class);
            intent.putExtra(ChooseLockPatternActivity.EXTRA_CONFIRM, true);
            startActivity(intent);
        }
    }

    /**
     * From Android 10 backups go through the document picker and MediaStore, which need no
     * permission; below, the external storage must be writable.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        // Only the write permission decides, though requestStoragePermissions asks for read and
        // write together.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermissions(int requestCode) {
        ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, requestCode);
    }

    /**
     * An empty grantResults array counts as denied. Android passes one when the request is
     * interrupted before the user answers.
     */
    public boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void showPermissionDeniedToast(boolean longDuration) {
        Toast.makeText(this, R.string.toast_permission_denied,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
