package com.ralnerix.memo.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnerix.memo.R;

public class MemoListView extends ListView {
    private static final String TAG = "MemoListView";
    private static final boolean DEBUG = false;
    private static final int SWIPE_X_VELOCITY = 600;
    private static final int SWIPE_Y_VELOCITY = 600;

    private VelocityTracker velocityTracker;
    private final int maxFlingVelocity;

    private OnBtnStateChangeListener stateChangeListener;
    /**
     * The last non-null click listener, restored once swiping ends, since the listener is set to
     * null while a row is swiped.
     */
    private AdapterView.OnItemClickListener itemClickListener; // used for backup.

    /**
     * Cleared by rows calling setSelectedRow(null) when they swipe back.
     */
    private MemoGenericView selectedRow; // row that was swiped last.
    private boolean itemClickEnabled = true;

    public MemoListView(Context context) {
        super(context);
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    public MemoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    public MemoListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    /**
     * Returns the MemoGenericView from the X, Y coordinate relative to
     * the ListView.
     *
     * @param x The x coordinate relative to the ListView.
     * @param y The y coordinate relative to the ListView.
     * @return The MemoGenericView found at the requested position in ListView
     *         coordinates, if one is found. Otherwise, null is returned.
     */
    public MemoGenericView findRowAt(int x, int y) {
        final int childCount = getChildCount();
        // A new Rect is allocated on each call, which includes every touch event.
        Rect bounds = new Rect();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof MemoGenericView) {
                MemoGenericView row = (MemoGenericView) child;
                row.getHitRect(bounds);
                // Hit rects are in this list's coordinates, which is why x and y must be relative
                // to the list.
                if (bounds.contains(x, y)) return row;
            }
        }
        return null;
    }

    public MemoGenericView getSelectedRow() {
        return selectedRow;
    }

    /**
     * Handles ACTION_DOWN, ACTION_UP and ACTION_CANCEL for swiping rows.
     *
     * @return whether the event is handled.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One tracker is kept per gesture and recycled on UP or CANCEL.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        int action = event.getAction();
        int x = (int) event.getX(), y = (int) event.getY();

        MemoGenericView row = findRowAt(x, y);
        // Touches off a row, or on a row whose second child is INVISIBLE, are consumed and go no
        // further, not even to the list's scrolling.
        if (row == null || row.getChildAt(1).getVisibility() == View.INVISIBLE) return true;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // While a row is swiped, a down touch only closes it and blocks the click and
                // swipe for the rest of this gesture.
                if (selectedRow != null) {
                    selectedRow.toggleSwipe();
                    setSelector(R.drawable.main_listview_bg);
                    itemClickEnabled = false;
                    return true;
                }
                setSelector(R.drawable.main_listview_bg);
                setOnItemClickListener(itemClickListener);
                itemClickEnabled = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocities are in pixels per second, capped at the system's maximum fling
                // velocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityX = (int) velocityTracker.getXVelocity();
                int velocityY = (int) velocityTracker.getYVelocity();

                // 释放速率追踪器。
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // A swipe needs mostly horizontal speed: for example 900 px/s across and 200 px/s
                // down counts, while 900 and 700 does not.
                if (Math.abs(velocityX) > SWIPE_X_VELOCITY && Math.abs(velocityY) < SWIPE_Y_VELOCITY) {
                    if (itemClickEnabled) {
                        row.toggleSwipe();
                        // A transparent selector and no click listener stop the swiped row from
                        // looking pressed or being clicked.
                        setSelector(R.drawable.transparent);
                        setOnItemClickListener(null);
                    }
                    // The list drops its pending tap and long-press checks for this gesture.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
        }

        return super.onTouchEvent(event);
    }

    public void setOnBtnStateChangeListener(OnBtnStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    /**
     * Set the listener that will be called when an item in the list has been clicked.
     *
     * @param listener The callback that will be invoked.
     */
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Null is not stored, so the saved listener survives while swiping clears it.
        if (listener != null) itemClickListener = listener;
        super.setOnItemClickListener(listener);
    }

    /**
     * Set the `selectedRow` MemoGenericView to indicate whether a row has been swiped.
     *
     * @param row {@code MemoGenericView}; the current swiped row.
     */
    public void setSelectedRow(MemoGenericView row) {
        this.selectedRow = row;

        // The listener receives true when a row is swiped and false when none is.
        if (stateChangeListener != null) stateChangeListener.onStateChanged(row != null);
    }

    public interface OnBtnStateChangeListener {
        void onStateChanged(boolean rowSwiped);
    }
}
