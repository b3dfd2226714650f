// Stand-in for the SwipeMenuListView library: the menu of one list row.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    final List<d> items = new ArrayList<>();

    /** Adds an item. */
    public void a(d item) {
        items.add(item);
    }
}
