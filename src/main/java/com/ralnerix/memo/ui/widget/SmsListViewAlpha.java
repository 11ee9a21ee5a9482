/*
 * Dims part of its parent with a translucent rectangle. The rectangle runs from below the first
 * row of the ListView that is the parent's first child down to the parent's bottom, so that row
 * stays undimmed. If the parent has a different structure, the exception is printed and nothing is
 * drawn.
 */
package com.ralnerix.memo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SmsListViewAlpha extends View {
    final RectF rect = new RectF();
    final Paint paint = new Paint();

    public SmsListViewAlpha(Context context) {
        this(context, null);
    }

    public SmsListViewAlpha(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmsListViewAlpha(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // The paint's default color is black, so alpha 110 of 255 gives a dark veil that is
            // about 43% opaque.
            paint.setAlpha(110);
            paint.setAntiAlias(true);
            int parentWidth = ((ViewGroup) getParent()).getWidth();
            int parentHeight = ((ViewGroup) getParent()).getHeight();
            int boundTop = ((ListView) ((ViewGroup) getParent()).getChildAt(0)).getChildAt(0).getHeight();
            // The rectangle uses the parent's size but is drawn in this view's own canvas.
            rect.set(0, boundTop, parentWidth, parentHeight);
            canvas.drawRect(rect, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
