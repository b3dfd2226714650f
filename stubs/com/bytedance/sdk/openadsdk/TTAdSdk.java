// Stand-in for the ByteDance (Pangle) ad SDK: no network; loads answer with one plain ad made from the request.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static final TTAdManager MANAGER = new TTAdManager();

    public static void init(Context context, TTAdConfig config) {
        MANAGER.config = config;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
