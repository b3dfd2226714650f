/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.ScrollingPreferences;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/**
 * The reading view: draws the current page of the engine's view and turns pages. A tap in the
 * left or right third turns back or forward, a tap in the middle is a click (the reading screen
 * opens its menu on it), a horizontal drag turns the page with the slide animation (any
 * animation but none; curl and shift slide too), and volume keys turn pages when bound. At the
 * first or last page of a chapter the turn asks the app's chapter reader for the previous or
 * next chapter.
 */
public class ZLAndroidWidget extends View {
	private final BitmapManager myBitmapManager = new BitmapManager(this);
	private final AnimationProvider myAnimationProvider = new SlideAnimationProvider(myBitmapManager);
	private final Scroller myScroller;
	private final int myTouchSlop;
	private float myDownX;
	private float myDownY;
	private boolean myDragging;
	private boolean myGestureHandled;

	private final BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
			final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (context.getApplicationContext() instanceof ZLAndroidApplication && scale > 0) {
				((ZLAndroidApplication)context.getApplicationContext()).setBatteryLevel(level * 100 / scale);
			}
		}
	};

	public ZLAndroidWidget(Context context) {
		this(context, null);
	}

	public ZLAndroidWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZLAndroidWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myScroller = new Scroller(context);
		myTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (ZLApplication.Instance() != null) {
			ZLApplication.Instance().setViewWidget(this);
		}
		getContext().registerReceiver(myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(myBatteryReceiver);
		if (ZLApplication.Instance() != null && ZLApplication.Instance().getViewWidget() == this) {
			ZLApplication.Instance().setViewWidget(null);
		}
		super.onDetachedFromWindow();
	}

	private ZLView getView() {
		final ZLApplication application = ZLApplication.Instance();
		return application != null ? application.getCurrentView() : null;
	}

	/** Drops the page images, so they are painted again. */
	public void reset() {
		myBitmapManager.reset();
	}

	public void repaint() {
		postInvalidate();
	}

	/** Moves the animation's touch point from (startX, startY) by (dx, dy) in duration ms. */
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		myScroller.startScroll(startX, startY, dx, dy, duration);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final ZLView view = getView();
		if (view == null) {
			return;
		}
		view.setSize(getWidth(), getHeight());
		if (myAnimationProvider.inProgress()) {
			myAnimationProvider.draw(canvas);
		} else {
			view.paint(canvas, ZLView.PageIndex.current);
		}
	}

	@Override
	public void computeScroll() {
		if (myAnimationProvider.getMode() == AnimationProvider.Mode.AnimatedScrollingForward
				|| myAnimationProvider.getMode() == AnimationProvider.Mode.AnimatedScrollingBackward) {
			if (myScroller.computeScrollOffset()) {
				myAnimationProvider.scrollTo(myScroller.getCurrX(), myScroller.getCurrY());
				if (myScroller.isFinished()) {
					finishAnimation();
				}
				invalidate();
			}
		}
	}

	/** Ends the animation; a forward one makes the page it went to the current one. */
	private void finishAnimation() {
		final ZLView view = getView();
		final ZLView.PageIndex index = myAnimationProvider.getPageToScrollTo(
			(int)myAnimationProvider.mTouch.x, (int)myAnimationProvider.mTouch.y);
		if (view != null && myAnimationProvider.getMode() == AnimationProvider.Mode.AnimatedScrollingForward
				&& index != ZLView.PageIndex.current && view.canScroll(index)) {
			view.onScrollingFinished(index);
		}
		myAnimationProvider.terminate();
		myBitmapManager.reset();
		invalidate();
	}

	private boolean isAnimated() {
		return ScrollingPreferences.Instance().AnimationOption.getValue() != ZLView.Animation.none;
	}

	/** Turns to the previous or next page, or crosses to that chapter at the text's edge. */
	private void turnPage(ZLView.PageIndex index) {
		final ZLView view = getView();
		if (view == null || myAnimationProvider.inProgress()) {
			return;
		}
		if (!view.canScroll(index)) {
			gotoNeighbourChapter(index);
		} else if (!isAnimated() || getWidth() <= 1) {
			view.onScrollingFinished(index);
			myBitmapManager.reset();
			invalidate();
		} else {
			myAnimationProvider.setup(ZLView.Direction.rightToLeft, getWidth(), getHeight());
			myAnimationProvider.startAnimatedScrolling(index,
				index == ZLView.PageIndex.next ? getWidth() - 1 : 1, 0, 0);
			if (myScroller.isFinished()) {
				finishAnimation();
			}
			invalidate();
		}
	}

	private void gotoNeighbourChapter(ZLView.PageIndex index) {
		final ZLApplication application = ZLApplication.Instance();
		if (!(application instanceof FBReaderApp)) {
			return;
		}
		final BookModel model = ((FBReaderApp)application).Model;
		if (model == null || !(model.Book instanceof IChapterReadBook)) {
			return;
		}
		final BasicChapterReader reader = ((IChapterReadBook)model.Book).getReader();
		if (reader == null) {
			return;
		}
		if (index == ZLView.PageIndex.next) {
			reader.gotoNextChapter(null, true);
		} else if (index == ZLView.PageIndex.previous) {
			reader.gotoPreChapter(true, null);
		}
	}

	/**
	 * FBReader's own widget hands presses, drags and taps on to the view's finger handlers, which
	 * apply tap zones and long presses. This stub sorts taps by thirds of the width itself and has
	 * no long press.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final ZLView view = getView();
		if (view == null) {
			return super.onTouchEvent(event);
		}
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (myAnimationProvider.inProgress() && !myScroller.isFinished()) {
					myScroller.abortAnimation();
					finishAnimation();
				}
				myDownX = x;
				myDownY = y;
				myDragging = false;
				myGestureHandled = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (myGestureHandled) {
					return true;
				}
				if (!myDragging && Math.abs(x - myDownX) > myTouchSlop) {
					final ZLView.PageIndex index = x < myDownX ? ZLView.PageIndex.next : ZLView.PageIndex.previous;
					if (!view.canScroll(index) || !isAnimated()) {
						myGestureHandled = true;
						turnPage(index);
						return true;
					}
					myAnimationProvider.setup(ZLView.Direction.rightToLeft, getWidth(), getHeight());
					myAnimationProvider.startManualScrolling(myDownX, myDownY);
					myDragging = true;
				}
				if (myDragging) {
					myAnimationProvider.scrollTo(x, y);
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (myGestureHandled) {
					return true;
				}
				if (myDragging) {
					myDragging = false;
					myAnimationProvider.startAnimatedScrolling((int)x, (int)y, 0);
					if (myScroller.isFinished()) {
						finishAnimation();
					}
					invalidate();
				} else if (x < getWidth() / 3) {
					turnPage(ZLView.PageIndex.previous);
				} else if (x > getWidth() * 2 / 3) {
					turnPage(ZLView.PageIndex.next);
				} else {
					performClick();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (myDragging) {
					myDragging = false;
					myAnimationProvider.terminate();
					myBitmapManager.reset();
					invalidate();
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * Only the two volume-key actions are handled here, and any other binding falls through to the
	 * View. FBReader's own widget runs whatever action the key is bound to through the
	 * application.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final ZLApplication application = ZLApplication.Instance();
		if (application instanceof FBReaderApp) {
			final String action = ((FBReaderApp)application).keyBindings().getBinding(keyCode, false);
			if ("volumeKeyScrollForward".equals(action)) {
				turnPage(ZLView.PageIndex.next);
				return true;
			}
			if ("volumeKeyScrollBackward".equals(action)) {
				turnPage(ZLView.PageIndex.previous);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
