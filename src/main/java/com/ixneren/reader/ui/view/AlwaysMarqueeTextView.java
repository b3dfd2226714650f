/*
 * Keeps the text scrolling sideways whether or not the view has focus, using a Runnable that
 * reposts itself. onMeasure parks the start one view-width to the right and resetScroll measures
 * the text. startScroll then posts run, which moves one pixel per call and reposts every 10 ms
 * until stopScroll sets the stop flag.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * AlwaysMarqueeTextView
 * textView始终保持滚动状态，不论textView是否获得了焦点
 */
public class AlwaysMarqueeTextView extends TextView implements Runnable {

    private boolean stopped;
    private int textWidth;
    private int scrollOffset;
    private boolean marqueeEnabled;

    public AlwaysMarqueeTextView(Context context) {
        super(context);
        this.stopped = false;
        this.marqueeEnabled = false;
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.stopped = false;
        this.marqueeEnabled = false;
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.stopped = false;
        this.marqueeEnabled = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A negative offset starts the text just past the right edge, so it enters from the right.
        this.scrollOffset = -getWidth();
    }

    private void getTextWidth() {
        Paint paint = this.getPaint();
        String str = this.getText().toString();
        this.textWidth = (int) paint.measureText(str);
    }

    @Override
    public void run() {
        if (textWidth > getWidth()) {
            scrollOffset += 1; // scroll speed
            this.scrollTo(scrollOffset, 0);
        }

        // Example: with a width of 300 and text 500 px wide, the offset runs from -300 up to 500
        // and then jumps back to -300, so one pass is 800 steps.
        if (getScrollX() >= textWidth) {
            scrollTo(-getWidth(), 0);
            scrollOffset = -getWidth();
        }

        if(stopped) {
            scrollTo(0, 0);
        } else {
            postDelayed(this, 10); // scroll frequency, time gap
        }
    }

    public void startScroll() {
        stopped = false;
        // Removing any pending post first keeps only one loop running, so repeated calls do not
        // speed up the scroll.
        removeCallbacks(this);
        post(this);
    }

    public void stopScroll() {
        stopped = true;
        removeCallbacks(this);
    }

    public void resetScroll() {
        scrollOffset = 0;
        // textWidth is measured only here, so call this after changing the text.
        getTextWidth();
        startScroll();
    }
}
