package com.ixneren.push.jg;

import android.content.Context;

import com.common.libraries.util.WvLogger;

/**
 * Reports to the push service. Its SDK is not in this build and no push service can be reached
 * here, so the calls are logged and the registration id stays empty.
 */
public class JgPushReporter {
    private static final String TAG = "JgPushReporter";

    public static void onAppStart() {
        WvLogger.i(TAG, "onAppStart");
    }

    public static void onLogout() {
        WvLogger.i(TAG, "onLogout");
    }

    public static String getRegistrationId() {
        return "";
    }

    public static void reportMessageClick(Context context, String pushId) {
        WvLogger.i(TAG, "reportMessageClick " + pushId);
    }
}
