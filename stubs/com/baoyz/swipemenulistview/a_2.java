// Stand-in for the SwipeMenuListView library: the base adapter of a swipe-menu list, under its obfuscated name.
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class a_2 extends BaseAdapter {
}
