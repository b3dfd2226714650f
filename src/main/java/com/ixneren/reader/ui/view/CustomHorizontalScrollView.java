/*
 * A HorizontalScrollView that runs the same ancestor-interception handshake as the custom view
 * pager. On DOWN it blocks every ancestor and records the start point; on UP or CANCEL it releases
 * them and re-enables SwipeRefreshLayout ancestors unless locked. A mostly horizontal MOVE keeps
 * ancestors blocked, except a rightward drag at the left edge, which is handed to them. A mostly
 * vertical move frees only the direct parent. Exceptions from this handling are swallowed, and the
 * event always goes on to the superclass dispatch.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {

	public CustomHorizontalScrollView(Context context) {
		super(context);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		try {
			ViewParent parent = getParent();

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:

				while (parent != null) {

					parent.requestDisallowInterceptTouchEvent(true);
					parent = parent.getParent();
				}

				downX = ev.getX();
				downY = ev.getY();

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				while (parent != null) {

					if (parent instanceof SwipeRefreshLayout && !swipeRefreshLocked) {

						((SwipeRefreshLayout) parent).setEnabled(true);
					}

					// 把其他父布局的requestDisallowIntercept设为false,而不是信任SwipeRefreshLayout；
					// 因为部分父布局可能不是SwipeRefreshLayout类型的，那么就会无法重置requestDisallowInput为false;
					parent.requestDisallowInterceptTouchEvent(false);

					parent = parent.getParent();
				}

				break;

			case MotionEvent.ACTION_MOVE:

				final float moveX = ev.getX();
				final float moveY = ev.getY();

				final float deltaX = moveX - downX;
				final float deltaY = moveY - downY;

				if (Math.abs(deltaX) > Math.abs(deltaY)) {

					// In both horizontal branches SwipeRefreshLayout ancestors are disabled, so
					// pull-to-refresh stays off while the content moves sideways.
					if (deltaX > 0) {

						while (parent != null) {
							if (parent instanceof SwipeRefreshLayout && !swipeRefreshLocked) {
								((SwipeRefreshLayout) parent).setEnabled(false);
							}

							// When getScrollX() is 0 the view is already at its left edge, so
							// ancestors are released; any positive scroll keeps them blocked.
							parent.requestDisallowInterceptTouchEvent(getScrollX() > 0);
							parent = parent.getParent();
						}

					} else {

						// A leftward drag always keeps ancestors blocked, even when the content is
						// already scrolled to its right edge.
						while (parent != null) {

							if (parent instanceof SwipeRefreshLayout && !swipeRefreshLocked) {
								((SwipeRefreshLayout) parent).setEnabled(false);
							}

							parent.requestDisallowInterceptTouchEvent(true);
							parent = parent.getParent();
						}
					}

				} else {

					// deltaX 小于等于 deltaY的情况，跟自己没关系，交给父布局处理上下滑动;
					getParent().requestDisallowInterceptTouchEvent(false);
				}

				break;
			}

		} catch (Exception ex) {

		}

		// This call sits outside the try, so the scroll view still handles the event even when the
		// handling above throws.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * 设置SwipeRefreshLayout的onTouchDown时是否可刷新;
	 * 
	 * @param lock
	 *            为true是禁止刷新，为false则允许刷新;
	 */
	public void setSwipeRefreshEnabledLock(boolean lock) {
		// While true, UP, CANCEL and horizontal MOVE leave SwipeRefreshLayout ancestors in their
		// current enabled state.
		this.swipeRefreshLocked = lock;
	}

	private float downX;

	private float downY;

	private boolean swipeRefreshLocked = false;
}
