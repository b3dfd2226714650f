/*
 * Sends an ApiRequestBase through Volley as a string request with method code 1 (Volley's POST) to
 * the request's base path, taking headers, body and content type from the wrapped request on each
 * call. With the listener constructor, a successful response is logged and passed to
 * parseAndDeliver, which makes an instance of the bean class and calls its parseJson. Each Volley
 * failure is turned into a RequestDataException chosen by error type and sent to the listener with
 * a null result. With the future constructor, the raw response string goes to a RequestFuture and
 * nothing is parsed.
 */
package com.ixneren.readerapi.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.ixneren.readerapi.entity.BaseBean;
import com.ixneren.readerapi.network.request.ApiRequestBase;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.common.libraries.util.WvLogger;

import java.util.Map;

public class BeanRequest<T> extends StringRequest {
	static private final String TAG = BeanRequest.class.getSimpleName();

	private ApiRequestBase request;
	/**
	 * The ResponseListener gets either a parsed bean with a null exception or a null bean with a
	 * RequestDataException.
	 */
	public BeanRequest(final Class<T> beanClazz, final ResponseListener listener, ApiRequestBase request) {
		// Both constructors pass 1 as the first argument and use request.getBasePath() as the URL.
		// request.getContentType() is returned separately by getBodyContentType().
		super(1, request.getBasePath(), new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				WvLogger.info(TAG, response);
				parseAndDeliver(response, listener, beanClazz);
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				WvLogger.error(TAG, error.getMessage());
				// The order of checks matters: in Volley, NoConnectionError is a subclass of
				// NetworkError, so it must be tested before NetworkError or it would get the
				// generic connection message.
				if (error instanceof TimeoutError) {
					listener.onResponse(null, new RequestDataException(
							"网络请求超时", error));
				} else if (error instanceof NoConnectionError) {
					listener.onResponse(null, new RequestDataException(
							"没有发现可用的网络，请您检查您的网络", error));
				} else if (error instanceof NetworkError) {
					listener.onResponse(null, new RequestDataException(
							"连接网络失败，请您检查您的网络", error));
				} else if (error instanceof ServerError) {
					listener.onResponse(null, new RequestDataException(
							"服务器发生了错误，请联系管理员", error));
				} else {
					listener.onResponse(null, new RequestDataException(
							error.getMessage(), error));
				}
			}
		});
		this.request = request;
	}
    /**
     * The future is both the success and the error listener, so a blocking caller gets the raw
     * string or the VolleyError from future.get(), with no bean parsing.
     */
    public BeanRequest(Class<T> beanClazz, RequestFuture<String> future, ApiRequestBase request) {
        super(1, request.getBasePath(), future, future);
        this.request = request;
    }

    private static <T> void parseAndDeliver(String response,
			ResponseListener listener, Class<T> modelClass) {
		try {

			if (modelClass != null) {
				// newInstance needs an accessible no-argument constructor; if it fails, the catch
				// blocks below report code -1. A class that is not a BaseBean fails the cast with
				// a ClassCastException, which is not caught here.
				BaseBean baseBean = (BaseBean) modelClass.newInstance();
				// 拿到解析后的Bean
				Object bean = baseBean.parseJson(response);

				// 请求回调
				listener.onResponse(bean, null);
			} else {

				RequestDataException requestDataException = new RequestDataException(
						-1, "解析问题");
				listener.onResponse(null, requestDataException);
			}

		} catch (InstantiationException e) {
			e.printStackTrace();
			RequestDataException requestDataException = new RequestDataException(
					-1, "解析问题");
			listener.onResponse(null, requestDataException);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			RequestDataException requestDataException = new RequestDataException(
					-1, "解析问题");
			listener.onResponse(null, requestDataException);
		}

	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return request.getHeaders();
	}

	@Override
    public byte[] getBody() throws AuthFailureError {
		return request.getBody();
    }

    @Override
    public String getBodyContentType() {
        return this.request.getContentType();
    }

}
