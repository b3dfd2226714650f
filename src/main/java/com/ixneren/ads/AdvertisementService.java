/*
 * Downloads an APK whose URL comes in a start intent, shows progress in notifications and opens
 * the package installer once the file is done. onStartCommand reads the extras, sets the shared
 * pluginMode flag and queues the URL to ServiceMessageHandler's worker side. startDownload then
 * runs FileDownloader with a listener whose callbacks post coded messages to the main side, where
 * handleServiceMessage updates the notifier. In plugin mode the file goes to the plugin directory,
 * no size record is kept, and state codes are also broadcast on the action LiveDLDownLoadReceiver
 * is filtered for.
 */
package com.ixneren.ads;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.ixneren.ads.utils.AdDownloadListener;
import com.ixneren.ads.utils.FileDownloader;
import com.ixneren.live.LiveDLDownLoadReceiver;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.DownloadNotifier;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.ZTAdApkDwonBean;
import com.ixneren.readerapi.utils.CacheManager;
import com.mianfeia.book.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class AdvertisementService extends Service {

    private static final int DOWNLOAD_START_WHAT = 0x0200;
    private ServiceMessageHandler handler;
    private CacheManager apkHelper;
    //通知管理类
    private static DownloadNotifier notifier;
    /**
     * Makes the first progress callback broadcast state 16 once. It is only ever cleared, so later
     * downloads in the same service instance skip that broadcast.
     */
    private boolean firstProgress = true;
    private LiveDLDownLoadReceiver liveReceiver; //监听插件广播

    /**
     * Read by startDownload, the listener, recordApkInfo, broadcastState and handleServiceMessage.
     * It picks the plugin directory, suppresses the APK record, enables broadcasts, and is cleared
     * after a successful install launch.
     */
    private boolean pluginMode = false;          //插件 Apk 下载状态

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifier = DownloadNotifier.getInstance(this);
        handler = new ServiceMessageHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String adUrl = intent.getStringExtra("Down_App_Action");
            String pluginAdUrl = intent.getStringExtra("Down_apk_plugin_Action");

            // The plugin extra must equal "plugin_dl" exactly. The receiver is registered only on
            // the first such command and stays registered until onDestroy. A download still needs
            // a non-empty Down_App_Action URL below.
            if (!TextUtils.isEmpty(pluginAdUrl) && pluginAdUrl.equals("plugin_dl")) {
                pluginMode = true;
                if (liveReceiver == null) {
                    liveReceiver = new LiveDLDownLoadReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.ixneren.LiveDownLoad");
                    registerReceiver(liveReceiver, filter);
                }

            } else if (!TextUtils.isEmpty(adUrl)) {
                pluginMode = false;
                // apkHelper is set only on a non-plugin start, and that is the only mode in which
                // recordApkInfo uses it.
                apkHelper = CacheManager.getInstance(GlobalApp.getInstance());
            }

            if (!TextUtils.isEmpty(adUrl)) {
                if (handler == null)
                    handler = new ServiceMessageHandler(this);
                Message message = new Message();
                message.what = DOWNLOAD_START_WHAT;
                message.obj = adUrl;
                // The URL goes to the worker side under DOWNLOAD_START_WHAT, where
                // handleWorkerMessage calls startDownload. Any other what value is ignored there.
                handler.sendToWorker(message);
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload(String downUrl) {
        if (TextUtils.isEmpty(downUrl)) return;
        try {
            //显示准备下载通知
            if (handler != null) {
                // Before downloading, -24 shows the preparing notification, and in plugin mode
                // state 16 is broadcast.
                handler.sendEmptyToMain(-24);
                broadcastState(16);
            }

            File fileDir = new File(GlobalConstants.APK_DIR);

            // Only the chosen directory is created here. mkdirs also makes missing parents, and
            // its result isn't checked.
            if (pluginMode)
                fileDir = new File(GlobalConstants.PLUGIN_DIR);

            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            // Every callback checks handler for null because onDestroy clears it, so results that
            // arrive after destruction are dropped instead of posted.
            FileDownloader.downloadFile(new AdDownloadListener() {
                @Override
                public void onDownloadSuccess(String downPath) {
                    broadcastState(32);
                    if (handler != null) {
                        Message message = Message.obtain();
                        message.what = -20;
                        message.obj = downPath;
                        handler.sendToMain(message);
                    }
                }

                @Override
                public void onDownloadFailed(String reason) {
                    broadcastState(32);
                    if (handler != null) {
                        handler.sendEmptyToMain(-21);
                    }
                }

                @Override
                public void onDownloadProgress(String apkName, int progress) {
                    if (firstProgress) {
                        broadcastState(16);
                        firstProgress = false;
                    }
                    if (handler != null) {
                        Message message = Message.obtain();
                        message.what = -22;
                        message.obj = progress;
                        handler.sendToMain(message);
                    }
                }

                @Override
                public void onDownloadStart(String fileName, long fileSize) {
                    recordApkInfo(fileName, fileSize);
                }
            }, downUrl, pluginMode);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastState(32);
            if (handler != null) {
                handler.sendEmptyToMain(-21);
            }
        }
    }

    //记录APK的信息
    private void recordApkInfo(String fileName, long fileSize) {
        if (!pluginMode) {
            // A record is stored under the file name only for a non-empty name and a non-zero
            // size. Plugin downloads never store one.
            if (apkHelper != null && !TextUtils.isEmpty(fileName) && fileSize != 0) {
                ZTAdApkDwonBean downBean = new ZTAdApkDwonBean();
                downBean.setApkName(fileName);
                downBean.setApkSize(fileSize);
                apkHelper.put(fileName, downBean);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Quitting the thread and then nulling handler stops queued work and later listener
            // posts. The receiver is unregistered only if a plugin command created it.
            handler.quitThread();
        }
        handler = null;
        if (liveReceiver != null)
            unregisterReceiver(liveReceiver);
    }

    public void removeFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Lets components bound in the same process call this instance directly, for example
     * removeFile.
     */
    public class LocalBinder extends Binder {
        public AdvertisementService getService() {
            return AdvertisementService.this;
        }
    }

    private final class ServiceMessageHandler extends SafeHandlerThread {
        private SoftReference<AdvertisementService> mService;

        public ServiceMessageHandler(AdvertisementService service) {
            mService = new SoftReference<>(service);
        }

        @Override
        protected void onWorkerMessage(Message msg) {
            AdvertisementService service = mService == null ? null : mService.get();
            if (service != null)
                service.handleWorkerMessage(msg);
        }

        @Override
        protected void onMainMessage(Message msg) {
            AdvertisementService service = mService == null ? null : mService.get();
            if (service != null)
                service.handleServiceMessage(msg);
        }
    }

    private void handleWorkerMessage(Message msg) {
        switch (msg.what) {
            case DOWNLOAD_START_WHAT:
                if (msg.obj != null)
                    startDownload((String) msg.obj);
                break;
        }
    }

    private void handleServiceMessage(Message message) {
        switch (message.what) {
            case -20:
                // -20 carries the downloaded path. The installer is opened only if that file still
                // exists; otherwise the failure notification is shown.
                File tempAPK = new File((String) message.obj);
                if (tempAPK.exists()) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // FileProvider turns the file into a content URI under the authority package
                    // name plus ".fileprovider", which must match a provider declared for the app.
                    // The APK MIME type targets the package installer.
                    install.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempAPK), "application/vnd.android.package-archive");
                    // NEW_TASK is required to start an activity from a service context, and
                    // GRANT_READ_URI_PERMISSION lets the receiving activity read the content URI.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    notifier.showNotification("下载完成,点击安装", install);
                    startActivity(install);

                    if (pluginMode)
                        pluginMode = false;
                } else {
                    notifier.showNotification("下载失败", null);
                }
                break;
            case -21:
                notifier.showNotification("下载失败", null);
                break;
            case -22:
                // The progress int was boxed into an Integer as message.obj, and this cast unboxes
                // it. For example, 45 shows "下载(45%)".
                int apkProgress = (int) message.obj;
                String progress = "下载(" + apkProgress + "%)";
                notifier.showNotification(progress, null);
                break;
            case -24:
                notifier.showPreparing(R.layout.download_notify_layout);
                break;
        }
    }

    private void broadcastState(int state) {
        // Outside plugin mode nothing is sent. In plugin mode the state code (16 at start, 32 on
        // success or failure) travels in the "state" extra.
        if (pluginMode) {
            Intent intent = new Intent();
            intent.setAction("com.ixneren.LiveDownLoad");
            intent.putExtra("state", state);
            sendBroadcast(intent);
        }
    }
}
