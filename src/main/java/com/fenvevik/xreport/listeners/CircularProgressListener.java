/*
 * The three setters store a value and call invalidate, and onDraw recomputes all geometry from the
 * current size on each pass. A grey track circle is drawn first. A coloured arc starting at twelve
 * o'clock follows, whose sweep is current/max of 360 degrees capped at full. The formatted current
 * value is drawn last, centred.
 */
package com.fenvevik.xreport.listeners;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.adapter.IntegerFormatter;

/**
 * A ring whose arc shows current/max, with the formatter's text for the current value in the
 * centre. A max of 0 or less draws an empty ring.
 */
public class CircularProgressListener extends View {

    /**
     * Turns the current value into the centre text, for example whole numbers or percentages.
     */
    public interface NumberFormatter {
        String format(double value);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private double maxProgress;
    private double currentProgress;
    /**
     * Stays the IntegerFormatter until setProgressTextAdapter replaces it.
     */
    private NumberFormatter formatter = new IntegerFormatter();

    public CircularProgressListener(Context context) {
        this(context, null);
    }

    public CircularProgressListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0xE1, 0x30, 0x6C));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setMaxProgress(double maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setCurrentProgress(double currentProgress) {
        this.currentProgress = currentProgress;
        invalidate();
    }

    public void setProgressTextAdapter(NumberFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For a 240x120 view, size is 120 and stroke 10, so the bounds are 65,5 to 175,115. The
        // half-stroke inset keeps the thick line inside the view.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        arcBounds.set(left, top, left + size - stroke, top + size - stroke);
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        canvas.drawOval(arcBounds, trackPaint);

        // Skipping the arc when max is 0 or less avoids dividing by zero.
        if (maxProgress > 0) {
            // Current 30 of max 120 gives 90 degrees. Values above max are capped at 360, while
            // the text still shows the raw current value.
            float sweep = (float) (360 * Math.min(currentProgress / maxProgress, 1));
            canvas.drawArc(arcBounds, -90, sweep, false, arcPaint);
        }

        textPaint.setTextSize(size / 5f);
        // ascent is negative and descent positive, so taking half their sum off the centre line
        // centres the glyphs vertically.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(formatter.format(currentProgress), getWidth() / 2f, baseline, textPaint);
    }
}
