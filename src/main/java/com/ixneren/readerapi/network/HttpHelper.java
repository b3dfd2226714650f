/*
 * Holds the shared POST path behind the public helpers, each of which builds an HttpPost with its
 * own body and headers. post picks a client by URL scheme, executes the request and reads the body
 * as UTF-8. It then shuts the client's connection manager down, so no connection is reused between
 * calls.
 */
package com.ixneren.readerapi.network;

import com.common.libraries.util.WvLogger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Blocking POSTs for the log uploads of ReaderApiClient. Each returns the reply text on a 200,
 * null on any other status; a transport failure becomes an ErrorMsgException.
 */
public class HttpHelper {
	private static final String TAG = HttpHelper.class.getSimpleName();
	/**
	 * Thirty seconds, applied to both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 30000;

	private static HttpParams createParams() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return params;
	}

	public static DefaultHttpClient createHttpClient() {
		return new DefaultHttpClient(createParams());
	}

	public static DefaultHttpClient createHttpsClient() {
		// Registers http on port 80 and https on port 443 with the default SSL socket factory,
		// behind a thread-safe connection manager.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = createParams();
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(manager, params);
	}

	private static DefaultHttpClient clientFor(String url) {
		return url != null && url.startsWith("https://") ? createHttpsClient() : createHttpClient();
	}

	private static String post(String url, HttpPost request) throws ErrorMsgException {
		DefaultHttpClient client = clientFor(url);
		try {
			HttpResponse response = client.execute(request);
			// A 200 without an entity counts as a failure and also returns null.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
				return null;
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			WvLogger.e(TAG, "post failed: " + url);
			throw new NetErrorException("网络错误");
		} finally {
			// Runs on every outcome, because each call creates its own client.
			client.getConnectionManager().shutdown();
		}
	}

	public static String postBytes(String url, byte[] data) throws ErrorMsgException {
		HttpPost request = new HttpPost(url);
		request.setEntity(new ByteArrayEntity(data));
		request.addHeader("Content-Type", "application/octet-stream");
		return post(url, request);
	}

	/** data is already encrypted with key keyIndex, which goes out as the "ek" header. */
	public static String postEncrypted(String url, byte[] data, int keyIndex) throws ErrorMsgException {
		HttpPost request = new HttpPost(url);
		request.setEntity(new ByteArrayEntity(data));
		request.addHeader("Content-Type", "application/octet-stream");
		// The key index is sent as its decimal string.
		request.addHeader("ek", keyIndex + "");
		return post(url, request);
	}

	public static String postText(String url, String body) throws ErrorMsgException {
		HttpPost request = new HttpPost(url);
		try {
			request.setEntity(new StringEntity(body, "UTF-8"));
		} catch (Exception e) {
			throw new ErrorMsgException(e.getMessage());
		}
		return post(url, request);
	}
}
