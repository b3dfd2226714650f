/*
 * Fetches suggestion items for a typed keyword and reports them through a callback, keeping each
 * successful reply per keyword in a static map. An empty keyword returns at once without calling
 * the callback. A keyword already in the map is answered from it. Otherwise earlier suggestion
 * requests are cancelled and an asynchronous GET is queued on a Volley queue created on first use.
 * When offline, the callback gets null immediately.
 */
package com.ixneren.reader.search;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索框猜你想搜的内容
 * */
public class SearchMindLoader {
	/** 内存中保存搜索过的搜索框猜你想搜内容 */
	private static HashMap<String, List<SearchMindItem>> mindCache = new HashMap<String, List<SearchMindItem>>();
	/**
	 * 请求队列
	 */
	private static RequestQueue requestQueue;

	/**
	 * No instances are made; all state is static and shared across callers.
	 */
	private SearchMindLoader() {
	}

	/**
	 * 结果回调
	 */
	public interface MindCallback {
		/**
		 * 搜索输入框猜你想搜内容回调
		 * 
		 * @param keyword
		 *            关键词
		 * @param mindList
		 *            猜你想搜内容列表
		 */
		public void onResult(String keyword, List<SearchMindItem> mindList);
	}

	/**
	 * 请求搜索输入框猜你想搜内容
	 * 
	 * @param keyword
	 *            关键词
	 * @param callback
	 *            结果回调
	 */
	static public void requestSearchMind(final String keyword, final MindCallback callback) {
		if (TextUtils.isEmpty(keyword)) {
			return;
		}
		// Cached lists are returned directly, including an empty list from a reply with no data.
		// Failures are not cached, so they are requested again on the next call.
		if (mindCache.containsKey(keyword)) {
			callback.onResult(keyword, mindCache.get(keyword));
			return;
		}
		if (DeviceUtils.isOnline()) {
			// 网络可用时才去请求
			// 请求队列实体
			if (requestQueue == null) {
				// Created on the first online request and reused afterwards.
				requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
			}
			// 取消队列中未完成的请求
			requestQueue.cancelAll("search_mind");
			// 新请求
			UrlRequest req = new UrlRequest(UrlManager.UrlConfig.searchMind().getDomainName(), Request.Method.GET) {

				@Override
				public String getPath() {
					return UrlManager.UrlConfig.searchMind().getRequestAddress();
				}

				@Override
				public Map<String, String> getFormParamsMap() {
					return null;
				}

				@Override
				public Map<String, String> getQueryParamsMap() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("keyword", keyword);
					return params;
				}
			};
			// Called when Volley delivers the response. An empty body, a non-zero code or
			// malformed JSON gives the callback null.
			DataRequest<String> dataRequest = new DataRequest<String>(String.class, new ResponseListener() {
				@Override
				public void onResponse(Object result, RequestDataException error) {
					String json = (String) result;
					parseMindResponse(json, error);
				}

				private void parseMindResponse(String json, RequestDataException error) {
					if (TextUtils.isEmpty(json)) {
						callback.onResult(keyword, null);
						return;
					}
					try {
						JSONObject jsonObject = new JSONObject(json);
						int code = JsonUtil.getInt(jsonObject, "code");
						if (code == 0) {
							List<SearchMindItem> mindList = new ArrayList<SearchMindItem>();
							JSONArray array = JsonUtil.getJSONArray(jsonObject, "data");
							if (array != null && array.length() > 0) {
								int totalSize = array.length();
								for (int i = 0; i < totalSize; i++) {
									// A non-object entry throws here, which discards the whole
									// reply and reports null.
									JSONObject itemJsonObject = array.getJSONObject(i);
									if (itemJsonObject != null) {
										SearchMindItem mindItem = new SearchMindItem();
										mindItem.setTargetId(JsonUtil.getString(itemJsonObject, "id"));
										mindItem.setType(JsonUtil.getInt(itemJsonObject, "type"));
										mindItem.setText(JsonUtil.getString(itemJsonObject, "text"));
										mindList.add(mindItem);
									}
								}
							}
							// 本次搜索输入框猜你想搜内容加入内存缓存
							mindCache.put(keyword, mindList);
							// Only code-0 replies reach the cache above, so a later call with the
							// same keyword is answered without a request.
							callback.onResult(keyword, mindList);
						} else {
							callback.onResult(keyword, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onResult(keyword, null);
					}
				}
			}, req);
			// The tag lets the next call's cancelAll find this request; it has a 2-second timeout
			// and no retries.
			dataRequest.setTag("search_mind");
			dataRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 0, 1.0f));
			requestQueue.add(dataRequest);
		} else {
			// 网络不可用
			callback.onResult(keyword, null);
		}
		return;
	}
}
