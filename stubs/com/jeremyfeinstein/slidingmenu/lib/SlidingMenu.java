// Stand-in for the SlidingMenu library (the app's modified fork, with two decorative layers behind the menu):
// a plain side-menu container. Opening shows the menu behind the content and moves the content aside by the
// menu's width (scrolling what the content holds, as the library's above view does); closing hides it again; each step calls its listener. No dragging.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Opens and closes only through toggle, at once and without animation, and ignores the mode,
 * touch-mode, fade and scroll-scale setters, unlike the SlidingMenu library, which animates toggle
 * and lets the user drag the menu open.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final View layerFirst;
    private final View layerSecond;
    private final FrameLayout behind;
    private final FrameLayout content;
    private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private boolean menuShowing;
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        layerSecond = new View(context);
        layerFirst = new View(context);
        behind = new FrameLayout(context);
        content = new FrameLayout(context);
        addView(layerSecond, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(layerFirst, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(behind, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(View.GONE);
    }

    /** Sets the view shown above the menu. */
    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns the wrapping frame, not the view given to setContent, unlike the library, which
     * returns that view.
     */
    public View getContent() {
        return content;
    }

    /** Sets the menu view. */
    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getLayerFirst() {
        return layerFirst;
    }

    public View getLayerSecond() {
        return layerSecond;
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setTouchModeBehind(int mode) {
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        behind.getLayoutParams().width = width;
        behind.requestLayout();
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setBehindScrollScale(float scale) {
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void setStartScrollListener(OnStartScrolledListener listener) {
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            menuShowing = false;
            behind.setVisibility(View.GONE);
            content.scrollTo(0, 0);
            if (closedListener != null) {
                closedListener.onClosed();
            }
        } else {
            menuShowing = true;
            if (openListener != null) {
                openListener.onOpen();
            }
            behind.setVisibility(View.VISIBLE);
            content.scrollTo(-(behindWidth > 0 ? behindWidth : getWidth()), 0);
            if (openedListener != null) {
                openedListener.onOpened();
            }
        }
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public interface OnStartScrolledListener {
        void onStartScroll(int position, float positionOffset, int positionOffsetPixels, boolean isVisibleTriangle);

        void onPageSelected(int position);
    }
}
