/*
 * Draws ruled lines in an editable text field, then the text over them. Each laid-out text line
 * gets a line just below its baseline. Evenly spaced lines then fill the rest of the view's
 * height. The constructor also sets a custom cursor drawable by reflection. Exceptions thrown
 * while dispatching touches or drawing are printed and swallowed.
 */
package com.ralnerix.memo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.ralnerix.memo.R;

import java.lang.reflect.Field;

/**
 * 定制带行线的 EditText；基于 onDraw 完成。
 */
public class LinedEditText extends AppCompatEditText {
    private final Rect lineBounds = new Rect();
    private final Paint linePaint = new Paint();
    private final float basicLineOffset;
    private final float lineDistance;

    /**
     * The number of rows that fit the view. It is computed on the first draw where it is still
     * zero and cached after that; for example, a 480 px height with 40 px spacing gives 12.
     */
    private int visibleLines;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(1450340481);

        basicLineOffset = getResources().getDimension(R.dimen.linededittext_basicline);
        lineDistance = getResources().getDimension(R.dimen.linededittext_linedistance);

        try {
            // Writes the edit_cursor drawable id into TextView's private cursor-drawable field.
            // Any failure, including the field being absent, is ignored so construction still
            // succeeds.
            Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableRes.setAccessible(true);
            cursorDrawableRes.set(this, R.drawable.edit_cursor);
        } catch (Exception | Error ignore) { }
    }

    /**
     * @return whether the event is handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // If the text view throws while handling a touch, the exception is printed and the
            // event is reported as unhandled.
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (visibleLines == 0) visibleLines = (int) (getHeight() / lineDistance);

            int count = getLineCount();
            // 繪製實際存在的行。
            for (int i = 0; i < count; i++) {
                // getLineBounds returns the baseline and fills lineBounds, so its right edge also
                // serves as the line width for the blank rows below.
                float y = getLineBounds(i, lineBounds);
                // The line sits one pixel below the baseline so it does not cut through
                // descenders.
                canvas.drawLine(0, y + 1, lineBounds.right, y + 1, linePaint);
            }
            // 繪製剩餘空白區域的行線。
            if (count < visibleLines) {
                for (int i = count; i < visibleLines; i++) {
                    // Blank rows continue at a fixed spacing. For example, with a 30 px offset and
                    // 40 px spacing, row 3 lands at 150 px.
                    float y = basicLineOffset + i * lineDistance;
                    canvas.drawLine(0, y + 1, lineBounds.right, y + 1, linePaint);
                }
            }

            // The text is drawn last so that it sits on top of the ruled lines.
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
