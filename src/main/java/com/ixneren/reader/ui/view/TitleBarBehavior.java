/*
 * Wraps AppBarLayout's default behavior so that a ScrollListener can block a nested scroll from
 * starting while the bar sits at its resting position.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * 带标题栏的Behavior
 */
public class TitleBarBehavior extends AppBarLayout.Behavior {

    /**
     * Optional; while null, the class behaves exactly like AppBarLayout.Behavior.
     */
    private ScrollListener scrollListener;

    /**
     * The no-argument form is for attaching the behavior in code; CoordinatorLayout uses the
     * Context and AttributeSet form when a layout names the behavior.
     */
    public TitleBarBehavior() {
    }

    public TitleBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * When a listener is set, a nested scroll may start only if getTopAndBottomOffset() is negative or the listener
     * reports it can scroll.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        boolean result;
        if (scrollListener != null) {
            // A negative offset means the bar has already moved up, so the scroll is allowed
            // whatever the listener says, letting the bar come back.
            boolean show = getTopAndBottomOffset() < 0 ? true : false;
            if (show) {
                result = true;
            } else {
                if (scrollListener.canScroll()) {
                    result = true;
                } else {
                    result = false;
                }
            }
            // Passing the listener check only permits the scroll; the superclass still makes the
            // final decision, for example by scroll axis.
            if (result) {
                result = super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
            }
        } else {
            result = super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
        }
        return result;
    }

    public interface ScrollListener {
        boolean canScroll();
    }
}
