// Stand-in for the ByteDance (Pangle) ad SDK: hands out ad loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    TTAdConfig config;
    private final TTGlobalAppDownloadController downloadController = new TTGlobalAppDownloadController();

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    public TTGlobalAppDownloadController getGlobalAppDownloadController(Context context) {
        return downloadController;
    }
}
