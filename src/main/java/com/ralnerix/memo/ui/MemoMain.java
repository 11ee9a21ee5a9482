/*
 * Shows the memo list, lets the user search it, and opens memos for editing, showing an
 * interstitial ad on every third open. It also exports, imports, auto-backs-up and emails the
 * whole memo table. MemoQueryHandler runs every provider query off the main thread and branches on
 * the query token. List results replace the adapter cursor. Export, auto-backup and email results
 * are turned into an ArrayList of content/datetime maps on BackgroundExecutor and written with
 * Java serialization. A ContentObserver on the memo URI and the adapter's change listener each
 * debounce changes by 500 ms, into an auto-backup and a list reload. ImportTask reads a backup
 * back and inserts only rows not already present, and the shared importing flag pauses both
 * debounces until it finishes.
 */
package com.ralnerix.memo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.lamerman.FileDialog;
import com.ralnerix.memo.AppOpenManager;
import com.ralnerix.memo.R;
import com.ralnerix.memo.provider.MemoContract;
import com.ralnerix.memo.ui.widget.MemoGenericView;
import com.ralnerix.memo.ui.widget.MemoListView;
import com.ralnerix.memo.ui.widget.Search;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.AutoBackupDialog;
import unnamed.BackgroundExecutor;
import unnamed.DoubleClickCallback;
import unnamed.DoubleClickListener;
import unnamed.LockPatternStore;

/**
 * Serves as the click listener for its buttons, told apart by Integer view tags. It also handles
 * item click and long-click for the list, and receives MemoListView's swipe state changes, which
 * swap the add and cancel buttons.
 */
public class MemoMain extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, MemoListView.OnBtnStateChangeListener{

    private static final String TAG = "MemoMain";

    private static final boolean DEBUG = false;
    
    private TextView listTitle;
    protected LayoutInflater inflater;
    private MemoQueryHandler queryHandler;
    private MemoListAdapter adapter;

    private MemoListView listView;
    private ViewGroup headerView;
    private Button addButton;
    private Button cancelButton;
    private Button cancelSearchButton;
    private Search searchView;
    private View toggleView;
    private View listTools;
    private ViewGroup listLayout;
    /**
     * True from the start of showSearchBar until hideSearchBar runs; back press, configuration
     * changes and the search tag clicks check it to decide whether to collapse the search header.
     */
    private boolean searchVisible = false;
    /**
     * Trimmed search text; when empty, queryMemos lists every dated memo, otherwise it filters by
     * a substring LIKE match.
     */
    private String searchQuery = "";
    /**
     * List position of the last clicked row, counting the search header as position 0; it stays -1
     * until a click, which openSelectedMemo rejects.
     */
    private int selectedPosition = -1;

    /**
     * Null when ad setup threw in onCreate, so the lifecycle methods and both search animations
     * check it before use.
     */
    private AdView adView;
    /**
     * Holds a ready interstitial. It is null while loading, after a failed load, and after the ad
     * has been shown and closed.
     */
    private InterstitialAd interstitialAd;
    /**
     * Counts memo opens for this activity instance; openMemoWithAd offers the ad when the value
     * before increment is a multiple of three.
     */
    private int interstitialCounter;

    private SharedPreferences sharedPrefs;
    private MemoContentObserver contentObserver;
    /**
     * Two separate main-thread handlers let the backup debounce and the reload debounce each clear
     * only their own pending runnable with removeCallbacksAndMessages(null).
     */
    private final Handler observerHandler = new Handler(Looper.getMainLooper());
    private final Handler reloadHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onDestroy; the delayed reload and backup runnables check it so they neither query nor
     * write after the activity is gone.
     */
    private boolean destroyed = false;

    // 仅在首次创建时执行启动检查
    private static boolean sFirstRun = true;

    // 是否正在导入
    private boolean importing = false;
    
    /**
     * Used as the backup file suffix and the FileDialog filter, and cut off when autoBackup
     * matches existing entries by name.
     */
    private static final String MEMO_EXTENSION = ".memo";
    
    /**
     * Stored as view tags and switched on in onClick; they only need to be distinct.
     */
    private static final int TAG_ADD_MEMO = 0;
    private static final int TAG_CANCEL_EDIT = 1;
    private static final int TAG_CANCEL_SEARCH = 2;
    private static final int TAG_HIDE_SEARCH = 3;
    
    /**
     * Tokens passed to startQuery and switched on in onQueryComplete. For the five backup tokens
     * the cookie carries the target path or content URI as a string.
     */
    private static final int QUERY_LIST = 1000;
    private static final int QUERY_EXPORT_FILE = 1001;
    private static final int QUERY_EXPORT_TREE = 1002;
    private static final int QUERY_AUTO_BACKUP_FILE = 1003;
    private static final int QUERY_AUTO_BACKUP_URI = 1004;
    private static final int QUERY_EMAIL_BACKUP = 1005;

    /**
     * The three permission codes make onRequestPermissionsResult rerun, once granted, the same
     * menu action that asked for the permission.
     */
    private static final int REQUEST_PICK_EXPORT_DIR = 11;
    private static final int REQUEST_PICK_IMPORT_FILE = 12;
    private static final int REQUEST_AUTO_BACKUP_PERMISSION = 13;
    private static final int REQUEST_IMPORT_PERMISSION = 14;
    private static final int REQUEST_EXPORT_PERMISSION = 15;

    private static final String MIME_OCTET_STREAM = "application/octet-stream";

    /**
     * Both are read with a default of true. Auto backup therefore counts as on until switched off,
     * and the one-time dialog stays pending until the tips flag is cleared.
     */
    private static final String PREF_AUTO_BACKUP = "auto-backup";
    private static final String PREF_AUTO_BACKUP_TIPS = "auto-backup-tips";

    /**
     * Debounce window: several changes less than 500 ms apart lead to a single reload or backup,
     * run 500 ms after the last one.
     */
    private static final long REFRESH_DELAY_MS = 500;

    /**
     * Shared by the title and the toolbar strip; only a double click acts, smooth-scrolling to
     * position 0, which is the search header.
     */
    private final DoubleClickListener scrollToTopHelper = new DoubleClickListener(new DoubleClickCallback() {

        @Override
        public void onSingleClick(View v) {

        }

        @Override
        public void onDoubleClick(View v) {
            listView.smoothScrollToPosition(0);
        }
    });

    /**
     * The adapter calls this when its data changes. The reload is debounced through reloadHandler
     * and skipped during an import; ImportTask calls it once itself when the import ends.
     */
    private final MemoListAdapter.ContentChangeListener adapterChangeListener = new MemoListAdapter.ContentChangeListener() {

        @Override
        public void onDataChanged(MemoListAdapter adapter) {
            // 导入时不刷新列表
            if (!importing) {
                // Dropping any pending reload first turns a quick series of changes into one
                // queryMemos call.
                reloadHandler.removeCallbacksAndMessages(null);
                reloadHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!destroyed) {
                            queryMemos();
                        }
                    }
                }, REFRESH_DELAY_MS);
            }
        }
    };

    /* 获取安装包的最后修改时间 */
    private long getPackageLastModified(PackageManager packageManager, String packageName) {
        // Returns the modification time of the installed package file in milliseconds, or 0 when
        // the package is not found or the file is missing; autoBackup then leaves the time suffix
        // out of the name.
        long lastModified = 0;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            File file = new File(applicationInfo.sourceDir);
            if (file.exists()) {
                lastModified = file.lastModified();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 找不到包时返回 0
        }
        return lastModified;
    }

    /* 备份到可分享的位置 */
    private void backupToCacheDir() {
        // The emailed backup always uses the same name in the app cache directory, so each request
        // overwrites the previous one before it is shared through FileProvider.
        File cacheDir = getCacheDir();
        if (cacheDir.exists() && cacheDir.isDirectory() && cacheDir.canWrite()) {
            String filePath = cacheDir.getPath() + File.separator + "Notes-Backup-2.3.9" + MEMO_EXTENSION;
            // The query has no selection, so rows that the list leaves out with datetime > 0 are
            // backed up too; rows are sorted oldest first, and the file path travels as the
            // cookie.
            queryHandler.startQuery(QUERY_EMAIL_BACKUP, filePath, MemoContract.MemoColumns.CONTENT_URI, null, null, null, "datetime ASC");
        }
    }

    /* 隐藏搜索栏 */
    private void hideSearchBar() {
        searchVisible = false;
        // Slides the list back down by the toolbar height, undoing showSearchBar. fillAfter holds
        // the end position until onAnimationEnd sets the real top margin to 0 and clears the
        // animation, so the layout does not snap back and then move again.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, listTools.getHeight());
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listLayout.getLayoutParams();
                params.topMargin = 0;
                listLayout.clearAnimation();
                // Hides the overlay that covers the list during search, and shows the banner
                // container again.
                View overlay = listLayout.findViewById(R.id.smslist_textview);
                overlay.setVisibility(View.GONE);
                listLayout.requestLayout();
                listLayout.invalidate();
                if (adView != null) {
                    View adParent = (View) adView.getParent();
                    if (adParent != null) {
                        adParent.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        animation.setDuration(300);
        animation.setFillAfter(true);
        listLayout.startAnimation(animation);
        cancelSearchButton.setVisibility(View.INVISIBLE);
        // Search state is cleared at once, not at animation end, so the full list query runs while
        // the bar is still sliding.
        searchView.resetSearch();
        searchQuery = "";
        queryMemos();
        hideKeyboard();
    }

    /* 递归删除文件或目录 */
    private void deleteRecursively(File file) {
        // Deletes children before their directory, because File.delete only removes empty
        // directories; errors are printed rather than thrown, so callers keep going.
        try {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /* 读取备份文件 */
    private static List<HashMap<String, Object>> readBackupFile(String filePath) {
        // Reads the single object that writeBackupFile wrote, through the restricted stream. Any
        // exception or Error, including a class the stream rejects or a top-level object that is
        // not a List, gives null, which ImportTask reports as failure.
        ObjectInputStream input = null;
        try (FileInputStream fis = new FileInputStream(filePath)) {
            input = openBackupStream(fis);
            List<HashMap<String, Object>> result = (List<HashMap<String, Object>>) input.readUnshared();
            input.close();
            return result;
        } catch (Exception | Error e) {
            // 读取失败时返回 null
        }
        return null;
    }

    /* 自动备份 */
    private void autoBackup() {
        // The name carries the package file's modification time as -yyyyMMddHHmmss. Each install
        // or update of the app therefore gets its own auto-backup file, while later backups for
        // the same install overwrite it; with a time of 0 the name has no suffix.
        String backupName;
        PackageManager packageManager = getPackageManager();
        long packageLastModified = getPackageLastModified(packageManager, getPackageName());
        String installTimeSuffix = "";
        if (packageLastModified != 0) {
            installTimeSuffix = "-" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(packageLastModified);
        }
        backupName = "Notes-Auto-Backup-2.3.9" + installTimeSuffix + MEMO_EXTENSION;
        // From Android 10 (Q) on, the file goes through MediaStore under Documents/Notes. Earlier
        // versions write a plain file at the root of external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Cursor cursor = null;
            Uri fileUri = null;
            try {
                ContentResolver contentResolver = getContentResolver();
                Uri collection = MediaStore.Files.getContentUri("external");
                String[] selectionArgs = new String[]{
                        Environment.DIRECTORY_DOCUMENTS + File.separator + "Notes" + File.separator
                };
                // MediaStore stores relative_path with a trailing separator, so the argument ends
                // in one; the result lists what already sits in Documents/Notes.
                cursor = contentResolver.query(collection, null, "relative_path=?", selectionArgs, null);
                if (cursor != null && cursor.getCount() != 0) {
                    // 不重复创建文件
                    while (cursor.moveToNext()) {
                        int displayNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        String displayName = "";
                        if (displayNameIndex >= 0) {
                            displayName = cursor.getString(displayNameIndex);
                        }
                        if (TextUtils.isEmpty(displayName)) {
                            continue;
                        }
                        // Compares prefixes, using the name without .memo. Both "X.memo" and "X
                        // (1).memo" therefore match base name X, and the first match is reused
                        // instead of creating another entry.
                        if (displayName.startsWith(backupName.substring(0, backupName.lastIndexOf(".")))) {
                            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                            if (idIndex >= 0) {
                                fileUri = ContentUris.withAppendedId(collection, cursor.getLong(idIndex));
                                break;
                            }
                        }
                    }
                    // 创建文件到指定路径
                    if (fileUri == null) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, backupName);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, MIME_OCTET_STREAM);
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + "Notes");
                        fileUri = contentResolver.insert(collection, contentValues);
                    }
                } else {
                    // 创建文件到指定路径
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, backupName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, MIME_OCTET_STREAM);
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + "Notes");
                    fileUri = contentResolver.insert(collection, contentValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // When both lookup and insert fail, no backup is attempted; otherwise the content URI
            // string becomes the cookie for QUERY_AUTO_BACKUP_URI.
            if (fileUri != null) {
                queryHandler.startQuery(QUERY_AUTO_BACKUP_URI, fileUri.toString(), MemoContract.MemoColumns.CONTENT_URI, null, null, null, "datetime ASC");
            }

        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // Before Q, the backup needs mounted, writable external storage; otherwise the method
            // returns without any message.
            String directory = Environment.getExternalStorageDirectory().getPath();
            File dir = new File(directory);
            if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
                String filePath = directory + File.separator + backupName;
                queryHandler.startQuery(QUERY_AUTO_BACKUP_FILE, filePath, MemoContract.MemoColumns.CONTENT_URI, null, null, null, "datetime ASC");
            }
        }
    }

    /* 读取备份文件 */
    private static List<HashMap<String, Object>> readBackupUri(Context context, Uri backupUri) {
        // Works like readBackupFile but opens the document through the ContentResolver; a null
        // context or any failure returns null.
        ObjectInputStream input = null;
        try {
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                try (InputStream in = resolver.openInputStream(backupUri)) {
                    input = openBackupStream(in);
                    List<HashMap<String, Object>> result = (List<HashMap<String, Object>>) input.readUnshared();
                    input.close();
                    return result;
                }
            }
        } catch (Exception | Error e) {
            // 读取失败时返回 null
        }
        return null;
    }

    /* 打开备份数据的对象输入流，仅接受备份中使用的类型 */
    private static ObjectInputStream openBackupStream(InputStream in) throws IOException {
        // Only ArrayList, HashMap and String can be resolved, which is exactly the shape the
        // writers produce: a list of maps with String keys and String or null values. Any other
        // class, and any proxy, throws InvalidClassException before an instance is created.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (name.equals(ArrayList.class.getName())
                        || name.equals(HashMap.class.getName())
                        || name.equals(String.class.getName())) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(name);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy");
            }
        };
    }

    /* 导出备份文件 */
    private void exportToDirectory(String directory) {
        // Export for versions before Q: the file takes its name from the current time in the
        // pattern yyyy-MM-dd HH.mm.ss, using dots because colons are not allowed in many file
        // systems, and is placed in the chosen directory.
        File dir = new File(directory);
        String backupTime = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.CHINA).format(new Date());
        String filePath = directory + File.separator + backupTime + MEMO_EXTENSION;
        String toast;
        if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
            // This toast only announces that the export will follow; the success or failure toast
            // comes from onQueryComplete after the write.
            toast = String.format(getString(R.string.toast_export_later), filePath);
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            queryHandler.startQuery(QUERY_EXPORT_FILE, filePath, MemoContract.MemoColumns.CONTENT_URI, null, null, null, "datetime ASC");
        }else {
            toast = String.format(getString(R.string.toast_export_fail),filePath);
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /* 导出备份文件 */
    private void exportToTree(Uri treeUri) {
        // Creates the time-named file in the user's chosen document tree and passes its URI as the
        // cookie; any failure here, such as createFile returning null, is printed and no export
        // query starts.
        Uri fileUri = null;
        try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
            String backupTime = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.CHINA).format(new Date());
            fileUri = documentFile.createFile(MIME_OCTET_STREAM, backupTime + MEMO_EXTENSION).getUri();
            String toast = String.format(getString(R.string.toast_export_later), getFileName(fileUri));
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            queryHandler.startQuery(QUERY_EXPORT_TREE, fileUri.toString(), MemoContract.MemoColumns.CONTENT_URI, null, null, null, "datetime ASC");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /* 打开选中的便签 */
    private void openSelectedMemo() {
        // Reads the field rather than taking a parameter, because it also runs from ad callbacks,
        // some time after the click that set selectedPosition.
        int position = selectedPosition;
        // Both bounds follow the header offset: position 0 is the header, and position == count
        // is the last memo.
        if (position > 0 && position <= adapter.getCursor().getCount()) {
            // Brings back the add button in case a swiped row had switched it to the cancel
            // button.
            addButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            // 列表第一行为头部，需减一
            adapter.getCursor().moveToPosition(selectedPosition - 1);
            int idIndex = adapter.getCursor().getColumnIndex("_id");
            if (idIndex >= 0) {
                int memoId = adapter.getCursor().getInt(idIndex);
                Uri uri = ContentUris.withAppendedId(MemoContract.MemoColumns.CONTENT_URI, memoId);
                // ACTION_EDIT on the memo's content URI; setPackage limits resolution to
                // components of this package.
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                intent.setPackage("com.ralnerix.memo");
                startActivity(intent);
                overridePendingTransition(R.anim.activity_switch_toleft_in, R.anim.activity_switch_toleft_out);
            }
        }
    }

    /* dp 转换为像素 */
    private int dpToPixels(int dp) {
        // Converts with the physical horizontal dpi rather than the density bucket, so 10 dp on a
        // 320 xdpi screen gives round(10 × 2) = 20 pixels.
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / 160.0f));
    }

    /* 选择导出目录 */
    private void pickExportDirectory() {
        // From Q on, the system tree picker returns a tree URI, which goes to exportToTree.
        // Earlier versions use FileDialog in directory mode, which returns RESULT_PATH for
        // exportToDirectory.
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else {
            intent = new Intent(getBaseContext(), FileDialog.class);
            intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
            intent.putExtra("CAN_SELECT_DIR", true);
            intent.putExtra("FORMAT_FILTER", new String[]{MEMO_EXTENSION});
            intent.putExtra("SELECTION_MODE", 1);
        }
        startActivityForResult(intent, REQUEST_PICK_EXPORT_DIR);
    }

    /* 获取 Uri 路径中的文件名 */
    private static String getFileName(Uri uri) {
        // Keeps the text after the last separator of the decoded URI path, so a path of
        // /a/b/x.memo gives x.memo; a URI without a path gives "unknown".
        String path = uri.getPath();
        return path == null ? "unknown" : path.substring(path.lastIndexOf(File.separator) + 1);
    }

    /* 打开回收站 */
    private void openTrash() {
        startActivity(new Intent(this, MemoTrash.class));
        overridePendingTransition(R.anim.activity_switch_toleft_in, R.anim.activity_switch_toleft_out);
    }

    /* 加载插屏广告 */
    private void loadInterstitialAd() {
        // Loads only when no ad is held, so calling again while an ad is ready does nothing.
        if (interstitialAd == null) {
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    super.onAdLoaded(ad);
                    // Stores the loaded ad and attaches callbacks. Both the dismissal and the
                    // failure-to-show callback clear the ad, report to AppOpenManager that no
                    // full-screen ad is showing, open the memo the click chose, and start loading
                    // the next ad.
                    interstitialAd = ad;
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {

                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            interstitialAd = null;
                            if (getApplication() instanceof MemoApp) {
                                AppOpenManager manager = ((MemoApp) getApplication()).getAppOpenManager();
                                if (manager != null) {
                                    manager.setFullScreenAdShowing(false);
                                }
                            }
                            // openMemoWithAd held back the open while the ad was on screen; the
                            // memo opens here instead.
                            openSelectedMemo();
                            loadInterstitialAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            interstitialAd = null;
                            if (getApplication() instanceof MemoApp) {
                                AppOpenManager manager = ((MemoApp) getApplication()).getAppOpenManager();
                                if (manager != null) {
                                    manager.setFullScreenAdShowing(false);
                                }
                            }
                            openSelectedMemo();
                            loadInterstitialAd();
                        }

                        @Override
                        public void onAdImpression() {

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Reports to AppOpenManager that a full-screen ad is on screen; the
                            // two closing callbacks above reset the flag.
                            if (getApplication() instanceof MemoApp) {
                                AppOpenManager manager = ((MemoApp) getApplication()).getAppOpenManager();
                                if (manager != null) {
                                    manager.setFullScreenAdShowing(true);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // With the ad null, openMemoWithAd opens memos directly; the next load happens
                    // in the next onCreate or after a later dismissal.
                    interstitialAd = null;
                }
            });
        }
    }

    /* 隐藏软键盘 */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view in the window can supply the token; the list is used because it is always
            // attached after onCreate.
            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
        }
    }

    /* 查询便签列表 */
    private void queryMemos() {
        // Lists only rows with datetime > 0. With a search term the text is wrapped in % for a
        // substring match, so "milk" becomes "%milk%"; a % or _ typed by the user also works as a
        // LIKE wildcard.
        if (TextUtils.isEmpty(searchQuery)) {
            queryHandler.startQuery(QUERY_LIST, null, MemoContract.MemoColumns.CONTENT_URI, null, "datetime > 0", null, null);
        } else {
            queryHandler.startQuery(QUERY_LIST, null, MemoContract.MemoColumns.CONTENT_URI, null, "datetime > 0 AND content like ?", new String[]{"%" + searchQuery + "%"}, null);
        }
    }

    /* 每三次打开便签时展示一次插屏广告 */
    private void openMemoWithAd() {
        // Post-increment makes the 1st, 4th, 7th opens (counter 0, 3, 6) try the ad. If an ad is
        // ready, the open waits for its closing callback; with no ad, or on any error, the memo
        // opens at once.
        if (interstitialCounter++ % 3 == 0) {
            try {
                InterstitialAd ad = interstitialAd;
                if (ad != null) {
                    ad.show(this);
                    return;
                }
                openSelectedMemo();
                return;
            } catch (Exception | Error e) {
                // 出错时直接打开便签
            }
        }
        openSelectedMemo();
    }

    /* 关闭已滑开的行 */
    private void clearSelection() {
        // Toggling the swiped row closes it; with no swiped row nothing happens.
        MemoGenericView selectedRow = listView.getSelectedRow();
        if (selectedRow != null) {
            selectedRow.toggleSwipe();
        }
    }

    /* 从文件路径导入 */
    private void importFromPath(String path) {
        // Import for versions before Q needs mounted external storage; without it the method shows
        // nothing and starts nothing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String toast = String.format(getString(R.string.toast_import_later), path);
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            new ImportTask(this).execute(path);
        }
    }

    /* 异步加载完成数据库查询操作并更新UI */
    private static final class MemoQueryHandler extends AsyncQueryHandler {

        /**
         * Held weakly, so a slow query does not keep a finished activity in memory.
         */
        private final WeakReference<MemoMain> mainRef;

        public MemoQueryHandler(ContentResolver cr, MemoMain main) {
            super(cr);
            mainRef = new WeakReference<>(main);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            // The handler holds the activity weakly, so a query finishing after the activity is
            // gone is ignored, and its cursor closed.
            final MemoMain main = mainRef.get();
            if (main != null) {
                try {
                    Runnable runnable;
                    switch (token) {
                        case QUERY_LIST:
                            // Unlike the other tokens, this cursor is not closed here but handed
                            // to the adapter. Its count becomes the title suffix and decides
                            // whether the empty view shows.
                            main.adapter.changeCursor(cursor);
                            main.listTitle.setText(main.getResources().getString(R.string.tv_memo) + "(" + cursor.getCount() + ")");
                            main.findViewById(R.id.smslist_emptyview).setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
                            // Rebuilds the menu, because the email backup item is visible only
                            // when the adapter has rows.
                            main.invalidateOptionsMenu();
                            break;
                        case QUERY_EXPORT_FILE:
                        case QUERY_EXPORT_TREE:
                            // Serialization and writing run on BackgroundExecutor. The cursor is
                            // read and closed on that thread, and only the result toast is posted
                            // back with runOnUiThread.
                            runnable = new Runnable() {

                                @Override
                                public void run() {

                                    boolean result = false;

                                    String target = cookie.toString();

                                    // Tree exports write through a content URI, so only file
                                    // exports need the external storage mount check.
                                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                                            || token == QUERY_EXPORT_TREE) {
                                        List<HashMap<String, Object>> memos = new ArrayList<>();
                                        try {
                                            while (cursor.moveToNext()) {
                                                HashMap<String, Object> memo = new HashMap<>();
                                                // Each row becomes a map with "content" and
                                                // "datetime" stored as strings, the shape ImportTask
                                                // reads back; when a column is missing, its key is
                                                // left out.
                                                int contentIndex = cursor.getColumnIndex("content");
                                                if (contentIndex >= 0) {
                                                    memo.put("content", cursor.getString(contentIndex));
                                                }
                                                int datetimeIndex = cursor.getColumnIndex("datetime");
                                                if (datetimeIndex >= 0) {
                                                    memo.put("datetime", cursor.getString(datetimeIndex));
                                                }
                                                memos.add(memo);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // An empty result writes nothing and reports failure, so
                                        // exporting with no memos creates no backup data.
                                        if (memos.size() > 0) {
                                            try {
                                                MemoMain main = mainRef.get();
                                                if (main != null) {
                                                    if (token == QUERY_EXPORT_FILE) {
                                                        main.writeBackupFile(memos, target);
                                                    } else {
                                                        main.writeBackupUri(main, memos, Uri.parse(target));
                                                    }
                                                    result = true;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    if (cursor != null) {
                                        cursor.close();
                                    }

                                    // File exports show the full path in the toast; tree exports
                                    // show only the last path segment of the URI.
                                    String showFileName = target;
                                    if (token != QUERY_EXPORT_FILE) {
                                        showFileName = getFileName(Uri.parse(target));
                                    }

                                    MemoMain main = mainRef.get();
                                    if (main != null) {
                                        boolean finalResult = result;
                                        String finalShowFileName = showFileName;
                                        main.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Context context = mainRef.get();
                                                if (context != null) {
                                                    String toast;
                                                    if (finalResult) {
                                                        toast = context.getString(R.string.toast_export_success);
                                                    } else {
                                                        toast = context.getString(R.string.toast_export_fail);
                                                    }
                                                    toast = String.format(toast, finalShowFileName);
                                                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }

                                }
                            };
                            BackgroundExecutor.execute(runnable);
                            break;
                        case QUERY_AUTO_BACKUP_FILE:
                        case QUERY_AUTO_BACKUP_URI:

                            // Same serialization as export, but silent: success only leads to the
                            // one-time auto-backup dialog, and an empty result removes the file or
                            // entry that was set up for it.
                            runnable = new Runnable() {

                                @Override
                                public void run() {
                                    String target = cookie.toString();

                                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                                            || token == QUERY_AUTO_BACKUP_URI) {
                                        List<HashMap<String, Object>> memos = new ArrayList<>();
                                        try {
                                            while (cursor.moveToNext()) {
                                                HashMap<String, Object> memo = new HashMap<>();
                                                int contentIndex = cursor.getColumnIndex("content");
                                                if (contentIndex >= 0) {
                                                    memo.put("content", cursor.getString(contentIndex));
                                                }
                                                int datetimeIndex = cursor.getColumnIndex("datetime");
                                                if (datetimeIndex >= 0) {
                                                    memo.put("datetime", cursor.getString(datetimeIndex));
                                                }
                                                memos.add(memo);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (memos.size() > 0) {
                                            try {
                                                MemoMain main = mainRef.get();
                                                if (main != null) {
                                                    if (token == QUERY_AUTO_BACKUP_FILE) {
                                                        main.writeBackupFile(memos, target);
                                                    } else {
                                                        main.writeBackupUri(main, memos, Uri.parse(target));
                                                    }
                                                    main.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            MemoMain main = mainRef.get();
                                                            if (main != null) {
                                                                SharedPreferences sharedPrefs = main.sharedPrefs;
                                                                if (sharedPrefs != null) {
                                                                    // The dialog appears only once, because the tips
                                                                    // flag is cleared just before it is shown and later
                                                                    // backups find it false.
                                                                    boolean autoBackup = main.hasStoragePermission() && sharedPrefs.getBoolean(PREF_AUTO_BACKUP, true);
                                                                    boolean tips = sharedPrefs.getBoolean(PREF_AUTO_BACKUP_TIPS, true);
                                                                    if (autoBackup && tips) {
                                                                        sharedPrefs.edit().putBoolean(PREF_AUTO_BACKUP_TIPS, false).apply();
                                                                        main.showAutoBackupDialog();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // 如果备份为空文件
                                            if (token == QUERY_AUTO_BACKUP_FILE) {
                                                // autoBackup created the target before the query, so
                                                // with no memos it is deleted here. The two-argument
                                                // ContentResolver.delete exists only from Android 11
                                                // (R), so on Q the empty entry stays.
                                                new File(target).delete();
                                            } else {
                                                Context context = mainRef.get();
                                                if (context != null) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                        try {
                                                            context.getContentResolver().delete(Uri.parse(target), null);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (cursor != null) {
                                        cursor.close();
                                    }

                                }
                            };
                            BackgroundExecutor.execute(runnable);
                            break;
                        case QUERY_EMAIL_BACKUP:
                            // Always writes through File, since the target is in the cache
                            // directory. After a successful write, a send chooser starts on the UI
                            // thread with a FileProvider URI and read permission granted to the
                            // receiving app.
                            runnable = new Runnable() {

                                @Override
                                public void run() {
                                    String target = cookie.toString();

                                    List<HashMap<String, Object>> memos = new ArrayList<>();
                                    try {
                                        while (cursor.moveToNext()) {
                                            HashMap<String, Object> memo = new HashMap<>();
                                            int contentIndex = cursor.getColumnIndex("content");
                                            if (contentIndex >= 0) {
                                                memo.put("content", cursor.getString(contentIndex));
                                            }
                                            int datetimeIndex = cursor.getColumnIndex("datetime");
                                            if (datetimeIndex >= 0) {
                                                memo.put("datetime", cursor.getString(datetimeIndex));
                                            }
                                            memos.add(memo);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (memos.size() > 0) {
                                        try {
                                            MemoMain main = mainRef.get();
                                            if (main != null) {
                                                main.writeBackupFile(memos, target);
                                                main.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MemoMain main = mainRef.get();
                                                        if (main != null) {
                                                            File file = new File(target);
                                                            if (file.exists() && file.isFile()) {
                                                                // The authority string must match a FileProvider
                                                                // declared for this package, or getUriForFile fails
                                                                // and the outer catch prints the error.
                                                                Uri uri = FileProvider.getUriForFile(main, "com.ralnerix.memo.fileprovider", file);
                                                                if (uri != null) {
                                                                    Intent email = new Intent();
                                                                    email.setAction(Intent.ACTION_SEND);
                                                                    email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                    email.setDataAndType(uri, main.getContentResolver().getType(uri));
                                                                    email.putExtra(Intent.EXTRA_STREAM, uri);
                                                                    try {
                                                                        main.startActivity(Intent.createChooser(email, main.getString(R.string.menu_title_backup_via_email)));
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }else {
                                        // With no memos, any file at the target path is removed
                                        // and no chooser appears; the menu also hides this item
                                        // when the list is empty.
                                        new File(target).delete();
                                    }

                                    if (cursor != null) {
                                        cursor.close();
                                    }

                                }
                            };
                            BackgroundExecutor.execute(runnable);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Runs the import off the main thread. onPreExecute sets importing so the observer and the
     * reload listener pause, doInBackground reads the backup and inserts rows, and onPostExecute
     * clears the flag and triggers one reload and one backup check.
     */
    private static final class ImportTask extends AsyncTask<String, Void, Boolean> {

        private final WeakReference<MemoMain> mainRef;
        private final WeakReference<ProgressDialog> dialogRef;
        private ProgressDialog progressDialog;
        private String importPath;

        /**
         * Built in the constructor on the calling thread, because a Dialog needs the activity
         * context; it is shown later in onPreExecute.
         */
        public ImportTask(MemoMain main) {
            mainRef = new WeakReference<>(main);
            ProgressDialog dialog = new ProgressDialog(main);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(main.getString(R.string.please_wait));
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            List<HashMap<String, Object>> memos;
            // The argument is a URI string from Q on and a file path before. This branch must
            // match the one in onActivityResult that chose importFromUri or importFromPath.
            importPath = params[0];
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    memos = readBackupUri(mainRef.get(), Uri.parse(importPath));
                } else {
                    memos = readBackupFile(importPath);
                }
                // A null list, from an unreadable file or a rejected class, imports nothing, and
                // the task reports failure.
                if (memos != null) {
                    for (HashMap<String, Object> memoItem : memos) {
                        String content = String.valueOf(memoItem.get("content"));
                        String datetime = String.valueOf(memoItem.get("datetime"));
                        Context context = mainRef.get();
                        if (context != null) {
                            // 避免重复导入
                            ContentResolver contentResolver = context.getContentResolver();
                            // Skips a row when a memo with the same content and datetime exists,
                            // so importing the same backup twice adds nothing the second time; a
                            // memo edited since the backup comes back as a separate row.
                            Cursor cursor = contentResolver.query(MemoContract.MemoColumns.CONTENT_URI, null, "content = ? and datetime = ?", new String[]{
                                    content, datetime
                            }, null);
                            if (cursor == null || cursor.getCount() == 0) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("content", content);
                                contentValues.put("datetime", datetime);
                                context.getContentResolver().insert(MemoContract.MemoColumns.CONTENT_URI, contentValues);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // True only when the backup could be read as a list; an empty list counts as success
            // with nothing inserted.
            return memos != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // 隐藏进度对话框
            Dialog dialog = dialogRef.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            MemoMain main = mainRef.get();
            if (main != null) {
                String importName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Follows the same branch as doInBackground: a file name for a URI, the full
                    // path otherwise.
                    importName = getFileName(Uri.parse(importPath));
                } else {
                    importName = importPath;
                }
                String format;
                if (result) {
                    format = main.getString(R.string.toast_import_success);
                } else {
                    format = main.getString(R.string.toast_import_fail);
                }
                String toast = String.format(format, importName);
                Toast.makeText(main, toast, Toast.LENGTH_SHORT).show();

                // importing must be cleared before the two calls below, or both would be skipped.
                // They then schedule one debounced reload and one debounced auto-backup covering
                // every row inserted while changes were being ignored.
                main.importing = false;

                // Undoes the setGcEnabled(true) made in onPreExecute.
                main.adapter.setGcEnabled(false);

                // 刷新
                main.adapterChangeListener.onDataChanged(main.adapter);
                main.contentObserver.onChange(false);
            }

            // 隐藏进度对话框
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 显示进度对话框
            Dialog dialog = dialogRef.get();
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }

            MemoMain main = mainRef.get();
            if (main != null) {

                // Set on the main thread before doInBackground starts, so observer callbacks
                // caused by the inserts already see it.
                main.importing = true;

                main.adapter.setGcEnabled(true);

                // 显示进度对话框
                progressDialog = new ProgressDialog(main);
                progressDialog.setMessage(main.getString(R.string.please_wait));
                progressDialog.show();
            }
        }
    }

    /* 写入备份文件 */
    private void writeBackupFile(List<HashMap<String, Object>> memos, String filePath) throws Exception {
        // Writes "<path>.tmp" first and then replaces the target, so a failure during
        // serialization leaves any earlier backup at the path as it was; "Notes.memo" is written
        // as "Notes.memo.tmp" and then renamed. Every failure is rethrown as a RuntimeException,
        // which the query runnables catch and print.
        String tempPath = filePath + ".tmp";
        try {
            // 清理已存在的临时文件
            deleteRecursively(new File(tempPath));
            // 先备份到临时文件
            try (FileOutputStream fos = new FileOutputStream(tempPath)) {
                ObjectOutputStream output = new ObjectOutputStream(fos);
                output.writeUnshared(memos);
                output.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } catch (Error err) {
            throw new RuntimeException(err);
        }
        try {
            // 替换原来的备份文件
            File destFile = new File(filePath);
            File tmpFile = new File(tempPath);
            // The old file is deleted before the rename, because a rename onto an existing file is
            // not guaranteed to replace it.
            if (tmpFile.exists()) {
                // 清理原有文件
                deleteRecursively(destFile);
                // 更新备份文件
                tmpFile.renameTo(destFile);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } catch (Error err) {
            throw new RuntimeException(err);
        }
    }

    /* 写入备份文件 */
    private void writeBackupUri(Context context, List<HashMap<String, Object>> memos, Uri fileUri) throws Exception {
        // Serializes the whole list into memory first, so the document stays untouched when
        // serialization fails; the bytes are then written in one call.
        ByteArrayOutputStream baos = null;
        ObjectOutputStream output = null;
        OutputStream fos = null;
        try {
            baos = new ByteArrayOutputStream();
            output = new ObjectOutputStream(baos);
            output.writeUnshared(memos);

            ContentResolver contentResolver = context.getContentResolver();
            fos = contentResolver.openOutputStream(fileUri);
            fos.write(baos.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } catch (Error err) {
            throw new RuntimeException(err);
        } finally {
            if (output != null) {
                output.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /* 显示自动备份对话框 */
    private void showAutoBackupDialog() {
        // commitAllowingStateLoss lets the dialog be added from a posted query callback even after
        // the activity state was saved. Because it is not cancelable, back presses and outside
        // taps do not dismiss it.
        DialogFragment dialog = new AutoBackupDialog();
        dialog.setCancelable(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, AutoBackupDialog.class.getName());
        ft.commitAllowingStateLoss();
    }

    /* 选择导入文件 */
    private void pickImportFile() {
        // From Q on, the system document picker filtered to octet-stream returns a content URI.
        // Earlier versions use FileDialog in file mode filtered by .memo, which returns
        // RESULT_PATH.
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(MIME_OCTET_STREAM);
        } else {
            intent = new Intent(getBaseContext(), FileDialog.class);
            intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("FORMAT_FILTER", new String[]{MEMO_EXTENSION});
            intent.putExtra("SELECTION_MODE", 1);
        }
        startActivityForResult(intent, REQUEST_PICK_IMPORT_FILE);
    }

    /* 显示搜索栏 */
    private void showSearchBar() {
        // Slides the list up by the toolbar height so the search field sits at the top.
        // onAnimationEnd makes this permanent with a negative top margin, shows the cancel button
        // and the overlay, and hides the banner. searchVisible is set at once, so a second focus
        // event does not start the slide again.
        searchVisible = true;
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -listTools.getHeight());
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listLayout.getLayoutParams();
                params.topMargin = - listTools.getHeight();
                cancelSearchButton.setVisibility(View.VISIBLE);
                listLayout.clearAnimation();
                View overlay = listLayout.findViewById(R.id.smslist_textview);
                overlay.setVisibility(View.VISIBLE);
                listLayout.requestLayout();
                listLayout.invalidate();
                if (adView != null) {
                    View adParent = (View) adView.getParent();
                    if (adParent != null) {
                        adParent.setVisibility(View.GONE);
                    }
                }
            }
        });
        animation.setDuration(300);
        animation.setFillAfter(true);
        listLayout.startAnimation(animation);
    }

    /**
     * Import from Q on: the URI string goes to ImportTask, which parses it back; a content URI
     * needs no storage-state check.
     */
    private void importFromUri(final Uri uri) {
        String toast = String.format(getString(R.string.toast_import_later), getFileName(uri));
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        new ImportTask(this).execute(uri.toString());
    }

    /* 主页列表显示和隐藏添加和取消按钮 */
    @Override
    public void onStateChanged(boolean hideButton) {
        // MemoListView calls this with true when a row is swiped open and with false when it
        // closes; while a row is open, the cancel button closes it through clearSelection.
        addButton.setVisibility(hideButton ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(hideButton? View.VISIBLE : View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
        // Resetting the static flag lets onFirstLaunch run again the next time the activity is
        // created after an explicit finish; recreation without finish keeps it false.
        sFirstRun = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_PATH comes from FileDialog; the system pickers return their URI in
                // getData instead. Any exception, such as a null intent, is logged rather than
                // thrown.
                String path = intent.getStringExtra("RESULT_PATH");
                if (requestCode == REQUEST_PICK_EXPORT_DIR) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        exportToTree(intent.getData());
                    } else {
                        exportToDirectory(path);
                    }
                } else if (requestCode == REQUEST_PICK_IMPORT_FILE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        importFromUri(intent.getData());
                    } else {
                        importFromPath(path);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onActivityResult error", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search; only the next press leaves, and if the superclass
        // call throws, finish is used instead.
        if (searchVisible) {
            hideSearchBar();
        } else {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Every view registered here gets an Integer tag in onCreate; the cast relies on that.
        int id = (Integer) v.getTag();
        switch (id) {
        case TAG_ADD_MEMO:
            // New memo: ACTION_INSERT on the memo collection, limited to this package. Starting it
            // is left to the shared block below, so a failure to start is ignored in one place.
            intent = new Intent(Intent.ACTION_INSERT, MemoContract.MemoColumns.CONTENT_URI);
            intent.setPackage("com.ralnerix.memo");
            break;
        case TAG_CANCEL_EDIT:
            clearSelection();
            break;
        case TAG_CANCEL_SEARCH:
        case TAG_HIDE_SEARCH:
            if (searchVisible) {
                hideSearchBar();
            }
            break;
        default:
            break;
        }
        try {
            if (intent != null) {
                startActivity(intent);
                overridePendingTransition(R.anim.activity_switch_toleft_in, R.anim.activity_switch_toleft_out);
            }
        } catch (Exception e) {
            // 无法打开编辑页时忽略
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Closes any swipe and any open search, because the search offset is a top margin computed
        // from view heights measured before the change.
        super.onConfigurationChanged(newConfig);
        // 配置变化时，关闭滑动
        clearSelection();
        if (searchVisible) {
            hideSearchBar();
        }
    }

    /* 初始化界面 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 首次启动
        if (sFirstRun) {
            // The static flag runs onFirstLaunch only once until finish resets it, and before
            // super.onCreate, so recreating the activity skips it.
            sFirstRun = false;
            onFirstLaunch();
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // 优先使用我们的工具栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // 更改状态栏颜色
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.brown_dark));

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Must exist before onStart calls queryMemos.
        queryHandler = new MemoQueryHandler(getContentResolver(), this);

        listTitle = findViewById(R.id.list_textview);
        listTitle.setOnClickListener(scrollToTopHelper);

        addButton = findViewById(R.id.btn_iphonememo_main_add);
        addButton.setTag(TAG_ADD_MEMO);
        addButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.btn_iphonememo_main_cancle);
        cancelButton.setTag(TAG_CANCEL_EDIT);
        cancelButton.setOnClickListener(this);

        listView = findViewById(R.id.listview_iphonememo_main);
        listView.setOnBtnStateChangeListener(this);

        listLayout = findViewById(R.id.list_layout);

        // This overlay covers the list while search is open; tapping it hides the search through
        // TAG_HIDE_SEARCH.
        toggleView = findViewById(R.id.smslist_textview);
        toggleView.setTag(TAG_HIDE_SEARCH);
        toggleView.setOnClickListener(this);

        listTools = findViewById(R.id.list_tools);
        listTools.setOnClickListener(scrollToTopHelper);

        // 列表头部（搜索栏）
        headerView = (ViewGroup) inflater.inflate(R.layout.main_list_row_top, listView, false);
        listView.addHeaderView(headerView);

        searchView = headerView.findViewById(R.id.list_search);
        cancelSearchButton = headerView.findViewById(R.id.btn_iphonememo_memolist_cancel_search);
        cancelSearchButton.setTag(TAG_CANCEL_SEARCH);
        cancelSearchButton.setOnClickListener(this);

        searchView.setOnIphoneSearchListener(new Search.OnIphoneSearchListener() {

            @Override
            public void onSearchFocus() {
                // Jumps back to the header if the list was scrolled, so the search field is in
                // view when it slides up.
                if (listView.getChildCount() > 0) {
                    View firstChild = listView.getChildAt(0);
                    if (firstChild.getTop() != 0) {
                        listView.setSelection(0);
                    }
                }
                if (!searchVisible) {
                    showSearchBar();
                }
            }

            @Override
            public void onSearchTextChanged(boolean hasText, String searchText) {
                // Each text change runs a new query with the trimmed text. The overlay hides once
                // there is text and returns when the field is cleared while search is open.
                searchQuery = searchText.trim();
                queryMemos();
                if (hasText) {
                    listLayout.findViewById(R.id.smslist_textview).setVisibility(View.GONE);
                } else {
                    if (cancelSearchButton.getVisibility() == View.VISIBLE) {
                        listLayout.findViewById(R.id.smslist_textview).setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        // Starts without a cursor; the first QUERY_LIST result supplies it.
        adapter = new MemoListAdapter(listView, null, this);
        adapter.setListener(adapterChangeListener);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        // All ad setup is in one try. Any exception or Error sets adView to null, and every later
        // user of adView checks for null first.
        try {
            // 广告
            final LinearLayout layout = new LinearLayout(this);
            layout.setId(android.R.id.custom);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
            final View spacer = new View(this);
            spacer.setVisibility(View.INVISIBLE);
            spacer.setBackgroundColor(ContextCompat.getColor(this, R.color.royal_gray));
            layout.addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(10)));
            adView = new AdView(this);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            // Request a banner ad sized to fit the device width.
            AdSize adSize = null;
            // The anchored adaptive size needs the width in dp: width in pixels divided by
            // density, so 1080 px at density 2.75 gives (int) 392.7 = 392.
            DisplayMetrics outMetrics = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 and above: read the metrics from getDisplay()
                getDisplay().getRealMetrics(outMetrics);
                adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        this, (int) (outMetrics.widthPixels / outMetrics.density));
            } else {
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        this, (int) (outMetrics.widthPixels / outMetrics.density));
            }
            adView.setAdSize(adSize);
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    spacer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    spacer.setVisibility(View.INVISIBLE);
                }
            });
            // The container is pinned to the bottom of list_layout. The list is then re-added at
            // index 0 and placed above it by id, so the banner does not cover the last rows.
            RelativeLayout parent = findViewById(R.id.list_layout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            parent.addView(layout, params);

            ViewGroup listParent = (ViewGroup) listView.getParent();
            listParent.removeView(listView);
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ABOVE, android.R.id.custom);
            parent.addView(listView, 0, params);

            // 插屏广告
            loadInterstitialAd();
        } catch (Exception | Error e) {
            // 广告初始化失败
            adView = null;
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // 注册内容监听
        contentObserver = new MemoContentObserver(new Handler(Looper.getMainLooper()));
        // notifyForDescendants is true, so changes to single memo URIs under the collection also
        // start the backup debounce.
        getContentResolver().registerContentObserver(MemoContract.MemoColumns.CONTENT_URI, true, contentObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Set first, so debounced runnables that fire after this do nothing; they are not removed
        // from their handlers.
        destroyed = true;
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the position, header included, before the ad check, because the open may happen
        // later from an ad callback.
        selectedPosition = position;
        openMemoWithAd();
    }

    /* 长按复制便签内容到剪切板 */
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean result = false;
        try {
            // Position 0 is the header: moveToPosition(-1) returns false, so a long press on it
            // copies nothing and returns false. The upper bound rejects any position past the last
            // cursor row.
            if (position <= adapter.getCursor().getCount() && adapter.getCursor().moveToPosition(position - 1)) {
                String content = "";
                int contentIndex = adapter.getCursor().getColumnIndex("content");
                if (contentIndex >= 0) {
                    content = adapter.getCursor().getString(contentIndex);
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(getApplicationInfo().labelRes), content);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, R.string.toast_content_copied, Toast.LENGTH_SHORT).show();
                    result = true;
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return result;
    }

    /* 响应操作栏 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Turning auto backup on needs storage permission. Without it, the permission request
        // reruns this action from onRequestPermissionsResult once granted.
        if (itemId == R.id.item_turn_on_auto_backup) {
            if (hasStoragePermission()) {
                sharedPrefs.edit().putBoolean(PREF_AUTO_BACKUP, true).apply();
                showAutoBackupDialog();
            } else {
                requestStoragePermissions(REQUEST_AUTO_BACKUP_PERMISSION);
            }
        } else if (itemId == R.id.item_turn_off_auto_backup) {
            sharedPrefs.edit().putBoolean(PREF_AUTO_BACKUP, false).apply();
        } else if (itemId == R.id.item_import) {
            if (hasStoragePermission()) {
                pickImportFile();
            } else {
                requestStoragePermissions(REQUEST_IMPORT_PERMISSION);
            }
        } else if (itemId == R.id.item_export) {
            if (hasStoragePermission()) {
                pickExportDirectory();
            } else {
                requestStoragePermissions(REQUEST_EXPORT_PERMISSION);
            }
        } else if (itemId == R.id.item_backup_via_email) {
            // The emailed backup is written to the app cache, so no storage permission is checked.
            backupToCacheDir();
        } else if (itemId == R.id.item_restore_from_trash){
            openTrash();
        } else if (itemId == R.id.item_set_lock_pattern){
            Intent i = new Intent(getApplicationContext(), ChooseLockPatternActivity.class);
            startActivity(i);
        } else if (itemId == R.id.item_clear_lock_pattern){
            new LockPatternStore(getApplicationContext()).clearLockPattern();
        } else if (itemId == R.id.item_more_from_developer) {
            try {
                // Tries the store app's market scheme first, and falls back to the store's web
                // page when no activity handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralnerix.memo.pro"));
                intent.putExtra("packageName", getPackageName());
                startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ralnerix.memo.pro"));
                    intent.putExtra("packageName", getPackageName());
                    startActivity(intent);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        boolean debug = System.currentTimeMillis() == 0;
        Toolbar actionBar = findViewById(R.id.action_bar);
        final ImageView overflowButton = findViewById(R.id.btn_iphonememo_main_more);
        // The overflow button shows only when the layout contains the toolbar, and it opens that
        // toolbar's overflow menu.
        overflowButton.setVisibility(actionBar == null || debug ? View.GONE : View.VISIBLE);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionBar != null) {
                    actionBar.showOverflowMenu();
                }
            }
        });

        // Popup rating prompt
        com.kobakei.ratethisapp.RateThisApp.onCreate(this);
        // RateThisApp.onCreate records this launch before showRateDialogIfNeeded decides whether
        // to prompt.
        com.kobakei.ratethisapp.RateThisApp.showRateDialogIfNeeded(this);
        // Sets the label, icon and a white color for this task's entry in the recents screen.
        Bitmap topIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name), topIcon, Color.WHITE);
        setTaskDescription(taskDescription);
    }

    /* 根据是否拥有权限显示或隐藏菜单项 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Auto backup counts as on only with permission and a preference that is not false, and
        // exactly one of the two toggle items shows. Import and export need the permission, and
        // email backup needs at least one row in the adapter.
        boolean hasPermission = hasStoragePermission();
        boolean autoBackup = hasPermission && sharedPrefs.getBoolean(PREF_AUTO_BACKUP, true);
        MenuItem item = menu.findItem(R.id.item_turn_on_auto_backup);
        if (item != null) {
            item.setVisible(!autoBackup);
        }
        item = menu.findItem(R.id.item_turn_off_auto_backup);
        if (item != null) {
            item.setVisible(autoBackup);
        }
        hasPermission = hasStoragePermission();
        item = menu.findItem(R.id.item_import_export);
        if (item != null) {
            item.setVisible(hasPermission);
        }
        item = menu.findItem(R.id.item_import);
        if (item != null) {
            item.setVisible(hasPermission);
        }
        item = menu.findItem(R.id.item_export);
        if (item != null) {
            item.setVisible(hasPermission);
        }
        item = menu.findItem(R.id.item_backup_via_email);
        if (item != null) {
            item.setVisible(adapter != null && adapter.getCount() > 0);
        }
        item = menu.findItem(R.id.item_clear_lock_pattern);
        if (item != null){
            item.setVisible(new LockPatternStore(getApplicationContext()).hasLockPattern());
        }
        item = menu.findItem(R.id.item_donation_package);
        if (item != null){
            item.setVisible(false);
        }
        item = menu.findItem(R.id.item_more_from_developer);
        if (item != null){
            item.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A granted request resumes the action that asked for it. A denial for any of the three
        // codes shows one toast, and other codes go to the superclass.
        boolean showToast = false;
        switch (requestCode) {
            case REQUEST_AUTO_BACKUP_PERMISSION:
                if (allPermissionsGranted(permissions, grantResults)) {
                    sharedPrefs.edit().putBoolean(PREF_AUTO_BACKUP, true).apply();
                    showAutoBackupDialog();
                }else {
                    showToast = true;
                }
                break;

            case REQUEST_IMPORT_PERMISSION:
                if (allPermissionsGranted(permissions, grantResults)) {
                    pickImportFile();
                }else {
                    showToast = true;
                }
                break;

            case REQUEST_EXPORT_PERMISSION:
                if (allPermissionsGranted(permissions, grantResults)) {
                    pickExportDirectory();
                }else {
                    showToast = true;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (showToast) {
            showPermissionDeniedToast(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the list each time the activity becomes visible, so changes made in the editor
        // show up on return.
        queryMemos();
    }

    /* 内容监听，更新备份 */
    private final class MemoContentObserver extends ContentObserver {

        /**
         * An inner class, so it reads the activity's importing, destroyed and sharedPrefs fields;
         * it is built with a main-looper handler, so onChange runs on the UI thread.
         */
        public MemoContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // 导入时不触发备份
            if (!importing) {

                // Each change cancels the pending backup and schedules a new one 500 ms later, so
                // a burst of changes leads to a single backup after the last one.
                observerHandler.removeCallbacksAndMessages(null);
                observerHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!destroyed && sharedPrefs != null) {
                            // Permission and preference are checked again when the runnable fires,
                            // since either may have changed during the delay.
                            if (hasStoragePermission() && sharedPrefs.getBoolean(PREF_AUTO_BACKUP, true)) {
                                autoBackup();
                            }
                        }
                    }
                }, REFRESH_DELAY_MS);
            }
        }
    }
}
