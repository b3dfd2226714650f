/*
 * Creates monthly-subscription payment orders and checks their payment status through the app's
 * request queue. requestPayOrder asks the server for an order id and a payment page URL, opens
 * that page in an external viewer, then passes the order id to the caller's OrderCallback. The
 * caller later hands that id to queryPayResult, which maps the server's numeric status to a
 * MonthlyResult. Each request carries a fixed tag, and any queued request with the same tag is
 * cancelled before the new one is added, so only the latest request of each kind is pending.
 */
package com.ixneren.reader.monthly;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyUtil {

	/**
	 * Shared by setTag and cancelRequest, so a repeated order request replaces the pending one.
	 */
	private static final String TAG_REQUEST_PAY = "monthly_request_pay";
	private static final String TAG_PAY_QUERY = "monthly_pay_query";
	
	/**
	 * 包月微信支付，获取跳转支付的Url，生成order
	 * @param activity
	 * @param from 从哪里进入包月
	 */
	public static void requestPayOrder(final Activity activity, final int from, final OrderCallback callback) {
		
		// Both parameter maps return null, so the from value is appended to the path directly; for
		// example, from 3 gives the configured address plus "?from=3".
		UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.monthlyPayOrder().getDomainName(), 0) {

			@Override
			public String getPath() {
				return UrlManager.UrlConfig.monthlyPayOrder().getRequestAddress() + "?from=" + from;
			}

			@Override
			public Map<String, String> getFormParamsMap() {
				return null;
			}

			@Override
			public Map<String, String> getQueryParamsMap() {
				return null;
			}
		};
		
		DataRequest<String> dataRequest = new DataRequest<String>(String.class, new ResponseListener<String>() {
			@Override
			public void onResponse(String object, RequestDataException e) {
				handleResponse(object, e);
			}
			
			public void handleResponse(String object, RequestDataException e) {
				// A closed or closing activity cannot start the payment page, so the response is
				// dropped and callback is not invoked at all.
				if (activity == null || activity.isFinishing())
					return;
				if (!TextUtils.isEmpty(object)) {
					try {
						JSONObject jsonObject = new JSONObject(object);
						String wapUrl = JsonUtil.getString(jsonObject, "wapUrl");
						String orderId = JsonUtil.getString(jsonObject, "orderId");
						// Both fields must be non-empty. If either is missing, or the body is
						// empty or not JSON, control falls through to the generic failure toast at
						// the end.
						if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(wapUrl)) {
							// Without the app of this package installed the payment URL cannot be
							// handled, so no order id is passed on.
							if (!DeviceUtils.isAppInstalled("com.tencent.mm")) {//判断是否安装
								ToastUtil.show(R.string.txt_weixin_not_install);
								callback.onOrderCreated(null);
								return;
							} else {
								if (TextUtils.isEmpty(wapUrl)) {
									ToastUtil.show(R.string.txt_get_weixin_author_fail);
									callback.onOrderCreated(null);
									return;
								} else {
									Intent intent= new Intent();
									intent.setAction("android.intent.action.VIEW");
									// Trimmed so that surrounding whitespace does not end up in
									// the parsed Uri.
									String url = wapUrl.trim();
									Uri uri = Uri.parse(url);
									intent.setData(uri);
									activity.startActivity(intent);
									// Called with the order only after the payment page was
									// launched; every failure calls it with null. callback must
									// be non-null.
									callback.onOrderCreated(orderId);
									return;
								}
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				ToastUtil.show(R.string.txt_indent_get_fail);
				callback.onOrderCreated(null);
			}
		}, urlRequest);
		dataRequest.setTag(TAG_REQUEST_PAY);

		ApiRequests.cancelRequest(TAG_REQUEST_PAY);
		ApiRequests.addRequest(dataRequest);
	}
	
	/**
	 * 查询包月渠道订单支付状态
	 * @param orderId 包月订单号
	 */
	public static void queryPayResult(final String orderId, final PayResultCallback callback) {
		 
		UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.monthlyPayQuery().getDomainName(), 0) {

			@Override
			public String getPath() {
				// The orderId is appended exactly as received from onOrderCreated.
				return UrlManager.UrlConfig.monthlyPayQuery().getRequestAddress() + "?orderId=" + orderId;
			}

			@Override
			public Map<String, String> getFormParamsMap() {
				return null;
			}

			@Override
			public Map<String, String> getQueryParamsMap() {
				return null;
			}
		};
		DataRequest<String> dataRequest = new DataRequest<String>(String.class, new ResponseListener<String>() {
			@Override
			public void onResponse(String object, RequestDataException e) {
				handleResponse(object, e);
			}
			
			public void handleResponse(String object, RequestDataException e) {
				// An empty or unparsable response produces no callback, so the caller cannot count
				// on onResult for every query.
				if (!TextUtils.isEmpty(object)) {
					try {
						JSONObject jsonObject = new JSONObject(object);
						int status = JsonUtil.getInt(jsonObject, "orderStatus");
						if (status == 1) {//成功
							// The callback runs before the cached user is updated, so a listener
							// that reads the user synchronously still sees the old flags.
							callback.onResult(MonthlyResult.SUCCESS);
							// Sets the VIP and ad-shield flags and stores the user back through
							// setUser, but only when a current user exists.
							AccountData accountData = GlobalApp.getInstance().getCurrentUser();
							if (accountData != null) {
								accountData.setIsVip(1);
								accountData.setShieldAd(1);
								GlobalApp.getInstance().setUser(accountData);
							}
						} else if (status == 0) {//未查询到
							callback.onResult(MonthlyResult.NO_RESULT);
						} else {//查询不到订单
							callback.onResult(MonthlyResult.NO_ORDER);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}, urlRequest);
		dataRequest.setTag(TAG_PAY_QUERY);

		ApiRequests.cancelRequest(TAG_PAY_QUERY);
		ApiRequests.addRequest(dataRequest);
	}
	
	/**
	 * Outcomes of queryPayResult: SUCCESS for status 1, NO_RESULT for status 0, and NO_ORDER for
	 * any other value.
	 */
	public enum MonthlyResult {
		SUCCESS, 
		NO_ORDER, 
		NO_RESULT,
	}
	
	public interface PayResultCallback {
		void onResult(MonthlyResult result);
	}
	
	public interface OrderCallback {
		void onOrderCreated(String orderId); //生成订单时回调
	}
	
}
