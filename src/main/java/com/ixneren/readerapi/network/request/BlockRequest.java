/*
 * Runs a Volley string request synchronously: the RequestFuture serves as both the success and the
 * error listener, so once the request is queued the caller can wait on getResult for the body. The
 * URL and method come from a UrlRequest, whose form fields are sent as parameters, and the device
 * and app fields from buildCommonParams are merged into the headers.
 */
package com.ixneren.readerapi.network.request;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * @Description: 同步请求，相当于http请求
 * @usage  should not be called on the UI thread;
 *           getResult() blocks until the result arrives.
 */
public class BlockRequest extends StringRequest{

    private UrlRequest request;
    private RequestFuture<String> future;

    /**
     * Constructing the request sends nothing; it must be added to a RequestQueue before getResult
     * is called. Volley's default retry policy applies.
     */
    public BlockRequest(UrlRequest request, RequestFuture<String> future) {
        super(request.getMethod(), request.getUrl(), future, future);
        WvLogger.d(this,"BlockRequest url is " + request.getUrl());
        this.request = request;
        this.future = future;
    }

    /**
     * 获取同步结果
     */
    public String getResult() throws ExecutionException, InterruptedException {
        // Waits with no time limit; a Volley error is rethrown wrapped in ExecutionException, and
        // if the request was never queued this call does not return.
        return future.get();
    }

    /**
     * Builds a fresh map on each call. If URL encoding throws, the keys from the failing one
     * onward (mac, appname, brand) are left out.
     */
    private static Map<String, String> buildCommonParams(){
        Map<String, String> params = new HashMap<String, String>();
        GlobalApp env = GlobalApp.getInstance();
        params.put("uid", env.getMyUserId() + "");
        params.put("cnid", env.getCnid());
        params.put("imei", DeviceUtils.getDeviceId());
        params.put("version", env.getVersionName());
        params.put("imsi", DeviceUtils.getSubscriberId());
        params.put("umeng", env.getCnName());
        params.put("packname", env.getPackageName());
        params.put("oscode", Build.VERSION.SDK_INT + "");
        params.put("model", Build.MODEL); //机型
        params.put("vcode", env.getVersionCode() + "");
        params.put("other", "a");
        params.put("channelId", env.getCnid());
        params.put("platform", "android");
        try {
            params.put("mac", URLEncoder.encode(DeviceUtils.getUniqueId(), "UTF-8"));
            params.put("appname", URLEncoder.encode("cxb", "utf-8"));
            params.put("brand", URLEncoder.encode(Build.BRAND, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Form parameters are added last here, so they win over common fields, the reverse of
        // CustomBlockRequest. They are sent as headers, and getParams also sends them as the form
        // body.
        Map<String, String> params = buildCommonParams();
        if (request != null) {
            Map<String, String> paramsMap = request.getFormParamsMap();
            if (paramsMap != null) {
                params.putAll(paramsMap);
            }
        }
        return params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes this map as the body for methods such as POST; a null map means no form
        // body.
        return request != null ? request.getFormParamsMap() : null;
    }
}
