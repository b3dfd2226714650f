/*
 * Static helpers for the TT SDK: a shared TTAdManager fetched lazily, and a factory for download
 * listeners whose callbacks only write debug log lines. Other classes reach the SDK's manager
 * through getAdManager instead of asking TTAdSdk directly.
 */
package com.ixneren.ads.ttsdk;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.common.libraries.util.WvLogger;

public class TTAdHelper {
    private final static String DEFAULT_TAG = "";
    /**
     * Cached after the first non-null fetch and shared by every caller.
     */
    private static TTAdManager adManager;

    /**
     * @return TTSDK 管理类。
     */
    public static synchronized TTAdManager getAdManager() {
        // Because the method is synchronized, concurrent first calls fetch the manager only once.
        // If TTAdSdk returns null, the next call tries again, since only a non-null result is
        // cached.
        if (adManager == null) {
            adManager = TTAdSdk.getAdManager();
        }
        return adManager;
    }

    /**
     * @param tag      日志页面标识
     * @param activity 页面。
     * @return TTAppDownloadListener
     */
    public static TTAppDownloadListener createDownloadListener(final String tag, final Activity activity) {
        // Each callback writes one debug line that starts with the caller's tag and an event name,
        // so downloads from different pages can be told apart. The file and app names are
        // appended. Byte counts are passed in but not logged.
        return new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                WvLogger.d3(DEFAULT_TAG, tag + " TTSDK Download onIdle");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                WvLogger.d3(DEFAULT_TAG, tag + " TTSDK Download active:" + fileName + ", " + appName);
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                WvLogger.d3(DEFAULT_TAG, tag + " TTSDK Download paused:" + fileName + ", " + appName);
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                WvLogger.d3(DEFAULT_TAG, tag + " TTSDK Download failed:" + fileName + ", " + appName);
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                WvLogger.d3(DEFAULT_TAG, tag + " TTSDK Download finished:" + fileName + ", " + appName);
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                WvLogger.d3(DEFAULT_TAG, tag + " TTSDK Download installed:" + fileName + ", " + appName);
            }
        };
    }
}
