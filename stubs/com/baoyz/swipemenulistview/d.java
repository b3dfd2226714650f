// Stand-in for the SwipeMenuListView library: one swipe-menu item, under its obfuscated names.
package com.baoyz.swipemenulistview;

import android.graphics.drawable.Drawable;

public class d {

    Drawable background;
    int titleSize;
    String title;
    int titleColor;
    int width;

    /** Sets the background. */
    public void b(Drawable background) {
        this.background = background;
    }

    /** Sets the title size. */
    public void b(int titleSize) {
        this.titleSize = titleSize;
    }

    /** Sets the title. */
    public void a(String title) {
        this.title = title;
    }

    /** Sets the title colour. */
    public void c(int titleColor) {
        this.titleColor = titleColor;
    }

    /** Sets the width. */
    public void g(int width) {
        this.width = width;
    }
}
