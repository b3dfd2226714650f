// Stand-in for the Huawei update SDK: its debug log.
package com.huawei.updatesdk.sdk.a.b.a.a;

import android.util.Log;

public class a_2 {

    /** Whether debug logging is on. */
    public static boolean a() {
        return Log.isLoggable("UpdateSdk", Log.DEBUG);
    }

    /** Logs a debug line. */
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}
