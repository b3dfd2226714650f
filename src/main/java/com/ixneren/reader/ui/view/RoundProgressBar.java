/*
 * Draws a circular progress ring: a light-gray full circle with an orange arc on top whose sweep
 * is progress/max of 360 degrees, starting at 12 o'clock. Each setter stores its value and
 * invalidates, and onDraw recomputes the geometry from the current size on every frame.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色底环上画 progress/max 的一段弧
 */
public class RoundProgressBar extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped against the max at call time, so call setMax first; with max 100,
        // setProgress(150) stores 100 and setProgress(-5) stores 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        // Inset by half the stroke width so the stroke is not clipped: a 100x60 view at density 2
        // has a 6px stroke, radius 30 - 3 = 27, and the oval spans x 23..77, y 3..57.
        float radius = Math.min(getWidth(), getHeight()) / 2f - half;
        oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        paint.setColor(Color.parseColor("#ff7f00"));
        // -90 starts at the top; progress 25 of 100 sweeps 90 degrees clockwise, and a max of 0 or
        // less draws no arc instead of dividing by zero.
        canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
    }
}
