/*
 * Static network helpers: one starts a background RequestThread whose result comes back to a
 * Handler, one reads the page text out of such a Message, one checks whether the active network is
 * Wi-Fi, and one downloads a URL into the image directory while blocking. The download writes to a
 * temporary file and renames it to the final name only after the whole body has been copied, so a
 * half-written file never sits under the target name.
 */
package com.ixneren.readerapi.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.content.CacheFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description: 文件下载请求
 *
 */
public class FileDownloader {

    /**
     *
     * @param handler Handler,接收返回的执行结果
     * @param url 请求的地址
     * @param forms 请求的key
     * @param values 请求的值
     * @param isGet 是否使用Get请求
     **/
    public static void startDownload(Context context, Handler handler, String url,
                                     String[] forms, String[] values,Boolean isGet) {
        // Starts the thread and returns at once; results arrive later through handler, so no data
        // is available when this method returns.
        RequestThread mRequestThread = new RequestThread(context, handler, false, false ,isGet);
        mRequestThread.setUrl(url);
        mRequestThread.setParamNames(forms);
        mRequestThread.setParamValues(values);
        mRequestThread.start();
    }

    public static String getWebContent(Message msg) {
        Bundle bt = msg.getData();
        if (bt != null) {
            // Reads the text stored under the "webContent" key; the result is null when that key
            // is absent.
            return (String) bt.get("webContent");
        } else {
            return null;
        }
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) GlobalApp
                .getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network or it is not connected, and true only for
        // a connected Wi-Fi network.
        if (networkInfo != null && networkInfo.isConnected()) {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    /**
     * 先下载到临时文件，完成后再重命名为目标文件
     */
    public static boolean downloadFile(String url) throws IOException {
        boolean isDownloadFile = false;
        URL mUrl;
        HttpURLConnection mConn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            mUrl = new URL(url);
            mConn = (HttpURLConnection) mUrl.openConnection();
            mConn.setRequestMethod("GET");
            // Both the connect phase and each read have a timeout.
            mConn.setConnectTimeout(30 * 1000);
            mConn.setReadTimeout(30 * 1000);
            is = mConn.getInputStream();
            // HttpURLConnection throws from getInputStream for 4xx and 5xx codes, so those reach
            // the caller as IOException; other non-200 codes skip the copy and return false.
            if (mConn.getResponseCode() == 200) {
                // The file name is the text after the last slash: a URL ending in
                // "/covers/b12.jpg" saves to IMG_DIR + "/b12.jpg", with "b12.jpg.tmp" as the
                // temporary file.
                String targetFile = GlobalConstants.IMG_DIR + "/"
                        + url.substring(url.lastIndexOf("/") + 1);
                String tmpFile = targetFile + ".tmp";
                File file;
                // Removes any temp file left by an earlier interrupted download before writing
                // afresh.
                FileUtils.deleteFile(tmpFile);
                CacheFiles.ensureCacheDir();
                file = FileUtils.createFile(tmpFile);
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int i;
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((i = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, i);
                }
                fos.flush();
                isDownloadFile = true;
                FileUtils.renameFile(tmpFile, targetFile);
            }
        } finally {
            // Close errors are printed rather than thrown, so they never replace the return value
            // or an exception already propagating from the try block.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (mConn != null) {
                    mConn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isDownloadFile;
    }
}
