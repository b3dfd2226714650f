/*
 * Starts the app's ad SDKs for one process: it reloads the stored ad configuration, starts TorchAd
 * only in the main and reader processes, then starts TTAdSdk and FalconAdEntrance in every process
 * that calls init. App IDs come from AdManager's key lookup, and when that lookup gives an empty
 * string the bundled string resources are used instead. The class is a lazily created singleton
 * with no state of its own, so every call to init repeats the whole sequence.
 */
package com.ixneren.ads.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.ak.torch.shell.TorchAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ixneren.ads.AdConfigManager;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.ttsdk.AppDownloadStatusListener;
import com.common.libraries.util.WvLogger;
import com.ly.adpoymer.manager.FalconAdEntrance;
import com.mianfeia.book.R;

public class AdSdkInitializer {
    private final String TAG = AdSdkInitializer.class.getSimpleName();
    private static AdSdkInitializer instance = null;

    public static AdSdkInitializer getInstance() {
        if (instance == null) {
            synchronized (AdSdkInitializer.class) {
                if (instance == null) {
                    instance = new AdSdkInitializer();
                }
            }
        }

        return instance;
    }

    private AdSdkInitializer() {
    }

    public void init(Context context, String processName) {
        // Reloads the ad configuration from the database before any SDK is started.
        releaseAdSession();
        String packageName = context.getPackageName();
        // Torch SDK only runs in the main process and the reader process
        if (!TextUtils.isEmpty(processName) && (packageName.equals(processName) || (packageName + ":cysanor_read_process").equals(processName))) {
            TorchAd.initSdk(context, false, false);
        }

        this.initTtSdk(context);
        String appId = AdManager.getAdAppKey("LY_SDK_ID");
        // An empty configured key falls back to the app ID bundled in resources; initTtSdk uses
        // the same fallback for its own key.
        if (appId.isEmpty()) {
            appId = context.getString(R.string.lysdk_app_id);
        }

        WvLogger.i3(this.TAG, "猎鹰广告初始化 appid = " + appId);
        // The cast needs the caller to pass the Application itself, not an Activity or another
        // Context, or it throws ClassCastException.
        FalconAdEntrance.getInstance().init((Application) context, appId);
    }

    private void initTtSdk(Context context) {
        String appId = AdManager.getAdAppKey("TT_SDK");
        if (appId.isEmpty()) {
            appId = context.getString(R.string.ttsdk_app_id);
        }

        WvLogger.i3(this.TAG, "头条广告初始化 appid = " + appId);
        // Builds the config from the resolved app ID and from the ad library's own app_name
        // resource, not the book app's; multi-process support is switched on, which matches init
        // running in every process.
        TTAdConfig config = (new TTAdConfig.Builder()).appId(appId).appName(context.getString(com.ly.adpoymer.R.string.app_name)).useTextureView(true).titleBarTheme(1).allowShowNotify(true).allowShowPageWhenScreenLock(true).debug(true).globalDownloadListener(new AppDownloadStatusListener(context)).directDownloadNetworkType(new int[]{4}).supportMultiProcess(true).build();
        TTAdSdk.init(context, config);
    }

    private void releaseAdSession() {
        AdConfigManager.getInstance().loadFromDb();
    }
}
