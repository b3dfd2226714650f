/*
 * Wraps a Volley string request built from a UrlRequest and turns its outcome into one
 * ResponseListener call: either a result with a null error, or a null result with a
 * RequestDataException. On success the raw body goes to parseResponse, which returns it as-is for
 * String or builds an instance of the given BaseBean class and lets it parse the JSON. Device and
 * app fields from buildCommonParams are sent as headers together with the form fields, and
 * getParams also supplies the form fields as request parameters.
 */
package com.ixneren.readerapi.network;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.entity.BaseBean;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DataRequest<T>  extends StringRequest {

    private static final String logTag = DataRequest.class.getSimpleName();
    /**
     * Kept for getHeaders and getParams; the response listeners use the captured urlRequest
     * instead, because they are built before this field is set.
     */
    private UrlRequest request;

    @SuppressWarnings("unchecked")
    public DataRequest(final Class<T> clazz,
                       final ResponseListener rspListener, final UrlRequest urlRequest) {
        super(urlRequest.getMethod(), urlRequest.getUrl(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String str) {
                        WvLogger.d3("Request ", urlRequest.getPath());
                        WvLogger.d3("Request ", str);
                        parseResponse(str, urlRequest, rspListener, clazz);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                WvLogger.e(logTag, err.getMessage());
                // The checks run in this order because Volley's NoConnectionError is a subclass of
                // NetworkError; testing NetworkError first would hide the no-network message. Any
                // other error falls through with its own message, which may be null.
                if (err instanceof TimeoutError) {
                    rspListener.onResponse(null, new RequestDataException("网络请求超时", err));
                } else if (err instanceof NoConnectionError) {
                    rspListener.onResponse(null, new RequestDataException("没有发现可用的网络，请您检查您的网络", err));
                } else if (err instanceof NetworkError) {
                    rspListener.onResponse(null, new RequestDataException("连接网络失败，请您检查您的网络", err));
                } else if (err instanceof ServerError) {
                    rspListener.onResponse(null, new RequestDataException("服务器发生了错误，请联系管理员", err));
                } else {
                    rspListener.onResponse(null, new RequestDataException(err.getMessage(), err));
                }
            }
        });
        this.request = urlRequest;
        WvLogger.d3(logTag, "Request url " + urlRequest.getUrl());
        WvLogger.d3(logTag, "Request method " + urlRequest.getMethod());
    }

    /**
     * Precondition: clazz is String or a BaseBean subtype with an accessible no-arg constructor;
     * any other class fails the cast, and that ClassCastException is not caught here.
     * Instantiation or access failures, and a null clazz, report error code -1 with a fixed parse
     * message.
     */
    private static <T> void parseResponse(String str, UrlRequest request, ResponseListener rspListener, Class<T> clazz) {
        if (clazz != null) {
            // Classes are compared by name, so String.class gets the raw body untouched; a body of
            // {"a":1} is passed through unparsed.
            if (String.class.getName().equals(clazz.getName())) {
                rspListener.onResponse(str, null);
            } else {
                try {
                    // A fresh instance is made only to call parseJson on it, and whatever
                    // parseJson returns is what the listener receives.
                    BaseBean t = (BaseBean) clazz.newInstance();
                    rspListener.onResponse(t.parseJson(str), null);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    rspListener.onResponse(null, new RequestDataException(-1, "解析问题"));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    rspListener.onResponse(null, new RequestDataException(-1, "解析问题"));
                }
            }
        } else {
            rspListener.onResponse(null, new RequestDataException(-1, "解析问题"));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Common fields go in first and form fields are copied over them, so a form key such as
        // "uid" replaces the device value. The form fields are therefore sent both as headers and,
        // through getParams, as parameters.
        Map<String, String> params = buildCommonParams();
        if(request != null) {
            Map<String, String> paramsMap = request.getFormParamsMap();
            if(paramsMap != null)
                params.putAll(paramsMap);
        }
        return params;
    }

    /**
     * Builds a new map on every call, so changes made for one request never leak into later ones.
     * The cnid value is sent twice, also under "channelId". Only mac, appname and brand are
     * URL-encoded; if encoding throws, the keys from the failing one onward are left out.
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
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes this map as the request body for methods that carry one, such as POST.
        WvLogger.d3(logTag, "getParams >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + request.getFormParamsMap());
        return request.getFormParamsMap();
    }

}
