/*
 * Lets touches that no child of this layout consumes fall through to one chosen descendant view.
 * Each event is first offered to the normal child dispatch. Only when that returns false are the
 * event's coordinates shifted into the recipient's space and the event handed to it. With no
 * recipient set, the layout behaves as a plain LinearLayout.
 */
package com.ralnerix.memo.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Virtual touch recipient for touch events.
 */
public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout {
    /**
     * A reused scratch rectangle, so no allocation happens per touch event.
     */
    private final Rect offsetRect = new Rect();

    private View defaultTouchRecepient;

    public LinearLayoutWithDefaultTouchRecepient(Context context) {
        super(context);
    }

    public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return whether the event is handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 如果沒有 defaultTouchRecepient，直接返回父方法。
        if (defaultTouchRecepient == null) {
            return super.dispatchTouchEvent(event);
        }
        // 如果父方法已處理該事件，直接返回 true。
        if (super.dispatchTouchEvent(event)) {
            return true;
        }
        // 將座標轉換到 defaultTouchRecepient 的座標系後再分派給它。
        offsetRect.set(0, 0, 0, 0);
        // The rect starts at zero, so afterwards its left and top hold the shift into the
        // recipient's coordinates. For example, a recipient at (20, 50) turns a touch at (30, 80)
        // into (10, 30). The recipient must be a descendant of this layout.
        offsetRectIntoDescendantCoords(defaultTouchRecepient, offsetRect);
        // This mutates the caller's event in place; the normal dispatch has already seen the
        // original coordinates.
        event.setLocation(event.getX() + offsetRect.left, event.getY() + offsetRect.top);
        return defaultTouchRecepient.dispatchTouchEvent(event);
    }

    /**
     * call this to set the default touch recipient
     */
    public void setDefaultTouchRecepient(View defaultTouchRecepient) {
        this.defaultTouchRecepient = defaultTouchRecepient;
    }

}
