/*
 * A ViewPager that decides, during each touch gesture, whether its ancestor views may take the
 * gesture from it. On ACTION_DOWN it blocks interception up the whole parent chain and records the
 * start point. On ACTION_MOVE it compares horizontal and vertical travel from that point to choose
 * who keeps the gesture. On ACTION_UP or ACTION_CANCEL it releases the chain and re-enables any
 * SwipeRefreshLayout ancestor. scrollEnabled, read from XML, switches off both this handling and
 * the pager's own interception. swipeRefreshLocked, set through setSwipeRefreshEnabledLock, stops
 * the pager from toggling SwipeRefreshLayout ancestors.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.mianfeia.book.R;

/**
 * 外层可包含SwipeRefreshLayout;在滑动切换子页的时候，可以锁定刷新;
 * interceptParentForSwipe 判断是否允许拦截父布局如SwipeRefreshLayout、ScrollView等的滑动事件;
 * swipeRefreshLocked  在进行滑动锁屏的时候，如果不对外层进行滑动进行锁定，ViewPager在同级其他View滑动时会被一起一起刷新，
 * 
 */
public class CommonCustomViewPager extends ViewPager {

	
	public CommonCustomViewPager(Context context) {
		super(context);
		
		initAttributes(context,null);
	}

	public CommonCustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttributes(context, attrs);
	}

	private boolean scrollEnabled = true;// 设置是否允许ViewPager翻页，默认允许;

	private boolean interceptParentForSwipe = true;// 判断是否允许拦截父布局如SwipeRefreshLayout、ScrollView等的滑动事件;
	private boolean swipeRefreshLocked = false; // 在进行滑动锁屏的时候，如果不对外层进行滑动进行锁定，ViewPager在同级其他View滑动时会被一起一起刷新，

    private void initAttributes(Context context, AttributeSet attrs) {
        
    	if (attrs != null) {
        	TypedArray a = null ;
            try {
                a = context.obtainStyledAttributes(attrs, R.styleable.CommonCustomViewPager);
                
                // Index 0 of the styleable feeds scrollEnabled and index 1 feeds
                // interceptParentForSwipe; a missing attribute keeps the default true.
                this.scrollEnabled = a.getBoolean(0, true);
                this.interceptParentForSwipe = a.getBoolean(1,true);
                
            } catch (Exception e) {
                e.printStackTrace();
            } finally { 
            	// Recycling sits in finally so the TypedArray is released even when reading an
            	// attribute throws.
            	if(a!=null){
            		a.recycle();
            	}
            }
        }
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		try {
			if (scrollEnabled) {
				
				ViewParent parent = getParent();

				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// Every ancestor is walked, not just the direct parent, so nested scroll
					// containers all stop intercepting from the first touch of the gesture.
					while (parent != null) {
						parent.requestDisallowInterceptTouchEvent(true);
						parent = parent.getParent();
					}

					// downX and downY are the reference point for every later MOVE delta, so they
					// must be set here before any MOVE is handled.
					this.downX = ev.getX();

					this.downY = ev.getY();

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:

					// All ancestors are released at the end of the gesture, so the next gesture
					// starts with interception allowed.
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

					// A mostly horizontal move is handled here, for example 30px right and 10px
					// down gives 30 > 10. A mostly vertical one, such as 10px right and 30px down,
					// only sets the direct parent from interceptParentForSwipe.
					if (Math.abs(deltaX) > Math.abs(deltaY)) {

						// On the first page a rightward drag cannot turn a page, so every ancestor
						// is released and may take the drag.
						if (getCurrentItem() == 0 && deltaX > 0) {

							while (parent != null) {

								parent.requestDisallowInterceptTouchEvent(false);
								parent = parent.getParent();
							}

						} else if ((getAdapter() == null || getCurrentItem() == getAdapter().getCount() - 1) && deltaX < 0) {

							// At the last page a leftward drag is handed to the ancestors the same
							// way; a null adapter is treated like the last page.
							while (parent != null) {

								parent.requestDisallowInterceptTouchEvent(false);
								parent = parent.getParent();
							}

						} else {

							// For a swipe between pages, refresh is switched off on
							// SwipeRefreshLayout ancestors so a pull cannot start mid-swipe; it
							// stays off until UP or CANCEL switches it back on.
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

						getParent().requestDisallowInterceptTouchEvent(interceptParentForSwipe);// 允许父布局上下滑动；

					}
					break;
				}
			}

			return super.dispatchTouchEvent(ev);

		} catch (Exception ex) {

		}

		// Reached only when an exception was caught above; the event is then reported as not
		// consumed.
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// With scrolling disabled the pager never intercepts, so its children receive every touch.
		if(scrollEnabled){
			return super.onInterceptTouchEvent(ev);
		}
		
		return false;
	}
	
	
	/**
	 * 设置SwipeRefreshLayout的onTouchDown时是否可刷新;
	 * @param lock 为true是禁止刷新，为false则允许刷新;
	 */
	public void setSwipeRefreshEnabledLock(boolean lock){
		// Checked on UP, CANCEL and mid-swipe MOVE; while true, SwipeRefreshLayout ancestors keep
		// whatever enabled state they already have.
		this.swipeRefreshLocked = lock;
	}
	
    
	private float downX;

	private float downY;
}
