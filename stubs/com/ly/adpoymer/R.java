// Stand-in for the LY (Falcon) ad SDK's resource class: in a real build its ids and strings merge into the
// app's own, so each one here is the app's.
package com.ly.adpoymer;

public final class R {

    public static final class id {
        public static final int desc = com.mianfeia.book.R.id.desc;
        public static final int icon = com.mianfeia.book.R.id.icon;
    }

    public static final class string {
        public static final int app_name = com.mianfeia.book.R.string.app_name;
    }
}
