/*
 * Gathers app and device identifiers into a DeviceInfo through chained put calls.
 */
package com.ixneren.reader.util.encrypt;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;

/**
 * 收集本机的上报信息（与 DeviceInfoRequest 上报的字段相同）。
 */
public class ClientEncryptUtil {

    private ClientEncryptUtil() {
    }

    public static DeviceInfo getDeviceInfo() {
        GlobalApp app = GlobalApp.getInstance();
        return new DeviceInfo()
                .put("uid", "" + app.getMyUserId())
                .put("cnid", app.getCnid())
                .put("imei", DeviceUtils.getDeviceId())
                .put("version", app.getVersionName())
                .put("imsi", DeviceUtils.getSubscriberId())
                .put("packname", app.getPackageName())
                .put("platform", "android")
                .put("mac", DeviceUtils.getUniqueId());
    }
}
