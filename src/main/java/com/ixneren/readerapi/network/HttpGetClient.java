/*
 * Performs a blocking HTTP GET with a new Apache DefaultHttpClient, adding URL-encoded query
 * parameters to the URL. executeGet returns 200 and stores the UTF-8 body in content, or returns
 * -1 for any other status, a missing entity or an exception. The client's connection manager is
 * shut down in finally. Callers read the body through getContent after the call.
 */
package com.ixneren.readerapi.network;

import android.util.Log;

import com.common.libraries.util.WvLogger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;

public class HttpGetClient {
	private String content;
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int executeGet(String url, String[] names, String[] values){
		int code=0;
		// 1.创建httpClient对象
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			
			StringBuilder builder = new StringBuilder(url);
			if (names != null && values != null && names.length > 0 && values.length > 0) {
				builder.append(url.contains("?")?"&":"?");
				for (int i = 0; i < names.length; i++) {
					builder.append(names[i]).append("=").append(URLEncoder.encode(values[i], "UTF-8"));
					builder.append("&");
				}
				// Drops the '&' added after the last pair.
				builder.deleteCharAt(builder.length() - 1);
			}
			// Prints only the part appended to the base URL, i.e. the query suffix.
			System.out.println(builder.toString().substring(url.length(), builder.length()));
			WvLogger.debug("HttpThread","url:"+builder.toString());
			// 创建HttpGet对象
			HttpGet httpGet = new HttpGet(builder.toString());
			
			// 设置参数
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 30000;
			// The connect timeout and the read (socket) timeout are both 30 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
			httpGet.setParams(httpParameters);
			
			HttpResponse httpResp = httpClient.execute(httpGet);
			int statusCode = httpResp.getStatusLine().getStatusCode();
			Log.i("HttpPostRequest", "code:"+ statusCode);
			
			switch (statusCode){
			case HttpStatus.SC_OK:
				HttpEntity entity = httpResp.getEntity();
				if (entity != null) {
					setContent(EntityUtils.toString(entity, "UTF-8"));
					code = HttpStatus.SC_OK;
				} else {
					code = -1;
				}
				break;
			// Every status other than 200, including other 2xx codes, gives -1. In those cases
			// content is not updated and keeps its earlier value, which can be null.
			default:
				code = -1;
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Encoding, network and timeout exceptions all end as -1 with the stack trace printed.
			code = -1;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return code;
	}
	
}
