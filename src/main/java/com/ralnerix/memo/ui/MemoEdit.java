/*
 * Edits one memo stored through the memo content provider, opened with ACTION_INSERT for a new
 * memo or ACTION_EDIT with a memo URI. Text changes are debounced through MessageHandler, which
 * calls handleTextChanged to refresh the title, switch the add button into its complete mode and
 * make the first non-blank save. saveMemoToDb inserts or updates the row and then recomputes the
 * ids of the neighbouring memos. Memos are ordered by their datetime column, where a positive
 * value is a live memo and a negative one marks it as trashed, so every neighbour lookup filters
 * on datetime > 0. onPause saves or deletes the memo unless a navigation handler has already set
 * jumpAction, and the previous and next buttons open neighbouring memos in a new activity after
 * finishing this one.
 */
package com.ralnerix.memo.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.ralnerix.iphone.app.BottomPopActivity;
import com.ralnerix.memo.R;
import com.ralnerix.memo.provider.MemoContract.MemoColumns;
import com.ralnerix.memo.ui.widget.LinedEditText;
import com.werdpressed.partisan.rundo.RunDo;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import unnamed.BackKeyHandler;
import unnamed.BundleUtil;
import unnamed.StringUtil;

/**
 * Serves as the click listener for every toolbar and bottom button, dispatching on the Integer tag
 * each button carries, and as the RunDo text link and callbacks so the undo manager tracks
 * contentEdit.
 */
public class MemoEdit extends BottomPopActivity implements View.OnClickListener, RunDo.TextLink, RunDo.Callbacks {
    private static final String TAG = "MemoEdit";
    private static final boolean DEBUG = false;
    
    /**
     * Message code and delay used to debounce text changes: a change is handled only once 300 ms
     * pass with no further change.
     */
    private static final int MSG_TEXT_CHANGED = 1;
    private static final int TEXT_CHANGE_DELAY = 300;
    /**
     * Button tags read by onClick; a button whose tag is set to -1 by updateButtonStates matches
     * no case, so its clicks do nothing.
     */
    private final int TAG_MEMO = 0;
    private final int TAG_ADD = 1;
    private final int TAG_PREVIOUS = 2;
    private final int TAG_SHARE = 3;
    private final int TAG_TRASH = 4;
    private final int TAG_NEXT = 5;
    private final int NO_ID = -1;
    /**
     * previousId is the nearest newer memo and nextId the nearest older one by datetime; NO_ID
     * means there is no such neighbour.
     */
    private int previousId = NO_ID, currentId = NO_ID, nextId = NO_ID;
    private Button addButton, memoButton, previousButton, shareButton, nextButton, trashButton;
    private TextView titleLeftView, titleRightView, titleView;
    private LinedEditText contentEdit;
    private RunDo undoManager;
    /**
     * mode is "add" while the add button starts a new memo and "done" while it acts as the
     * complete button; jumpAction set to "intent_jumpto_memo" tells onPause not to save again.
     */
    private String mode = "add", dateText, jumpAction = "";
    /**
     * memoTime is the stored datetime of the current memo, or 0 when none is known; lastOpenTime
     * guards previous and next against clicks within 400 ms of opening.
     */
    private long memoTime, lastOpenTime;
    private InputMethodManager inputMethodManager;
    private TextChangeWatcher textWatcher;
    /**
     * isForward selects the "toleft" transition pair in finish; toolbarHidden, when true, stops
     * the more and memo buttons from being swapped.
     */
    private boolean isForward = false, toolbarHidden;
    private Toolbar toolbar;
    private ImageView moreButton;
    private MessageHandler messageHandler;

    @Override
    public void finish() {
        // The transition is chosen after super.finish, so callers set isForward before calling
        // finish for the matching animation to play.
        super.finish();
        setTheme(R.style.MemoTheme);
        int in = isForward ? R.anim.activity_switch_toleft_in : R.anim.activity_switch_toright_in;
        int out = isForward ? R.anim.activity_switch_toleft_out : R.anim.activity_switch_toright_out;
        overridePendingTransition(in, out);
    }

    @Override
    public EditText getEditTextForRunDo() {
        // The undo manager records and replays edits on this field.
        return contentEdit;
    }

    @Override
    public void undoCalled() {
    }

    @Override
    public void redoCalled() {
    }

    @Override
    public void onClick(View v) {
        // Every button used here had an Integer tag set in onCreate or updateButtonStates, so this
        // cast relies on that.
        int tag = (Integer) v.getTag();
        switch (tag) {
            case TAG_MEMO:
                finish();
                break;
            case TAG_ADD:
                // In add mode the button closes this memo with the forward animation and opens a
                // fresh insert screen; onPause still runs saveOrDeleteMemo for this one.
                if (mode.equals("add")) {
                    isForward = true;
                    finish();
                    Intent intent = new Intent(Intent.ACTION_INSERT, MemoColumns.CONTENT_URI);
                    intent.setPackage("com.ralnerix.memo");
                    startActivity(intent);
                } else if (mode.equals("done")) {
                    // In done mode an empty text just closes the screen, and onPause then deletes
                    // the stored row if this memo already has an id.
                    String content = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
                    if (content.equals("")) {
                        finish();
                    } else {
                        // After saving, the button reverts to add mode and showCompleteButton is
                        // re-armed so the next edit switches it back to complete.
                        saveMemoToDb();
                        if (!toolbarHidden && toolbar != null) {
                            // 完成输入后，隐藏更多按钮，显示备忘录按钮
                            moreButton.setVisibility(View.GONE);
                            memoButton.setVisibility(View.VISIBLE);
                        }
                        mode = "add";
                        addButton.setText(null);
                        addButton.setBackgroundResource(R.drawable.button_add_bg_brown);
                        textWatcher.showCompleteButton = true;
                        inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                    }
                }
                break;
            case TAG_SHARE:
                // Shares the current text as plain text; a failure to start a share target is only
                // logged.
                String shareText = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                shareIntent.putExtra("packageName", getPackageName());
                try {
                    startActivity(shareIntent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            case TAG_TRASH:
                // The keyboard is hidden first so the bottom popup is not covered by it.
                inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                final BackKeyHandler backKeyHandler = getPopupHelper();
                backKeyHandler.reset();
                backKeyHandler.addItem(R.drawable.bottom_popupwindow_bg_red, R.string.btn_deletememo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backKeyHandler.dismiss();
                        // The memo is in the trash now: onPause must not save it back.
                        jumpAction = "intent_jumpto_memo";
                        String content = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
                        // The stored time is kept and only negated, so for a memo saved at 1000
                        // the row gets -1000; memoTime is 0 only when no time is known, and then
                        // the current time is used.
                        long now = memoTime > 0 ? memoTime : System.currentTimeMillis();
                        ContentValues value = new ContentValues();
                        value.put("content", content);
                        // A negative datetime marks the memo as deleted
                        value.put("datetime", -now);
                        // Trash is enabled only once the memo has a row, because
                        // updateButtonStates(false, false) disables it for a new memo until the
                        // first save.
                        getContentResolver().update(ContentUris.withAppendedId(MemoColumns.CONTENT_URI, currentId), value, null, null);
                        try {
                            Intent localIntent;
                            // After trashing, the older neighbour is opened with the forward
                            // animation, else the newer one, else the screen simply closes.
                            if (nextId != NO_ID) {
                                isForward = true;
                                finish();
                                localIntent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(MemoColumns.CONTENT_URI, nextId));
                                localIntent.setPackage("com.ralnerix.memo");
                            } else if (previousId != NO_ID) {
                                finish();
                                localIntent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(MemoColumns.CONTENT_URI, previousId));
                                localIntent.setPackage("com.ralnerix.memo");
                            } else {
                                finish();
                                return;
                            }

                            startActivity(localIntent);
                        } catch (Exception e) {
                            finish();
                        }
                    }

                });
                backKeyHandler.addCancelItem(R.drawable.bottom_popupwindow_bg_gray, R.string.btn_cancel);
                backKeyHandler.show(trashButton);
                break;
            case TAG_PREVIOUS:
                // Going to the newer memo saves this one first, then finishes and opens the
                // neighbour; jumpAction keeps onPause from saving a second time.
                if (previousId != NO_ID && System.currentTimeMillis() - lastOpenTime > 400) {
                    jumpAction = "intent_jumpto_memo";
                    saveOrDeleteMemo();
                    finish();
                    try {
                        Intent localIntent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(MemoColumns.CONTENT_URI, previousId));
                        localIntent.setPackage("com.ralnerix.memo");
                        startActivity(localIntent);
                    } catch (Exception e) {
                    }
                }
                break;
            case TAG_NEXT:
                // Going to the older memo uses the forward animation; finish only schedules the
                // close, so the save still runs before the next activity starts.
                if (nextId != NO_ID && System.currentTimeMillis() - lastOpenTime > 400) {
                    isForward = true;
                    jumpAction = "intent_jumpto_memo";
                    finish();
                    saveOrDeleteMemo();
                    try {
                        Intent localIntent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(MemoColumns.CONTENT_URI, nextId));
                        localIntent.setPackage("com.ralnerix.memo");
                        startActivity(localIntent);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    @Override
    @SuppressLint("ObsoleteSdkInt")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);

        // The layout supplies its own Toolbar, so the default action bar is hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.brown_dark));

        messageHandler = new MessageHandler(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        toolbarHidden = false;

        toolbar = findViewById(R.id.action_bar);
        moreButton = findViewById(R.id.btn_iphonememo_edit_more);
        // The more button opens the Toolbar overflow menu filled by onCreateOptionsMenu.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbar != null) {
                    toolbar.showOverflowMenu();
                }
            }
        });
        memoButton = findViewById(R.id.btn_iphonememo_edit_memo);
        memoButton.setTag(TAG_MEMO);
        memoButton.setOnClickListener(this);

        addButton = findViewById(R.id.btn_iphonememo_edit_addmemo);
        addButton.setTag(TAG_ADD);
        addButton.setOnClickListener(this);
        titleView = findViewById(R.id.tv_iphonememo_edit_title);

        previousButton = findViewById(R.id.btn_iphonememo_edit_previous);
        previousButton.setTag(TAG_PREVIOUS);
        previousButton.setOnClickListener(this);
        shareButton = findViewById(R.id.btn_iphonememo_edit_sendsms);
        shareButton.setTag(TAG_SHARE);
        shareButton.setOnClickListener(this);
        trashButton = findViewById(R.id.btn_iphonememo_edit_trash);
        trashButton.setTag(TAG_TRASH);
        trashButton.setOnClickListener(this);
        nextButton = findViewById(R.id.btn_iphonememo_edit_next);
        nextButton.setTag(TAG_NEXT);
        nextButton.setOnClickListener(this);

        // Each bottom icon gets a background tinted per state by createTintedButtonBackground, so
        // enabling or disabling a button changes its colour.
        ViewCompat.setBackground(previousButton, createTintedButtonBackground(
                this,
                R.drawable.ic_keyboard_backspace_black_36dp,
                R.color.btn_normal,
                R.color.btn_pressed,
                R.color.btn_disabled
        ));

        ViewCompat.setBackground(shareButton, createTintedButtonBackground(
                this,
                R.drawable.ic_share_black_36dp,
                R.color.btn_normal,
                R.color.btn_pressed,
                R.color.btn_disabled
        ));

        ViewCompat.setBackground(trashButton, createTintedButtonBackground(
                this,
                R.drawable.ic_delete_forever_black_36dp,
                R.color.btn_normal,
                R.color.btn_pressed,
                R.color.btn_disabled
        ));

        ViewCompat.setBackground(nextButton, createTintedButtonBackground(
                this,
                R.drawable.ic_arrow_forward_black_36dp,
                R.color.btn_normal,
                R.color.btn_pressed,
                R.color.btn_disabled
        ));

        titleLeftView = findViewById(R.id.tv_iphonememo_edit_title_left);
        titleRightView = findViewById(R.id.tv_iphonememo_edit_title_right);
        contentEdit = findViewById(R.id.edit_content);
        Calendar calendar = Calendar.getInstance();
        // A new memo shows the current time and starts in done mode with share and trash disabled
        // until the first save creates a row.
        if (Intent.ACTION_INSERT.equals(getIntent().getAction())) {
            findViewById(R.id.dummy).setVisibility(View.GONE);
            dateText = formatDateTime(calendar);
            titleRightView.setText(dateText);
            titleView.setText(R.string.tv_newmemo);
            addButton.setBackgroundResource(R.drawable.button_right_bg_brown);
            addButton.setText(R.string.btn_complete);
            mode = "done";
            updateButtonStates(false, false);
        } else if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            if (getIntent().getData() == null) return;
            findViewById(R.id.dummy).setVisibility(View.VISIBLE);
            // The memo id is parsed from the last path segment of the URI, so the URI must end in
            // a numeric id.
            currentId = Integer.parseInt(getIntent().getData().getLastPathSegment());
            Cursor cursor = null;
            try {
                // The datetime > 0 filter means a trashed memo is not found, and the screen closes
                // instead of showing it.
                cursor = getContentResolver().query(getIntent().getData(), null, "datetime > 0", null, null);
                if (cursor == null || !cursor.moveToNext()) {
                    finish();
                    if (cursor != null) cursor.close();
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            String content = null;
            int contentIndex = cursor.getColumnIndex("content");
            if (contentIndex >= 0) content = cursor.getString(contentIndex);
            long memoDate = 0;
            int datetimeIndex = cursor.getColumnIndex("datetime");
            if (datetimeIndex >= 0) memoDate = cursor.getLong(datetimeIndex);
            // The stored datetime drives the header, the relative day label and the neighbour
            // queries below.
            memoTime = memoDate;
            calendar.setTimeInMillis(memoDate);
            cursor.close();
            dateText = formatDateTime(calendar);
            titleView.setText(StringUtil.truncate(content, 200));
            titleLeftView.setText(formatRelativeDate(memoDate));
            titleRightView.setText(dateText);
            // The text is set before the watcher is attached, so loading a memo does not trigger
            // the debounced handling or the complete mode.
            contentEdit.setText(content);
            cursor = null;
            try {
                // The nearest newer memo is the one with the smallest datetime above this memo's,
                // found by ascending order limited to one row.
                cursor = getContentResolver().query(MemoColumns.CONTENT_URI, null, "datetime > " + memoDate + " AND datetime > 0", null, "datetime ASC LIMIT 1");
                if (cursor != null && cursor.getCount() != 0) {
                    previousButton.setEnabled(true);
                    cursor.moveToNext();
                    int idIndex = cursor.getColumnIndex("_id");
                    if (idIndex >= 0) {
                        previousId = cursor.getInt(idIndex);
                    } else {
                        previousId = NO_ID;
                    }
                } else {
                    previousButton.setEnabled(false);
                    previousId = NO_ID;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                previousButton.setEnabled(false);
                previousId = NO_ID;
            } finally {
                if (cursor != null) cursor.close();
            }
            cursor = null;
            try {
                // The nearest older memo is the one with the largest datetime below this memo's,
                // found by descending order limited to one row.
                cursor = getContentResolver().query(MemoColumns.CONTENT_URI, null, "datetime < " + memoDate + " AND datetime > 0", null, "datetime DESC LIMIT 1");
                if (cursor != null && cursor.getCount() != 0) {
                    nextButton.setEnabled(true);
                    cursor.moveToNext();
                    int idIndex = cursor.getColumnIndex("_id");
                    if (idIndex >= 0) {
                        nextId = cursor.getInt(idIndex);
                    } else {
                        nextId = NO_ID;
                    }
                } else {
                    nextButton.setEnabled(false);
                    nextId = NO_ID;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                nextButton.setEnabled(false);
                nextId = NO_ID;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        textWatcher = new TextChangeWatcher();
        contentEdit.addTextChangedListener(textWatcher);

        final WeakReference<MemoEdit> weakActivity = new WeakReference<>(this);
        // For a new memo the keyboard is shown after 800 ms; the weak reference lets the callback
        // return early once the activity is gone.
        if (Intent.ACTION_INSERT.equals(getIntent().getAction())) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (weakActivity.get() == null) return;
                    if (contentEdit != null && inputMethodManager != null) {
                        contentEdit.requestFocus();
                        inputMethodManager.showSoftInput(contentEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 800L);
        }
        // Recorded so that previous and next ignore clicks in the first 400 ms after opening.
        lastOpenTime = System.currentTimeMillis();
        // The undo manager is obtained through the fragment manager and binds to contentEdit via
        // getEditTextForRunDo.
        undoManager = RunDo.Factory.getInstance(getSupportFragmentManager());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Pending debounced messages are dropped so handleTextChanged does not run after the
        // activity is destroyed.
        if (messageHandler != null && messageHandler.hasMessages(MSG_TEXT_CHANGED)) {
            messageHandler.removeMessages(MSG_TEXT_CHANGED);
        }
        try {
            undoManager.clearAllQueues();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_undo) {
            // If the caret was at the end before undo or redo, it is put back at the end of the
            // changed text.
            boolean isEditPosAtEnd = contentEdit.getSelectionEnd() == contentEdit.length();
            undoManager.undo();
            if (isEditPosAtEnd) contentEdit.setSelection(contentEdit.length());
        } else if (id == R.id.action_redo) {
            boolean isEditPosAtEnd = contentEdit.getSelectionEnd() == contentEdit.length();
            undoManager.redo();
            if (isEditPosAtEnd) contentEdit.setSelection(contentEdit.length());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Navigation handlers set jumpAction after saving or trashing themselves, so the save here
        // is skipped in that case.
        if (!jumpAction.equals("intent_jumpto_memo")) {
            saveOrDeleteMemo();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Gives the recents entry the app name, the launcher icon and a white colour.
        setTaskDescription(new ActivityManager.TaskDescription(
                getString(R.string.app_name),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),
                Color.WHITE));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // When BundleUtil reports the saved state above 1024 * 200, the view hierarchy entry is
        // removed and the screen closes rather than keep the oversized state.
        if (BundleUtil.getSize(outState) > 1024 * 200) {
            outState.remove("android:viewHierarchyState");
            this.finish();
        }
    }

    /**
     * Empty text deletes the stored row if there is one; otherwise the memo is saved only in done
     * mode, so an unedited memo in add mode is left untouched.
     */
    private void saveOrDeleteMemo() {
        String content = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
        if (content.equals("")) {
            if (currentId != NO_ID) {
                getContentResolver().delete(ContentUris.withAppendedId(MemoColumns.CONTENT_URI, currentId), null, null);
            }
        } else if (mode.equals("done")) {
            saveMemoToDb();
        }
    }

    /**
     * Runs on the main thread 300 ms after the last edit; s is the live editable, so it holds the
     * text as of that moment.
     */
    private void handleTextChanged(CharSequence s) {
        if (textWatcher != null) {
            String text = s.toString();
            // The header title shows the text truncated by StringUtil.truncate with a limit of
            // 200.
            titleView.setText(StringUtil.truncate(text, 200));
            // The first edit after opening or after completing swaps in the complete button and
            // the more button; the flag makes this happen once per editing round.
            if (textWatcher.showCompleteButton) {
                if (!toolbarHidden && toolbar != null) {
                    // 显示更多按钮，隐藏备忘录按钮
                    moreButton.setVisibility(View.VISIBLE);
                    memoButton.setVisibility(View.GONE);
                }
                addButton.setBackgroundResource(R.drawable.button_right_bg_brown);
                addButton.setText(R.string.btn_complete);
                mode = "done";
                textWatcher.showCompleteButton = false;
            }
            // Only the first non-blank text triggers this automatic save, which gives a new memo
            // its row and enables share and trash; later saves come from complete, navigation or
            // onPause.
            if (textWatcher.pendingAutoSave && !text.trim().equals("")) {
                saveMemoToDb();
                updateButtonStates(true, true);
                textWatcher.pendingAutoSave = false;
            }
        }
    }

    /**
     * Holds the activity weakly so a delayed message does not keep a finished activity alive, and
     * ignores messages once it has been collected.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<MemoEdit> activityRef;
        
        MessageHandler(MemoEdit activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void handleMessage(@NonNull Message msg) {
            MemoEdit activity = activityRef.get();
            if (activity == null) {
                return;
            }
            
            switch (msg.what) {
                case MSG_TEXT_CHANGED:
                    Object obj = msg.obj;
                    if (obj instanceof CharSequence) {
                        activity.handleTextChanged((CharSequence) obj);
                    }
                    break;
            }
        }
    }

    /**
     * Builds one icon drawable whose tint follows the button state: the disabled colour when
     * disabled, the pressed colour when pressed, otherwise the normal colour.
     */
    private Drawable createTintedButtonBackground(
            Context context,
            @DrawableRes int drawableRes,
            @ColorRes int normalColor,
            @ColorRes int pressedColor,
            @ColorRes int disabledColor
    ) {
        // 加载原始drawable
        Drawable originalDrawable = ContextCompat.getDrawable(context, drawableRes);

        // 创建颜色状态列表
        int[] colors = new int[]{
                ContextCompat.getColor(context, disabledColor),
                ContextCompat.getColor(context, pressedColor),
                ContextCompat.getColor(context, normalColor)
        };

        // 定义对应的状态
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},  // 禁用状态
                new int[]{android.R.attr.state_pressed},   // 按下状态
                new int[]{}                                // 默认状态
        };

        // 创建ColorStateList
        ColorStateList colorStateList = new ColorStateList(states, colors);

        // 创建状态drawable
        StateListDrawable stateDrawable = new StateListDrawable();
        // The same drawable serves every state; the colour difference comes only from the tint
        // list applied below.
        stateDrawable.addState(states[0], originalDrawable);  // disabled
        stateDrawable.addState(states[1], originalDrawable);  // pressed
        stateDrawable.addState(states[2], originalDrawable);  // default

        // 应用着色
        Drawable coloredDrawable = DrawableCompat.wrap(stateDrawable.getConstantState() != null
                ? stateDrawable.getConstantState().newDrawable()
                : stateDrawable).mutate();

        // ColorStateList takes the first matching state, so disabled comes before pressed and the
        // empty default set, which matches any state, is last.
        DrawableCompat.setTintList(coloredDrawable, colorStateList);

        return coloredDrawable;
    }

    /**
     * Gives a day label relative to the start of today: for a memo 30 hours before that midnight,
     * 30 / 24 = 1 plus 1 gives "2" followed by the days-before suffix.
     */
    private String formatRelativeDate(long timeMillis) {
        Calendar nowDate = Calendar.getInstance();
        nowDate.set(nowDate.get(Calendar.YEAR), nowDate.get(Calendar.MONTH), nowDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long diffMillis = nowDate.getTimeInMillis() - timeMillis;
        // A time after today's midnight is today, and one less than a full day before it is
        // yesterday.
        if (diffMillis < 0) {
            return getResources().getString(R.string.tv_today);
        }
        if (diffMillis / (1000 * 3600 * 24) == 0) {
            return getResources().getString(R.string.tv_yesterday);
        }
        return diffMillis / (1000 * 3600 * 24) + 1 + getResources().getString(R.string.tv_beforedays);
    }

    /**
     * For 5 March at 9:07 in the current year this gives "3", the month suffix, "5", the day
     * suffix, a space, "09", the colon string and "07", with hour and minute padded to two digits.
     */
    private String formatDateTime(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
        int minute = calendar.get(Calendar.MINUTE);
        String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
        // The year prefix is shown only for dates outside the current year.
        return (year == Calendar.getInstance().get(Calendar.YEAR) ? "" : year + getResources().getString(R.string.tv_year)) + month + getResources().getString(R.string.tv_month) + day
                + getResources().getString(R.string.tv_day) + " " + hourStr + getResources().getString(R.string.tv_colon) + minuteStr;
    }

    /**
     * Sets both the tag and the enabled state of the four bottom buttons, so a disabled button
     * also carries the tag -1 that onClick ignores; previous and next follow the current neighbour
     * ids.
     */
    private void updateButtonStates(boolean shareEnabled, boolean trashEnabled) {
        if (previousId != NO_ID) {
            previousButton.setTag(TAG_PREVIOUS);
            previousButton.setEnabled(true);
        } else {
            previousButton.setTag(-1);
            previousButton.setEnabled(false);
        }
        if (shareEnabled) {
            shareButton.setTag(TAG_SHARE);
            shareButton.setEnabled(true);
        } else {
            shareButton.setTag(-1);
            shareButton.setEnabled(false);
        }
        if (trashEnabled) {
            trashButton.setTag(TAG_TRASH);
            trashButton.setEnabled(true);
        } else {
            trashButton.setTag(-1);
            trashButton.setEnabled(false);
        }
        if (nextId != NO_ID) {
            nextButton.setTag(TAG_NEXT);
            nextButton.setEnabled(true);
        } else {
            nextButton.setTag(-1);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Stamps the memo with the current time, so after a save it is the newest memo and its
     * neighbours are recomputed from that time.
     */
    private void saveMemoToDb() {
        Cursor cursor = null;
        try {
            String content = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("content", content);
            values.put("datetime", now);
            // The first save of a new memo inserts a row and then turns the intent into
            // ACTION_EDIT with the new URI, so later saves update that same row.
            if (Intent.ACTION_INSERT.equals(getIntent().getAction())) {
                try {
                    Uri uri = getContentResolver().insert(MemoColumns.CONTENT_URI, values);
                    // With no row created the id stays NO_ID and memoTime 0, so trash later falls
                    // back to the current time.
                    if (uri == null) {
                        currentId = NO_ID;
                        memoTime = 0;
                    } else {
                        getIntent().setAction(Intent.ACTION_EDIT);
                        getIntent().setData(uri);
                        currentId = Integer.parseInt(uri.getLastPathSegment());
                        memoTime = now;
                    }
                } catch (Exception e) {
                    currentId = NO_ID;
                    memoTime = 0;
                }
            } else if (Intent.ACTION_EDIT.equals(getIntent().getAction()) && getIntent().getData() != null) {
                // memoTime moves to the new time only when a row was actually updated.
                int rows = getContentResolver().update(getIntent().getData(), values, null, null);
                if (rows > 0) {
                    memoTime = now;
                }
            }

            try {
                // The nearest older memo becomes next; no live memo is newer than one just stamped
                // with the current time, so previous is cleared.
                cursor = getContentResolver().query(MemoColumns.CONTENT_URI, null, "datetime < " + now + " AND datetime > 0", null, "datetime DESC LIMIT 1");
                if (cursor == null || cursor.getCount() == 0) {
                    nextButton.setEnabled(false);
                    nextId = NO_ID;
                } else {
                    nextButton.setEnabled(true);
                    cursor.moveToNext();
                    int idIndex = cursor.getColumnIndex("_id");
                    if (idIndex >= 0) {
                        nextId = cursor.getInt(idIndex);
                    } else {
                        nextId = NO_ID;
                    }
                    previousId = NO_ID;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                nextButton.setEnabled(false);
                previousButton.setEnabled(false);
                nextId = NO_ID;
                previousId = NO_ID;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Share and trash are enabled now that the memo is stored, and the tags are refreshed
            // from the new neighbour ids.
            updateButtonStates(true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class TextChangeWatcher implements TextWatcher {
        /**
         * showCompleteButton arms the switch into done mode on the next edit; pendingAutoSave arms
         * the one automatic save of the first non-blank text.
         */
        private boolean showCompleteButton = true, pendingAutoSave = true;

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change drops the pending message and posts a new one, so during steady typing
            // handleTextChanged runs once, 300 ms after the last keystroke.
            if (messageHandler != null) {
                if (messageHandler.hasMessages(MSG_TEXT_CHANGED)) {
                    messageHandler.removeMessages(MSG_TEXT_CHANGED);
                }
                Message msg = Message.obtain(messageHandler);
                msg.what = MSG_TEXT_CHANGED;
                msg.obj = s;
                messageHandler.sendMessageDelayed(msg, TEXT_CHANGE_DELAY);
            }
        }
    }
}
