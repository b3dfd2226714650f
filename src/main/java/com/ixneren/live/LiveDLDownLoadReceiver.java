/*
 * Reacts to the end-of-download broadcast by installing the plugin files found on disk.
 */
package com.ixneren.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收插件下载服务的广播 "com.ixneren.LiveDownLoad"：state 16 开始下载，32 下载结束。
 * 下载结束后把插件交给插件宿主安装。
 */
public class LiveDLDownLoadReceiver extends BroadcastReceiver {

    public static final int STATE_START = 16;
    public static final int STATE_END = 32;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, a missing state (read as 0) or the start state does nothing.
        if (intent != null && intent.getIntExtra("state", 0) == STATE_END) {
            LivePluginManager.getInstance().installDownloadedPlugins();
        }
    }
}
