package com.ixneren.ads.ttsdk;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTGlobalAppDownloadListener;

/**
 * The app-wide download listener handed to the TT ad SDK at init. Its notifications' actions go to
 * AppDownloadService.
 */
public class AppDownloadStatusListener implements TTGlobalAppDownloadListener {

    public AppDownloadStatusListener(Context context) {
    }
}
