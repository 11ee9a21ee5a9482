/*
 * Shows memos in the trash, meaning those whose datetime is zero or negative, in a list backed by
 * MemoListAdapter. It opens a TrashMemoDialog for a tapped memo, copies text on long press and
 * offers a delete-all confirmation. Loading runs through TrashQueryHandler: onStart and every
 * content change reported by the adapter call loadTrash. The async result swaps the adapter's
 * cursor and updates the title count, the empty view and the delete-all button. onCreate also
 * builds an adaptive banner at the bottom, moves the list above it, and ties the ad view to pause,
 * resume and destroy.
 */
package com.ralnerix.memo.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.AsyncQueryHandler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ralnerix.memo.R;
import com.ralnerix.memo.provider.MemoContract.MemoColumns;
import com.ralnerix.memo.ui.widget.MemoGenericView;
import com.ralnerix.memo.ui.widget.MemoListView;

import java.lang.ref.WeakReference;

import unnamed.DeleteAllDialog;
import unnamed.TrashMemoDialog;

public class MemoTrash extends BaseActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	private static final boolean DEBUG = false;
	/**
	 * Tags trash queries. onQueryComplete ignores and closes results that carry any other token.
	 */
	private static final int QUERY_TOKEN = 2000;
	private static final String TAG = "MemoTrash";
	private MemoListAdapter adapter;
	private MemoListView listView;
	private TextView listTextView;
	private TrashQueryHandler queryHandler;
	private AdView adView;

	/**
	 * Reloads the trash whenever the adapter reports a content change, so deletions made from the
	 * rows show up in the list and the count.
	 */
	private final MemoListAdapter.ContentChangeListener contentChangeListener = new MemoListAdapter.ContentChangeListener() {
		@Override
		public void onDataChanged(MemoListAdapter memoListadapter) {
			MemoTrash.this.loadTrash();
		}
	};

	private static final class TrashQueryHandler extends AsyncQueryHandler {
		/**
		 * The weak reference lets a query that completes after the activity is gone drop its
		 * cursor instead of holding on to the activity.
		 */
		private final WeakReference<MemoTrash> activityRef;

		public TrashQueryHandler(ContentResolver contentResolver, MemoTrash activity) {
			super(contentResolver);
			activityRef = new WeakReference<MemoTrash>(activity);
		}

		@Override
		@SuppressLint("SetTextI18n")
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			final MemoTrash activity = activityRef.get();
			if (activity != null && token == QUERY_TOKEN) {
				try {
					// changeCursor closes the previous cursor, so from here on the adapter owns
					// each new result.
					activity.adapter.changeCursor(cursor);
					activity.listTextView.setText(activity.getResources().getString(R.string.tv_trash) + "(" + cursor.getCount() + ")");
					// An empty result shows the empty view and hides delete-all; otherwise the
					// reverse.
					activity.findViewById(R.id.smslist_emptyview).setVisibility((cursor.getCount() == 0) ? View.VISIBLE : View.GONE);
					activity.findViewById(R.id.btn_iphonememo_delete_all).setVisibility((cursor.getCount() == 0) ? View.GONE : View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void showConfirmDeleteAll() {
		DeleteAllDialog newFragment = new DeleteAllDialog();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(newFragment, DeleteAllDialog.class.getName());
		// commitAllowingStateLoss lets the dialog be added even after state has been saved.
		ft.commitAllowingStateLoss();
	}

	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Scales by the horizontal physical dpi over the 160 dpi baseline. With xdpi 320,
		// dpToPx(10) = 20.
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	private void loadTrash() {
		// Trashed memos hold negative datetimes, so ascending order lists the newest original time
		// first: -2000 comes before -1000. Rows with datetime 0 are included as well.
		queryHandler.startQuery(QUERY_TOKEN, null, MemoColumns.CONTENT_URI, null, "datetime <= 0", null, "datetime ASC");
	}

	@Override
	public void finish() {
		super.finish();
		setTheme(R.style.MemoTheme);
		// The transition override is applied right after finishing, so this screen closes with the
		// slide-to-right animations.
		overridePendingTransition(R.anim.activity_switch_toright_in, R.anim.activity_switch_toright_out);
	}

	private void refreshSelectedRow() {
		MemoGenericView row = listView.getSelectedRow();
		if (row != null) {
			row.toggleSwipe();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// If the default back handling throws, the activity is finished directly.
			super.onBackPressed();
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshSelectedRow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trash);
		// Disable Action Bar
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		// Custom Status Bar
		// Both window calls here run without a version check. setStatusBarColor takes effect only
		// with the system-bar-backgrounds flag set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.brown_dark));
		// The handler must exist before onStart calls loadTrash. The adapter starts with no cursor
		// and gets one only when the first query completes.
		queryHandler = new TrashQueryHandler(getContentResolver(), this);
		listTextView = findViewById(R.id.list_textview);
		listView = findViewById(R.id.listview_iphonememo_main);
		adapter = new MemoListAdapter(listView, null, MemoTrash.this);
		adapter.setListener(contentChangeListener);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		findViewById(R.id.btn_iphonememo_edit_memo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MemoTrash.this.finish();
			}
		});
		findViewById(R.id.btn_iphonememo_delete_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MemoTrash.this.showConfirmDeleteAll();
			}
		});
		// AdMob
		try {
			// The banner sits in a vertical container under a 10 dp spacer, which becomes visible
			// only once an ad has loaded.
			LinearLayout adContainer = new LinearLayout(MemoTrash.this);
			adContainer.setId(android.R.id.custom); // Referenced by the list's ABOVE rule
			adContainer.setOrientation(LinearLayout.VERTICAL);
			adContainer.setBackgroundColor(ContextCompat.getColor(MemoTrash.this, R.color.yellow));
			final View adSpacer = new View(MemoTrash.this);
			adSpacer.setVisibility(View.INVISIBLE);
			adSpacer.setBackgroundColor(ContextCompat.getColor(MemoTrash.this, R.color.royal_gray));
			adContainer.addView(adSpacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(10)));

			adView = new AdView(MemoTrash.this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

			AdSize adSize;
			DisplayMetrics outMetrics = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                MemoTrash.this.getDisplay().getRealMetrics(outMetrics);
            } else {
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            }
			float widthPixels = outMetrics.widthPixels;
			float density = outMetrics.density;
			// Banner width in dp is the screen width in pixels divided by density. For 1080 px at
			// density 2.75, this gives (int) 392.7 = 392.
			int adWidth = (int) (widthPixels / density);
			adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MemoTrash.this,adWidth);

			adView.setAdSize(adSize);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError errorCode) {
					adSpacer.setVisibility(View.INVISIBLE);
				}
				@Override
				public void onAdLoaded() {
					adSpacer.setVisibility(View.VISIBLE);
				}
			});

			RelativeLayout parentLayout = findViewById(R.id.list_layout);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adContainer.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			parentLayout.addView(adContainer, layoutParams);
			((ViewGroup) listView.getParent()).removeView(listView);
			RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			listLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			listLayoutParams.addRule(RelativeLayout.ABOVE, android.R.id.custom);
			parentLayout.addView(listView, 0, listLayoutParams);
		} catch (Exception | Error e) {
			// Any failure leaves adView null, and the lifecycle methods check for null before
			// forwarding to it.
			adView = null;
		}
		TrashMemoDialog.attach(this);
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		TrashMemoDialog.detach();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long rowId) {
		// The cursor is moved to the tapped position before reading _id. Taps outside the cursor's
		// rows, or with no _id column, open nothing.
		if (position >= 0 && position < adapter.getCursor().getCount()) {
			adapter.getCursor().moveToPosition(position);
			// Passes the memo's URI to the dialog
			int index = adapter.getCursor().getColumnIndex("_id");
			if (index >= 0) {
				int id = adapter.getCursor().getInt(index);
				Uri memoUri = ContentUris.withAppendedId(MemoColumns.CONTENT_URI, id);
				Bundle arguments = new Bundle();
				// The dialog receives the memo URI under a key equal to the content URI string.
				arguments.putString(MemoColumns.CONTENT_URI.toString(), memoUri.toString());
				Fragment dialog = new TrashMemoDialog();
				dialog.setArguments(arguments);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(dialog, TrashMemoDialog.class.getName());
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	@Override
    @SuppressLint("ObsoleteSdkInt")
	public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
		try {
			// A long press copies the memo's text to the clipboard, labelled with the app name,
			// and returns true to consume the event. Any failure or a missing clipboard service
			// returns false.
			if (position < adapter.getCursor().getCount() && adapter.getCursor().moveToPosition(position)) {
				String content;
				int index = adapter.getCursor().getColumnIndex("content");
				if (index >= 0) {
					content = adapter.getCursor().getString(index);
				} else {
					content = "";
				}
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); // Gets a handle to the clipboard service.
				ClipData clip = ClipData.newPlainText(getString(getApplicationInfo().labelRes), content); // Creates a new text clip to put on the clipboard
				if (clipboard == null) {
					return false;
				}
				clipboard.setPrimaryClip(clip);
				Toast.makeText(MemoTrash.this, R.string.toast_content_copied, Toast.LENGTH_SHORT).show();
				return true;
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPause() {
		// The ad is paused before super.onPause and resumed after super.onResume, so it runs only
		// within the activity's resumed span.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sets the recents entry's label, launcher icon and white primary color.
		setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), Color.WHITE));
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
		// Reloads on every start, so memos trashed elsewhere appear when the user returns to this
		// screen.
		loadTrash();
	}
}
