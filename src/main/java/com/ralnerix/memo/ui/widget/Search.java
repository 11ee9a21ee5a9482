/*
 * Builds a search bar in code: a FrameLayout holding a stretched background image and a
 * single-line autocomplete input, plus a clear button. The clear button is attached the first time
 * the text changes. Each edit toggles the clear button and the input's right padding, then reports
 * the text to the listener. The first focus change enters search mode, notifies the listener, and
 * narrows the background to make room for a cancel view. resetSearch clears the text and restores
 * the full width. The layout math needs the parent to be a ViewGroup containing the cancel view's
 * id.
 */
package com.ralnerix.memo.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import com.ralnerix.memo.R;

public class Search extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "Search";
    private static final boolean DEBUG = false;

    private OnIphoneSearchListener searchListener;

    private ImageView backgroundImage;
    private ImageView clearButton;

    private AppCompatAutoCompleteTextView searchInput;
    private FrameLayout searchContainer;

    /**
     * This is true from the first focus change until resetSearch. It makes the shrink animation
     * and the onSearchFocus callback happen once per search session.
     */
    private boolean searchActive;

    /**
     * The same attrs are applied to the container, the background and the input. The clear button
     * is created last and is not attached here.
     */
    private void initViews(Context context, AttributeSet attrs) {
        // Container view
        searchContainer = new FrameLayout(context, attrs);

        // Background view
        backgroundImage = new ImageView(context, attrs);
        backgroundImage.setBackgroundResource(R.drawable.search_bg);
        // FIT_XY stretches the image across the container, so the later horizontal ScaleAnimation
        // visibly narrows it.
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        imageParams.gravity = Gravity.CENTER_VERTICAL;
        searchContainer.addView(backgroundImage, imageParams);

        // Search view
        searchInput = new AppCompatAutoCompleteTextView(context, attrs);
        searchInput.setTextColor(Color.BLACK);
        searchInput.setHint(R.string.btn_search);
        searchInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.royal_gray));
        searchInput.setTextSize(14.0f);
        searchInput.setSingleLine();

        Drawable searchIcon = ContextCompat.getDrawable(context, R.drawable.search_search);
        searchInput.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // On the first edit, the clear button is attached to the right edge of this
                    // layout, centered vertically. Its right margin is the cancel view's width
                    // plus four right margins; for example, 100 + 4 × 10 = 140 px.
                    if (indexOfChild(clearButton) == -1) {
                        LayoutParams buttonParams = new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);

                        int cancelWidth = ((ViewGroup) getParent()).findViewById(R.id.btn_iphonememo_memolist_cancel_search).getWidth();
                        int awayOffset = (int) (cancelWidth + getResources().getDimension(R.dimen.search_right_margin) * 4);
                        buttonParams.rightMargin = awayOffset;
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
                        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
                        addView(clearButton, buttonParams);
                    }

                    // Null or empty text hides the clear button.
                    boolean clearVisible = (s != null && !s.toString().equals(""));

                    if (clearVisible) {
                        int cancelWidth = ((ViewGroup) getParent()).findViewById(R.id.btn_iphonememo_memolist_cancel_search).getWidth();
                        float awayOffsetFloat = cancelWidth + 4 * getResources().getDimension(R.dimen.search_right_margin);
                        // The padding is 1.5 times that offset, so 140 becomes 210 px. This keeps
                        // typed text from running under the clear button.
                        int awayOffset = (int) (awayOffsetFloat * 1.5f);
                        searchInput.setPadding(0, 0, awayOffset, 0);
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        searchInput.setPadding(0, 0, 0, 0);
                        clearButton.setVisibility(View.INVISIBLE);
                    }

                    // The listener gets the full text and whether it is non-empty. Any exception
                    // in this block, including one from the listener, is printed and swallowed.
                    if (s != null) {
                        searchListener.onSearchTextChanged(clearVisible, s.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hasFocus is not checked, so the first focus change of either kind starts search
                // mode.
                if (!searchActive) {
                    searchActive = true;

                    if (searchListener != null) {
                        searchListener.onSearchFocus();
                    }

                    int cancelWidth = ((ViewGroup) getParent()).findViewById(R.id.btn_iphonememo_memolist_cancel_search).getWidth();
                    float searchMargin = cancelWidth + 2 * getResources().getDimension(R.dimen.search_right_margin);
                    // The scale leaves room for the cancel view plus two margins. For example,
                    // with a 600 px width, a 100 px cancel view and a 10 px margin, the scale is
                    // (600 − 120) / 600 = 0.8.
                    float backgroundScale = (getWidth() - searchMargin) * 1.0f / getWidth();

                    Animation scaleAnim = new ScaleAnimation(1.0f, backgroundScale, 1.0f, 1.0f);
                    scaleAnim.setFillAfter(true);
                    scaleAnim.setDuration(300);
                    backgroundImage.startAnimation(scaleAnim);
                }
            }
        });

        // A transparent background lets the stretched image show through behind the input.
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setMaxLines(1);
        searchInput.setMinLines(1);

        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        searchParams.gravity = Gravity.CENTER_VERTICAL;

        searchContainer.addView(searchInput, searchParams);

        // Container view
        LayoutParams containerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        containerParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);

        // The container padding insets the background and the input by the left and right margins.
        searchContainer.setPadding((int) getResources().getDimension(R.dimen.search_left_margin),
                0,
                (int) getResources().getDimension(R.dimen.search_right_margin),
                0);
        addView(searchContainer, containerParams);

        // 清除按钮。
        clearButton = new ImageView(context);
        clearButton.setImageResource(R.drawable.ic_clear_grey);
        clearButton.setVisibility(View.INVISIBLE);
        // Clicks on the clear button go to onClick below.
        clearButton.setOnClickListener(this);
    }

    public Search(Context context) {
        // Passes null attrs, so the child views get default styling.
        this(context, null);
    }

    public Search(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public ListAdapter getAdapter() {
        return searchInput.getAdapter();
    }

    @Override
    public void onClick(View v) {
        if (searchInput != null) {
            // Clearing the text fires the text watcher, which also resets the padding and reports
            // empty text to the listener.
            searchInput.setText(null);
        }

        if (clearButton != null) {
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * AutoCompleteTextView needs an adapter that is also Filterable so it can filter suggestions
     * as the user types.
     */
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        searchInput.setAdapter(adapter);
    }

    public void setOnIphoneSearchListener(OnIphoneSearchListener listener) {
        searchListener = listener;
    }

    /**
     * Reset the search bar to its initial state. Exit search mode.
     */
    public void resetSearch() {
        // The text is cleared first, so the listener hears about the empty text. clearFocus runs
        // while searchActive is still true, so the focus-loss callback does not restart search
        // mode.
        searchInput.setText(null);
        searchInput.clearFocus();
        searchActive = false;

        int cancelWidth = ((ViewGroup) getParent()).findViewById(R.id.btn_iphonememo_memolist_cancel_search).getWidth();
        float searchMargin = cancelWidth + 2 * getResources().getDimension(R.dimen.search_right_margin);
        float backgroundScale = (getWidth() - searchMargin) * 1.0f / getWidth();

        // This reverses the focus animation, scaling from the same computed value back to full
        // width. The value matches only if the widths have not changed since the focus change.
        Animation scaleAnim = new ScaleAnimation(backgroundScale, 1.0f, 1.0f, 1.0f);
        scaleAnim.setFillAfter(true);
        scaleAnim.setDuration(300);
        backgroundImage.startAnimation(scaleAnim);
    }

    public interface OnIphoneSearchListener {
        void onSearchFocus();
        /**
         * onSearchFocus fires when search mode starts. onSearchTextChanged fires on every text
         * change.
         */
        void onSearchTextChanged(boolean hasText, String constraint);
    }
}
