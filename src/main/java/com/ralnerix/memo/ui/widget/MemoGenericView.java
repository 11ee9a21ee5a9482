/*
 * Implements a memo list row whose swipe state slides the date label aside and reveals a delete
 * button. onFinishInflate looks up the three child views and the slide distance, and toggleSwipe
 * needs all of them. Every toggle reports the new state to the owning list through setSelectedRow,
 * so setParentList must be called first.
 */
package com.ralnerix.memo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnerix.memo.R;

/**
 * 列表项视图，整合了内容、日期字段及删除按钮的滑动操作。
 */
public class MemoGenericView  extends RelativeLayout {
    private static final long ANIMATION_DURATION = 160;
    /**
     * This is true while the delete button is revealed. The owning list's selected row is this
     * view while it is true, and null after it is cleared.
     */
    private boolean swiped = false;

    protected MemoListView parentList;

    protected TextView contentView;
    protected TextView dateView;
    protected Button deleteButton;

    private float dateTransDistance;

    public MemoGenericView(Context context) {
        super(context);
    }

    public MemoGenericView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemoGenericView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called after the view has been fully inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = findViewById(R.id.tv_iphonememo_main_listitem_content);
        dateView = findViewById(R.id.tv_iphonememo_main_listitem_date);
        deleteButton = findViewById(R.id.btn_iphonememo_memolist_item_delete);

        // The horizontal distance the date label moves left while the row is swiped.
        dateTransDistance = getResources().getDimension(R.dimen.listitem_date_trans_distance);
    }

    public void setParentList(MemoListView parentList) {
        this.parentList = parentList;
    }

    /**
     * @return  whether this swiped.
     */
    public boolean isSwiped() {
        return swiped;
    }

    /**
     * toggle swipe status.
     */
    public void toggleSwipe() {
        int visibility = View.VISIBLE;
        Animation dateTransAnim, btnTransAnim;

        if (!swiped) {
            swiped = true;
            parentList.setSelectedRow(this);
            dateTransAnim = new TranslateAnimation(0, -dateTransDistance, 0, 0);
            // The button starts offset by its own measured width and slides back to its place. For
            // example, a 120 px wide button moves from +120 to 0.
            btnTransAnim = new TranslateAnimation(deleteButton.getMeasuredWidth(), 0, 0, 0);
        } else {
            swiped = false;
            visibility = View.INVISIBLE;
            parentList.setSelectedRow(null);
            dateTransAnim = new TranslateAnimation(-dateTransDistance, 0, 0, 0);
            btnTransAnim = new TranslateAnimation(0, deleteButton.getMeasuredWidth(), 0, 0);
        }

        dateTransAnim.setDuration(ANIMATION_DURATION);
        // fillAfter keeps the date at its shifted position after the 160 ms animation. A
        // TranslateAnimation moves only the drawing, not the layout.
        dateTransAnim.setFillAfter(true);
        dateView.startAnimation(dateTransAnim);

        btnTransAnim.setDuration(ANIMATION_DURATION);
        deleteButton.startAnimation(btnTransAnim);

        // Hiding the button right after starting its slide-out does not cut the animation short,
        // because a parent keeps drawing a child while that child has an animation.
        deleteButton.setVisibility(visibility);
    }
}
