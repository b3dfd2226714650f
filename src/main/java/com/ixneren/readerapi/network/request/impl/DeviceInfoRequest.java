/*
 * Reports device and app details as a single encrypted form field. getFormParamsMap gathers user,
 * channel, device and version values into a map and encrypts the whole map with
 * CryptoUtil.encryptParams. It then empties the map and leaves only the "wv" entry, so the server
 * never receives the individual fields in plain form.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.encrypt.CryptoUtil;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfoRequest extends UrlRequest {

    public DeviceInfoRequest() {
        super(UrlManager.urlConfig.getDeviceInfoUrl().getDomainName(), 1);
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getDeviceInfoUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();

        GlobalApp globalApp = GlobalApp.getInstance();
        // Prefixing "" turns the user id into text whatever its declared type.
        paramsMap.put("uid",  "" + globalApp.getMyUserId());
        paramsMap.put("cnid", globalApp.getCnid());
        paramsMap.put("imei", DeviceUtils.getDeviceId());
        paramsMap.put("version", globalApp.getVersionName());
        paramsMap.put("imsi", DeviceUtils.getSubscriberId());
        paramsMap.put("packname", globalApp.getPackageName());
        paramsMap.put("platform", "android");
        try {
            // The unique id is URL-encoded as UTF-8. If that throws, the error is only printed and
            // "mac" is left out of the map.
            paramsMap.put("mac", URLEncoder.encode(DeviceUtils.getUniqueId(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Logs the plain values before they are replaced by the encrypted form.
        LogUtil.d(this,"return header other params:"+paramsMap.toString());
        try {
            String keyStr = CryptoUtil.encryptParams( paramsMap, "YOUR_ENCRYPT_KEY");
            // The same map is reused, so after this step the caller sees only "wv".
            paramsMap.clear();
            paramsMap.put("wv", keyStr);
        } catch (IOException e) {
            e.printStackTrace();
            // If encryption fails, the method returns null and the request carries no form
            // parameters.
            paramsMap.clear();
            return null;
        }
        LogUtil.d(this,"return header params:"+paramsMap.toString());
        return paramsMap;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        return null;
    }
}
