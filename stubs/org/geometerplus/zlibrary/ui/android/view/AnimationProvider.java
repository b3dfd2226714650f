/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import org.geometerplus.fbreader.fbreader.ScrollingPreferences;
import org.geometerplus.zlibrary.core.view.ZLView;

/**
 * Base of the page-turn animations (the app's SlideAnimationProvider). mPressed is where the
 * drag began and mTouch where it is now; the widget moves mTouch through scrollTo, by the finger
 * or by its Scroller after startAnimatedScrolling. getBitmapFrom is the current page, and
 * getBitmapTo the page the drag goes to.
 */
abstract class AnimationProvider {
	enum Mode {
		NoScrolling, ManualScrolling, AnimatedScrollingForward, AnimatedScrollingBackward
	}

	private final BitmapManager myBitmapManager;
	/** The scrolling preferences; isEnabled tells whether page turns are animated. */
	final ScrollingPreferences ssp = ScrollingPreferences.Instance();

	Mode myMode = Mode.NoScrolling;
	ZLView.Direction myDirection;
	int myWidth;
	int myHeight;
	PointF mPressed = new PointF();
	PointF mTouch = new PointF();

	AnimationProvider(BitmapManager bitmapManager) {
		myBitmapManager = bitmapManager;
	}

	Mode getMode() {
		return myMode;
	}

	boolean inProgress() {
		return myMode != Mode.NoScrolling;
	}

	void setup(ZLView.Direction direction, int width, int height) {
		myDirection = direction;
		myWidth = width;
		myHeight = height;
		mPressed = new PointF();
		mTouch = new PointF();
	}

	void terminate() {
		myMode = Mode.NoScrolling;
	}

	/** The point, kept inside the widget. */
	PointF adjust(PointF point) {
		return new PointF(Math.max(0, Math.min(point.x, myWidth)), Math.max(0, Math.min(point.y, myHeight)));
	}

	Bitmap getBitmapFrom() {
		return myBitmapManager.getBitmap(ZLView.PageIndex.current);
	}

	Bitmap getBitmapTo() {
		return myBitmapManager.getBitmap(getPageToScrollTo((int)mTouch.x, (int)mTouch.y));
	}

	final void draw(Canvas canvas) {
		drawInternal(canvas);
	}

	protected abstract void drawInternal(Canvas canvas);

	protected abstract void setupAnimatedScrollingStart(Integer speed, Integer duration);

	abstract void doStep();

	public abstract void startAnimatedScrolling(int x, int y, int speed);

	abstract void scrollTo(float x, float y);

	public abstract void startAnimatedScrolling(ZLView.PageIndex pageIndex, Integer xSpeed, Integer ySpeed, int speed);

	protected abstract void startAnimatedScrollingInternal();

	public abstract void startManualScrolling(float x, float y);

	abstract ZLView.PageIndex getPageToScrollTo(int x, int y);
}
