/*
 * Abstract description of one API request: a subclass passes its base path to the constructor and
 * supplies body bytes, headers and content type, while getCommonParams gives subclasses a map of
 * app and device fields to send. Nothing here sends anything; the data is only read by whatever
 * layer issues the request.
 */
package com.ixneren.readerapi.network.request;

import android.os.Build;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class ApiRequestBase {
    private String path;

    public abstract byte[] getBody();

    public abstract Map<String, String> getHeaders();

    protected ApiRequestBase(String path) {
        this.path = path;
    }

    public abstract String getContentType();

    public String getBasePath() {
        return this.path;
    }

    // Parameters describing the app and device, shared by all requests.
    protected static Map<String, String> getCommonParams() {
        // A new map is built on every call, so a caller can add or overwrite entries without
        // affecting other requests; "cnid" and "channelId" both hold getCnid().
        Map<String, String> paramsMap = new HashMap();
        GlobalApp app = GlobalApp.getInstance();
        paramsMap.put("uid", app.getMyUserId() + "");
        paramsMap.put("cnid", app.getCnid());
        paramsMap.put("imei", DeviceUtils.getDeviceId());
        paramsMap.put("version", app.getVersionName());
        paramsMap.put("imsi", DeviceUtils.getSubscriberId());
        paramsMap.put("umeng", app.getCnName());
        paramsMap.put("packname", app.getApplicationName());
        paramsMap.put("oscode", Build.VERSION.SDK_INT + "");
        paramsMap.put("model", Build.MODEL);
        paramsMap.put("vcode", app.getVersionCode() + "");
        paramsMap.put("other", "a");
        paramsMap.put("channelId", app.getCnid());
        paramsMap.put("platform", "android");
        try {
            // Only these three values are URL-encoded here; UTF-8 is always supported, but if
            // encoding did throw, any of the three not yet added would be missing from the
            // returned map.
            paramsMap.put("mac", URLEncoder.encode(DeviceUtils.getUniqueId(), "UTF-8"));
            paramsMap.put("appname", URLEncoder.encode("cxb", "utf-8"));
            paramsMap.put("brand", URLEncoder.encode(Build.BRAND, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return paramsMap;
    }
}
