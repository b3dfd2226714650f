/*
 * Runs a blocking Volley request driven by an ApiRequestBase. Its base path is the URL, its body
 * bytes and content type form the request body, and its headers are merged with the common device
 * and app fields. The caller queues the request and then waits in getResult for the response text,
 * which the shared RequestFuture receives as both the success and the error listener.
 */
package com.ixneren.readerapi.network.request;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
public class CustomBlockRequest extends StringRequest{

    private ApiRequestBase request;
    private RequestFuture<String> future;

    public CustomBlockRequest(ApiRequestBase request, RequestFuture<String> future) {
        super(1, request.getBasePath(), future, future);
        WvLogger.d(this,"BlockRequest url is " + request.getBasePath());
        this.request = request;
        this.future = future;
        // 30 second timeout with no retries, so a failure surfaces after a single attempt.
        setRetryPolicy(new DefaultRetryPolicy(30 * 1000,0,1f));
    }

    /**
     * 获取同步结果
     */
    public String getResult() throws ExecutionException, InterruptedException {
        // Blocks with no time limit; a Volley error arrives wrapped in ExecutionException.
        return future.get();
    }

    /**
     * Builds a new map on every call with the same fields used elsewhere; if encoding throws, mac,
     * appname and brand from the failing key onward are absent.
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
        // The common fields are written into the map that request.getHeaders() returns, so for a
        // key that both define the common value is sent. A null map is replaced by the common
        // fields alone.
        Map<String, String> params = request.getHeaders();
        if (params == null) {
            params = buildCommonParams();
        } else {
            params.putAll(buildCommonParams());
        }

        return params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Because getBody is overridden, Volley never calls getParams here; the bytes come
        // straight from the ApiRequestBase.
        return request.getBody();
    }

    @Override
    public String getBodyContentType() {
        // The Content-Type header is whatever request.getContentType() returns.
        return request.getContentType();
    }
}
