/*
 * Starts the ad configuration fetch, the shield list fetch and the daily user-data reset once, and
 * only from the app's main process. Any later start call does nothing.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixneren.ads.AdManager;
import com.ixneren.readerapi.utils.DeviceUtils;

/**
 * 应用启动时的广告准备：拉取广告位配置、去广告（屏蔽）名单，并按天重置用户广告数据。
 * 只在主进程做一次（其他进程不绑定数据库服务）。
 */
public class AdStartupHelper {

    private static AdStartupHelper instance;

    private boolean started;

    public static synchronized AdStartupHelper getInstance() {
        if (instance == null) {
            instance = new AdStartupHelper();
        }
        return instance;
    }

    public synchronized void start(Context context) {
        if (started || context == null) {
            return;
        }
        String processName = DeviceUtils.getCurrentProcessName(context);
        // An unknown process name is treated as the main process. A call from another process
        // returns without setting started, so a later call from the main process still runs.
        if (!TextUtils.isEmpty(processName) && !processName.equals(context.getPackageName())) {
            return;
        }
        started = true;
        AdManager.fetchAdConfig();
        AdManager.fetchAdShield();
        AdManager.refreshUserDataDaily();
    }
}
