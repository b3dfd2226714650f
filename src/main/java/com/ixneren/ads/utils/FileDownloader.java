/*
 * Downloads one file over HTTP or HTTPS to external storage and reports start, progress, success
 * or failure to an AdDownloadListener. downloadFile picks the target path and builds a client
 * through createHttpClient. If a file with the server's reported length is already there, it skips
 * the transfer; otherwise it streams the body to disk in 1 KB reads. createHttpClient registers
 * plain HTTP on port 80 and HTTPS on 443 through TrustAllSocketFactory, which makes its sockets
 * from its own TLS context and checks the host name on layered sockets. Each download builds its
 * own client and shuts it down when done.
 */
package com.ixneren.ads.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixneren.readerapi.common.GlobalConstants;
import com.common.libraries.util.WvLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FileDownloader {
    private static final String logTag = FileDownloader.class
            .getSimpleName();

    private FileDownloader() {
    }

    public static String getFileName(String url) {
        String filename = "";
        if (!TextUtils.isEmpty(url)) {
            try {
                filename = url.substring(url
                        .lastIndexOf("/") + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filename;
    }

    /**
     * Runs the whole download on the calling thread and blocks until it ends, so listener
     * callbacks fire on that thread; a null listener is allowed. Request and copy errors become
     * onDownloadFailed, but an IOException thrown while closing streams in the finally block still
     * reaches the caller.
     */
    public static void downloadFile(AdDownloadListener mAdDownloadListener, String fileUrl, boolean plugin) throws IOException {
        // Non-plugin files are named by the URL string's hash, so the same URL maps to the same
        // path each time, which is what lets the length check below recognise an earlier download.
        // Plugin files keep the name taken from the URL.
        String filePath = GlobalConstants.APK_DIR + fileUrl.hashCode() + ".apk";
        if (plugin) {
            filePath = GlobalConstants.PLUGIN_DIR + getFileName(fileUrl);
        }
        // Without mounted external storage no request is made and the failure callback fires at
        // once.
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            String urlstr = fileUrl.trim();

            HttpClient mHttpClient = null;
            HttpGet mHttpGet = null;
            HttpParams mHttpParams = new BasicHttpParams();
            //设置连接超时和 Socket 超时
            HttpConnectionParams.setConnectionTimeout(mHttpParams, 10000);
            // Both values are milliseconds: 10 seconds to connect and 30 seconds without data
            // before a read times out.
            HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
            mHttpClient = createHttpClient(mHttpParams);
            mHttpGet = new HttpGet(urlstr);
            FileOutputStream fos = null;
            InputStream is = null;
            BufferedInputStream bis = null;
            try {
                HttpResponse response = mHttpClient.execute(mHttpGet);

                // Any status other than 200 goes straight to onDownloadFailed without touching the
                // file.
                if (response.getStatusLine().getStatusCode() == 200) {
                    // getContentLength returns -1 when the server sends no length; the
                    // existing-file check can then never match, and progress stays 0 because dis
                    // is 0.
                    long fileLength = response.getEntity().getContentLength();
                    File file = new File(filePath);
                    // An earlier complete download is reused without reading the body, and the
                    // listener gets success with the existing path.
                    if (file != null && file.exists() && (file.getAbsoluteFile().length() == fileLength)) {// 实际大小与服务器文件大小一致
                        WvLogger.i3(logTag, ">>>>>>>>>>>>>>>>下载完成结束");
                        if (mAdDownloadListener != null) {
                            mAdDownloadListener.onDownloadSuccess(filePath);
                        }
                        return;
                    }
                    if (mAdDownloadListener != null) {
                        mAdDownloadListener.onDownloadStart(filePath, fileLength);
                    }
                    int fullLength = (int) fileLength;

                    is = response.getEntity().getContent();
                    // Opening the stream truncates any partial file already at this path.
                    fos = new FileOutputStream(filePath);
                    bis = new BufferedInputStream(is);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    int msize = 0;
                    // dis is percent per byte. For a 2048-byte file it is 100/2048 = 0.048828125,
                    // so after 1024 bytes progress is (int)(1024 * 0.048828125) = 50.
                    double dis = fullLength > 0 ? 100D / fullLength : 0D;
                    int ii = 0;
                    Log.i("threadStatus", "开始下载");
                    while ((len = bis.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        msize += len;
                        int progress = (int) (msize * dis);
                        Log.i("num", dis + "," + msize + "," + progress);
                        // ii starts at 0 and is reset to 0 then incremented after each report, so
                        // callbacks come about once every 512 reads (up to 512 KB at 1 KB per
                        // read), plus on every read whose progress works out to 100.
                        if (ii >= 512 || progress == 100) {
                            Log.i("time", "time");
                            ii = 0;
                            if (mAdDownloadListener != null) {
                                mAdDownloadListener.onDownloadProgress(filePath, progress);
                            }
                        }
                        ++ii;
                    }
                    // 下载完成
                    if (msize == 0 || (fullLength > 0 && msize != fullLength)) {
                        WvLogger.e(logTag, ">>>>>>>>>>>>>>>>下载失败");
                        if (mAdDownloadListener != null) {
                            mAdDownloadListener.onDownloadFailed(filePath);
                        }
                    } else {
                        if (mAdDownloadListener != null) {
                            mAdDownloadListener.onDownloadSuccess(filePath);
                        }
                        WvLogger.i3(logTag, ">>>>>>>>>>>>>>>>下载完成结束");
                    }
                } else if (mAdDownloadListener != null) {
                    mAdDownloadListener.onDownloadFailed(filePath);
                }
            } catch (Exception e) {
                if (mAdDownloadListener != null) {
                    mAdDownloadListener.onDownloadFailed(filePath);
                }
                e.printStackTrace();
            } finally {
                // Shutting down the connection manager closes this client's connections; the
                // client is not used again.
                mHttpClient.getConnectionManager().shutdown();
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        } else {
            WvLogger.e(logTag, ">>>>>>>>>>>>>>>>外部存储卡不存在，下载失败！");

            if (mAdDownloadListener != null) {
                mAdDownloadListener.onDownloadFailed(filePath);
            }
        }
    }

    /**
     * 创建HTTP客户端
     */
    public synchronized static HttpClient createHttpClient(HttpParams params) {
        HttpClient ret;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream yields an empty key store, which only feeds the
            // superclass constructor.
            trustStore.load(null, null);

            SSLContext sslContext = SSLContext.getInstance("TLS");

            SSLSocketFactory sf = new TrustAllSocketFactory(sslContext, trustStore);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe manager pools connections, so one client can serve requests from
            // several threads.
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            e.printStackTrace();
            ret = new DefaultHttpClient(params);

        }
        return ret;
    }

    /**
     * 使用独立的SSLContext创建套接字
     */
    public static class TrustAllSocketFactory extends SSLSocketFactory {

        /**
         * TLS context that makes every socket this factory returns, used instead of the context
         * the superclass builds from the key store.
         */
        private SSLContext sslContext;

        public TrustAllSocketFactory(SSLContext sslContext, KeyStore truststore)
                throws UnrecoverableKeyException,
                NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
            super(truststore);
            this.sslContext = sslContext;
            // With null key managers, trust managers and random source, JSSE uses the installed
            // providers' defaults.
            sslContext.init(null, null,
                    null);
        }

        /**
         * Layers TLS over an existing socket, then checks the host against the hostname verifier
         * inherited from the superclass. On a mismatch, the new socket is closed and the
         * IOException is rethrown.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
                    host, port, autoClose);
            try {
                getHostnameVerifier().verify(host, sslSocket);
            } catch (IOException e) {
                try {
                    sslSocket.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            return sslSocket;
        }

        /**
         * Returns an unconnected socket from the same context; this method makes no host name
         * check.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
