/*
 * isWifiConnected passes straight through to DeviceUtils and adds no logic of its own.
 */
package com.ixneren.readerapi.network;

import com.ixneren.readerapi.utils.DeviceUtils;

/**
 * 网络状态，与 DeviceUtils 的同名方法相同。
 */
public class NetworkUtil {

    public static boolean isWifiConnected() {
        return DeviceUtils.isWifiConnected();
    }
}
