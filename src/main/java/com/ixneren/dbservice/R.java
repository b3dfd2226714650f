package com.ixneren.dbservice;

public final class R {

    public static final class string {
        public static final int app_name = 2131165263;
    }

    public static final class id {
        public static final int dataBinding = 2131558406;
        public static final int onAttachStateChangeListener = 2131558411;
        public static final int onDateChanged = 2131558412;
        public static final int textWatcher = 2131558423;
    }
}
