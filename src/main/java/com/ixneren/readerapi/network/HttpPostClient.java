/*
 * Sends a blocking form POST through the Apache HttpClient. executePost builds a UTF-8 form body
 * from parallel name and value arrays and applies 30-second timeouts. On a 200 with a body, it
 * stores the reply text in content. Each call uses a fresh client and shuts its connection manager
 * down afterwards.
 */
package com.ixneren.readerapi.network;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Blocking POST helper, the form twin of HttpGetClient: content keeps the body of the last 200
 * response.
 */
public class HttpPostClient {
	private String content;
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * Sends names/values as a form body. Returns 200 with content set, -1 otherwise.
	 */
	public int executePost(String url, String[] names, String[] values){
		int code;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			// If either array is null, no body is set and the POST goes out empty. values must be
			// at least as long as names; otherwise the index error is caught and -1 is returned.
			if (names != null && values != null) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (int i = 0; i < names.length; i++) {
					params.add(new BasicNameValuePair(names[i], values[i]));
				}
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			httpPost.setParams(httpParameters);

			HttpResponse httpResp = httpClient.execute(httpPost);
			int statusCode = httpResp.getStatusLine().getStatusCode();
			Log.i("HttpPostRequest", "code:"+ statusCode);
			// Set to -1 first, so any non-200 status, or a 200 without an entity, returns -1.
			code = -1;
			HttpEntity entity = httpResp.getEntity();
			if (statusCode == HttpStatus.SC_OK && entity != null) {
				setContent(EntityUtils.toString(entity, "UTF-8"));
				code = HttpStatus.SC_OK;
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = -1;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return code;
	}

}
