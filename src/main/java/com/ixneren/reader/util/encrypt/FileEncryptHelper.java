/*
 * Uploads device info to the device info endpoint. init compares the current version name with the
 * one stored in preferences. If they differ, it starts a thread that marks the local device info
 * dirty and passes it to uploadDeviceInfos. The version is saved only after that call returns
 * normally, so a failed upload is tried again on a later init. uploadDeviceInfos posts each dirty
 * entry in turn and clears its flag on a 200.
 */
package com.ixneren.reader.util.encrypt;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.libraries.util.WvLogger;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.ixneren.readerapi.network.UrlManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

/**
 * 设备信息上报：参数经 CryptoUtil.encryptParams 加密为单个表单字段 wv，POST 到设备信息接口。
 * init() 在每个版本首次启动时上报一次本机信息。
 */
public class FileEncryptHelper {

    private static final String TAG = FileEncryptHelper.class.getSimpleName();
    // 与 DeviceInfoRequest 使用的加密密钥相同
    private static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";
    private static final String PREFS_NAME = "device_info_upload";
    private static final String KEY_UPLOADED_VERSION = "uploaded_version";
    /**
     * Used for both the connect timeout and the read timeout of each request.
     */
    private static final int TIMEOUT_MS = 15000;

    public void init() {
        final GlobalApp app = GlobalApp.getInstance();
        // Without the application instance there are no preferences to check, so nothing is
        // uploaded.
        if (app == null) {
            return;
        }
        final SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String version = app.getVersionName();
        // A null version name never matches the stored value, so in that case every init uploads
        // again.
        if (version != null && version.equals(prefs.getString(KEY_UPLOADED_VERSION, null))) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceInfo info = ClientEncryptUtil.getDeviceInfo();
                info.setDirtyFlag();
                try {
                    uploadDeviceInfos(Collections.singletonList(info));
                    prefs.edit().putString(KEY_UPLOADED_VERSION, version).apply();
                } catch (ErrorMsgException e) {
                    WvLogger.e(TAG, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 逐个上报标记为 dirty 的设备信息，成功后清除标记。须在工作线程调用。
     */
    public void uploadDeviceInfos(List<DeviceInfo> infos) throws ErrorMsgException {
        if (infos == null) {
            return;
        }
        String url = UrlManager.urlConfig.getDeviceInfoUrl().getDomainName()
                + UrlManager.urlConfig.getDeviceInfoUrl().getRequestAddress();
        for (DeviceInfo info : infos) {
            // Entries that are already uploaded or were never marked are skipped, so sending the
            // same list again posts nothing twice.
            if (info == null || !info.isDirty()) {
                continue;
            }
            HttpURLConnection conn = null;
            try {
                String body = "wv=" + URLEncoder.encode(CryptoUtil.encryptParams(info.getParams(), ENCRYPT_KEY), "UTF-8");
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // This is not an IOException, so it skips the catch below and leaves the loop;
                    // this entry and the later ones stay dirty.
                    throw new ErrorMsgException("upload device info failed: http " + code);
                }
                info.clearDirtyFlag();
            } catch (IOException e) {
                // An I/O failure also ends the loop at this entry, and the later entries stay
                // dirty.
                throw new ErrorMsgException("upload device info failed: " + e.getMessage());
            } finally {
                if (conn != null) {
                    // Runs on success and on failure, so the connection is released before the
                    // next entry or before the exception leaves the method.
                    conn.disconnect();
                }
            }
        }
    }
}
