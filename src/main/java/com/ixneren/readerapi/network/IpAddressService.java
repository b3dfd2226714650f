/*
 * Looks up the device's public IP from a fixed service URL and caches it in AdDatePrefs under one
 * key, with a blocking lookup and a callback lookup. Both read the cache first and query the
 * network only when the stored value is empty. A successful reply's data.ip field is written back,
 * so later calls skip the request until clearCachedIp empties the cache. All network calls share
 * one lazily created Volley queue.
 */
package com.ixneren.readerapi.network;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;

import org.json.JSONObject;

public class IpAddressService {

	private static final String ipInfoUrl = UrlManager.getMainUrl() + "/service/getIpInfo2.php?ip=myip";
	private static final String ipCacheKey = "net_ip";

	/**
	 * Created on first use by initQueue and reused afterwards; it is never shut down here.
	 */
	private static RequestQueue requestQueue;

	private IpAddressService() {
	}

	/**
	 * Synchronized so that two threads arriving together cannot both create a queue. The queue
	 * uses an HttpClientStack with a fixed User-Agent string.
	 */
	private static synchronized void initQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(GlobalApp.getInstance(),
					new HttpClientStack(AndroidHttpClient
                            .newInstance("Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2)")));
		}
	}

	/**
	 * 同步获取外网IP，优先使用缓存
	 */
	public static String getIp() {
		String ip = AdDatePrefs.getInstance().getString(ipCacheKey);
		// When offline the request is skipped and the method returns whatever the cache held,
		// which may be empty.
		if (TextUtils.isEmpty(ip) && DeviceUtils.isOnline()) {
			try {
                initQueue();
                RequestFuture<String> future = RequestFuture.newFuture();
				StringRequest ipRequest = new StringRequest(Request.Method.GET,
						ipInfoUrl, future, future);
				// 5 second timeout, no retries and a backoff multiplier of 1, so an unresponsive
				// server fails after about five seconds.
				ipRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
				requestQueue.add(ipRequest);
				// Blocks the calling thread until Volley delivers. An error surfaces as an
				// exception caught below, which leaves ip at its cached value. Volley delivers on
				// the main thread, so calling this from the main thread would wait forever.
				String result = future.get();
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result).optJSONObject("data");
                    if (jsonObject != null) {
                        ip = jsonObject.getString("ip");
                        AdDatePrefs.getInstance().putString(ipCacheKey, ip);
                    }
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ip;
	}
	
	/**
	 * On a cache hit the callback runs synchronously on the caller's thread. Otherwise the answer
	 * comes later through Volley's delivery, and is null for a network error, an empty body, a
	 * missing data object or a JSON failure. This request keeps Volley's default retry policy.
	 */
	public static void requestIp(final IpCallback callback) {
		String ipAddress = AdDatePrefs.getInstance().getString(ipCacheKey);
		if(!TextUtils.isEmpty(ipAddress)) {
			callback.onIpResult(ipAddress);
		} else {
			initQueue();
            StringRequest ipRequest = new StringRequest(
                    Request.Method.GET, ipInfoUrl, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							boolean success = false;
				            if (!TextUtils.isEmpty(response)) {
				            	try {
									JSONObject jsonObject = new JSONObject(response).optJSONObject("data");
									if (jsonObject != null) {
				                        String ip = jsonObject.getString("ip");
				                        AdDatePrefs.getInstance().putString(ipCacheKey, ip);
				                        callback.onIpResult(ip);
				                        success = true;
				                    }
								} catch (Exception e) {
									e.printStackTrace();
								}
				            }
				            if(!success)
				            	callback.onIpResult(null);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							callback.onIpResult(null);
						}
					});
            requestQueue.add(ipRequest);
		}
	}
	
	/**
	 * Stores an empty string, which both lookups treat as having no cached IP.
	 */
	public static void clearCachedIp() {
		AdDatePrefs.getInstance().putString(ipCacheKey, "");
	}
	
	public interface IpCallback {
		void onIpResult(String ipAddress);
	}
}
