/*
 * Draws the superclass's bar first, then centres the current text over it with a black
 * anti-aliased paint. Both setters call invalidate, so the next draw shows the change.
 */
package ru.calmetro.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with a text drawn over its middle.
 */
public class TextProgressBar extends ProgressBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
    }

    /**
     * Synchronized like onDraw, so the text cannot change while a draw is measuring it.
     */
    public synchronized void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Example: width 200 and text width 60 give x = 70; height 20 and text height 10 give a
        // baseline at 15, roughly centring the glyph bounds.
        canvas.drawText(text, (getWidth() - bounds.width()) / 2f,
                (getHeight() + bounds.height()) / 2f, textPaint);
    }
}
