/*
 * Draws a slide page turn: the old and new pages sit side by side, offset by the horizontal gap
 * between the press point and the current touch point, with a drawn shadow at the seam.
 * startManualScrolling and scrollTo update mPressed and mTouch. On release, startAnimatedScrolling
 * picks the target page, chooses between finishing the turn and springing back, and hands the
 * remaining distance and a duration to the view widget. drawInternal redraws from the current
 * mTouch and mPressed, so the press point must be set first.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.core.view.ZLView.PageIndex;

class SlideAnimationProvider extends AnimationProvider {
    private static final GradientDrawable mEdgeLRShadowDrawable = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0x44000000, 0x00000000});

    private static final GradientDrawable mEdgeRLShadowDrawable = new GradientDrawable(
            GradientDrawable.Orientation.RIGHT_LEFT,
            new int[]{0x11000000, 0x00000000});

    /**
     * Signed horizontal step of the latest scrollTo call; its sign decides whether a release
     * finishes the turn or springs back.
     */
    private float mLastDistance;
    private final Paint myPaint = new Paint();

    SlideAnimationProvider(BitmapManager bitmapManager) {
        super(bitmapManager);
    }

    @Override
    protected void drawInternal(Canvas canvas) {
        final Bitmap from = getBitmapFrom();
        final Bitmap to = getBitmapTo();
        // Positive dX means a drag to the right, negative a drag to the left; 0 shows only the old
        // page.
        int dX = (int)(mTouch.x - mPressed.x);

        if(dX >= 0 && dX <= myWidth) {
            canvas.drawBitmap(from, 0, 0, myPaint);
            myPaint.setColor(0xFF7f7f7f);

            // The new page's rightmost dX columns are shown at the left edge, e.g. with width 1080
            // and dX 300, source x 780..1080 lands on 0..300.
            srcRect.set(to.getWidth() - dX, 0, to.getWidth(), to.getHeight());
            dstRect.set(0, 0, dX, canvas.getHeight());
            canvas.drawBitmap(to, srcRect, dstRect, myPaint);
            if (!ssp.isEnabled()) {
                myPaint.setColor(0xFF000000);
            }

            if(dX != 0) {
                drawEdge(canvas, dX);
            }
        } else if(dX < 0 && dX >= -myWidth) {
            canvas.drawBitmap(to, 0, 0, myPaint);

            myPaint.setColor(0xFF7f7f7f);

            canvas.drawBitmap(from, dX, 0, myPaint);
            if (!ssp.isEnabled()) {
                myPaint.setColor(0xFF000000);
            }

            // The old page has slid left by |dX|, so the seam is at dX + myWidth, e.g. 780 for dX
            // -300 and width 1080.
            drawEdge(canvas, dX + myWidth);
        } else {
            canvas.drawBitmap(to, 0, 0, myPaint);
        }
    }

    Rect srcRect = new Rect();
    Rect dstRect = new Rect();


    @Override
    protected void setupAnimatedScrollingStart(Integer speed, Integer duration) {
    }

    @Override
    void doStep() {
    }

    @Override
    public void startAnimatedScrolling(int x, int y, int speed) {
        // A tap with no movement gets a 1 pixel press offset, so getPageToScrollTo sees a
        // direction instead of returning current.
        if(mTouch.x == mPressed.x && mTouch.y == mPressed.y) {
            if(x < mPressed.x) {
                mPressed.x = x + 1;
            } else {
                mPressed.x = x - 1;
            }
        }
        myMode = Mode.AnimatedScrollingForward;

        final PageIndex index = getPageToScrollTo(x, y);
        if (index == PageIndex.current) {
            return;
        }

        ZLAndroidWidget widget = FBReaderApp.Instance().getViewWidget();
        if (widget == null) {
            return;
        }

        int dX, dY;
        if (index == PageIndex.next) {
            //x方向滑动
            dY = 0;
            // Remaining distance to a full turn. With width 1000, press 800 and touch 500, dX is
            // 700, so useTime is 700*800/1000 = 560 ms; a full width takes 800 ms.
            dX = myWidth - (int)(mPressed.x - mTouch.x);
            int useTime = dX * 800 / myWidth;

            //回弹效果
            if (mLastDistance > 0) {
                // Last step was rightward, so it springs back: +300 moves touch from 500 to 800,
                // the press point, leaving the old page whole. Otherwise -700 takes touch to -200,
                // a slide of the full -1000.
                myMode = Mode.AnimatedScrollingBackward;
                dX = myWidth - dX;
            } else {
                dX = -dX;
            }

            widget.startScroll((int)mTouch.x, 0, dX, dY, useTime);
        } else if (index == PageIndex.previous) {
            //x方向滑动
            dY = 0;
            // With width 1000, press 200 and touch 500, dX is 700; scrolling +700 puts touch 1000
            // right of the press, so the new page covers the screen.
            dX = myWidth + (int)(mPressed.x - mTouch.x);
            int useTime = (dX * 800 / myWidth) - 200;//200用作矫正处理

            if (mLastDistance < 0) {
                myMode = Mode.AnimatedScrollingBackward;
                // Last step was leftward, so it springs back by -(1000-700) = -300, returning
                // touch to the press point.
                dX = - (myWidth - dX);
            }

            widget.startScroll((int)mTouch.x, 0, dX, dY, useTime);
        }
    }

    @Override
    void scrollTo(float x, float y) {
        // Stored before mTouch.x is overwritten, so it holds the step from the previous touch.
        mLastDistance = x - mTouch.x;
        mTouch.x = x;
        mTouch.y = y;
    }

    @Override
    public void startAnimatedScrolling(PageIndex pageIndex, Integer xSpeed,
                                       Integer ySpeed, int speed) {
        // Turns a page with no drag. A synthetic press sits 1 pixel inside the edge, and xSpeed is
        // used as the starting touch x.
        myMode = Mode.AnimatedScrollingForward;

        if (pageIndex == null || pageIndex == PageIndex.current) {
            return;
        }

        ZLAndroidWidget widget = FBReaderApp.Instance().getViewWidget();
        if (widget == null) {
            return;
        }

        int dX, dY;
        if (pageIndex == PageIndex.next) {
            mPressed.x = myWidth - 1;
            mTouch.x = xSpeed;
        } else {
            mTouch.x = xSpeed;
            mPressed.x = 1;
        }

        if (pageIndex == PageIndex.next) {
            //x方向滑动
            dY = 0;
            // With press at myWidth-1, dX equals xSpeed+1; scrolling by its negative ends touch at
            // -1, a slide of exactly -myWidth.
            dX = myWidth - (int)(mPressed.x - mTouch.x);
            int useTime = dX * 800 / myWidth;

            dX = -dX;
            widget.startScroll((int)mTouch.x, 0, dX, dY, useTime);
        } else if (pageIndex == PageIndex.previous) {
            //x方向滑动
            dY = 0;
            dX = myWidth + (int)(mPressed.x - mTouch.x);
            int useTime = (dX * 800 / myWidth) - 200;//200用作矫正处理

            // Short distances give a negative time after the 200 subtraction; it is clamped to 20
            // ms.
            useTime = useTime < 0 ? 20 : useTime;
            widget.startScroll((int)mTouch.x, 0, dX, dY, useTime);
        }
    }

    @Override
    protected void startAnimatedScrollingInternal() {
    }

    @Override
    public void startManualScrolling(float x, float y) {
        myMode = Mode.ManualScrolling;
        // Cleared so a direction from an earlier gesture cannot cause a spring-back in this one.
        mLastDistance = 0;

        mPressed.x = x;
        mTouch.x = x;
        mPressed.y = y;
        mTouch.y = y;

        mTouch = adjust(mTouch);
        mPressed = adjust(mPressed);

    }

    @Override
    ZLView.PageIndex getPageToScrollTo(int x, int y) {
        final ZLView.PageIndex index;
        if (myDirection == null) {
            index = ZLView.PageIndex.current;
        } else {
            switch (myDirection) {
                case rightToLeft:
                    index = (mPressed.x < x) ? ZLView.PageIndex.previous : ZLView.PageIndex.next;
                    break;
                case leftToRight:
                    index = (mPressed.x < x) ? ZLView.PageIndex.next : ZLView.PageIndex.previous;
                    break;
                case up:
                    index = (mPressed.y < y) ? ZLView.PageIndex.previous : ZLView.PageIndex.next;
                    break;
                case down:
                    index = (mPressed.y < y) ? ZLView.PageIndex.next : ZLView.PageIndex.previous;
                    break;
                default:
                    index = ZLView.PageIndex.current;
                    break;
            }
        }
        return index;
    }

    private void drawEdge(Canvas canvas, int dX) {
        //虚假阴影的边
        canvas.save();
        mEdgeLRShadowDrawable.setBounds(dX, 0, dX + 45, canvas.getHeight());
        mEdgeLRShadowDrawable.draw(canvas);
        canvas.restore();

        canvas.save();
        mEdgeRLShadowDrawable.setBounds(dX - 15, 0, dX, canvas.getHeight());
        mEdgeRLShadowDrawable.draw(canvas);
        canvas.restore();
    }
}
