/*
 * Sends a statistics request to the main host's "/r" address with an empty path. All data is
 * carried as query parameters describing the app, network, operator, OS, device model, identifiers
 * and screen size. Two private helpers supply the app version name and the Wi-Fi MAC address, and
 * each falls back to a default when the lookup fails.
 */
package com.ixneren.readerapi.network.request.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * vamaker接口请求
 */
public class VamakerStatsRequest extends UrlRequest {
    /**
     * Static and computed when the class is initialised, so it uses UrlManager.getMainUrl's value
     * at that moment.
     */
    private static String BASE_URL = UrlManager.getMainUrl() + "/r";
    private String appId = "YOUR_APP_ID";

    public VamakerStatsRequest() {
        super(BASE_URL, 0);
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("_t", "24");
        paramsMap.put("_a", appId);
        paramsMap.put("_pgn", GlobalApp.getInstance().getPackageName());
        // The app name is a fixed literal written as Unicode escapes.
        paramsMap.put("_appname", "\u514d\u8d39\u7535\u5b50\u4e66");
        // The version may be null if the package lookup fails, and is then put as a null value.
        paramsMap.put("_appversion", getAppVersionName());
        paramsMap.put("_ua", GlobalApp.getInstance().getUserAgent());
        // Maps the network type name to a code: WIFI gives 1, 2G gives 2, 3G gives 3, 4G gives 4,
        // and any other name gives 0. getNetworkType is called up to four times, once per
        // comparison.
        paramsMap.put("_nt", "" + (DeviceUtils.getNetworkType().equals("WIFI") ? 1 : DeviceUtils.getNetworkType().equals("2G") ? 2 : DeviceUtils.getNetworkType().equals("3G") ? 3 : DeviceUtils.getNetworkType().equals("4G") ? 4 : 0));
        paramsMap.put("_o", "" + DeviceUtils.getSimOperatorType());
        paramsMap.put("_os", "1");
        paramsMap.put("_osv", "" + Build.VERSION.RELEASE);
        paramsMap.put("_dev", "" + Build.BRAND);
        paramsMap.put("_md", "" + Build.MODEL);
        paramsMap.put("_imeio", DeviceUtils.getDeviceId());
        paramsMap.put("_mc", getWifiMacAddress());
        // If ANDROID_ID comes back null, the "" prefix sends the text "null".
        paramsMap.put("_aid", "" + Settings.Secure.getString(GlobalApp.getInstance().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        // getScreenSize is called once for the width and again for the height.
        paramsMap.put("_w", "" + DeviceUtils.getScreenSize().first);
        paramsMap.put("_h", "" + DeviceUtils.getScreenSize().second);
        paramsMap.put("_debug", "0");
        return paramsMap;
    }

    private String getAppVersionName() {
        String version = null;
        PackageManager packageManager = GlobalApp.getInstance().getPackageManager();
        try {
            PackageInfo packageInfo;
            // Flags 0 asks only for the basic package info, which includes versionName.
            packageInfo = packageManager.getPackageInfo(GlobalApp.getInstance().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private String getWifiMacAddress() {
        // The twelve-zero default is returned when the MAC is null or when any exception is
        // thrown, for example if getSystemService returns null.
        String macAddress = "000000000000";
        try {
            WifiManager wifi = (WifiManager) GlobalApp.getInstance().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // getMacAddress is read twice: once for the null check and once for the value.
            if (info.getMacAddress() != null) {
                macAddress = info.getMacAddress();
            } else {
                macAddress = "000000000000";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }
}
