/*
 * Sets up the reader application in each of its processes. The database service is bound only in
 * the main and reader processes; image loading, user agent, URL lists, message handling and
 * analytics follow. The main process also gets a log service and a crash handler that chains to
 * the previous one. Other code reaches the database through the static getDbService, which blocks
 * until the binding connects, and reaches this object through the static instance set in onCreate.
 * A lifecycle handler counts started activities to spot background moves, exchanges per-process
 * flags with the database service, and may open FlashActivity after more than three minutes away.
 */
package com.ixneren.reader.ui.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.ixneren.ads.utils.AdSdkInitializer;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.dbservice.DBManagerService;
import com.ixneren.dbservice.aidl.CrashLog;
import com.ixneren.dbservice.aidl.IDBManager;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.push.jg.JgPushReporter;
import com.ixneren.reader.index.IndexDataManager;
import com.ixneren.reader.index.entity.SliderBean;
import com.ixneren.reader.search.SearchManager;
import com.ixneren.reader.ui.FlashActivity;
import com.ixneren.reader.ui.config.LineSpaceConfig;
import com.ixneren.reader.ui.config.ServiceLocator;
import com.ixneren.reader.util.BookCoverCache;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.reader.util.ReaderInitializer;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.reader.util.SocialConfig;
import com.ixneren.readerapi.content.CacheFiles;
import com.ixneren.readerapi.network.DynamicUrlManager;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.ServiceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.AuthImageDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CustomRoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class GlobalApp extends ZLAndroidApplication {
    private final static String TAG = GlobalApp.class.getSimpleName();
    /**
     * Set in onCreate after super.onCreate, so it is null during the superclass create and in any
     * code that runs before that.
     */
    private static GlobalApp instance = null;
    private DisplayImageOptions defaultOptions;
    private DisplayImageOptions roundedOptions;
    private DisplayImageOptions roundedCornerOptions;
    private DisplayImageOptions headerOptions;
    private DisplayImageOptions shadowCoverOptions;
    private DisplayImageOptions listOptions;
    private DisplayImageOptions noCacheOptions;
    private BatteryHelper batteryHelper;
    private String processName = "";
    /**
     * Activities are tracked only when they call pushActivity; exit finishes whatever is still
     * here.
     */
    private Stack<Activity> activityStack = new Stack<Activity>();

    public void pushActivity(Activity activity) {
        activityStack.push(activity);
    }

    /**
     * Stack.remove drops only the first match, so an activity pushed twice stays in the stack
     * once.
     */
    public void popActivity(Activity activity) {
        if (activityStack.contains(activity)) {
            activityStack.remove(activity);
        }
    }

    public DisplayImageOptions getRoundedCornerOptions() {
        return roundedCornerOptions;
    }

    public DisplayImageOptions getHeaderOptions() {
        return headerOptions;
    }

    @Override
    public void onCreate() {
        WvLogger.i3(TAG, "GlobalApp onCreate ");
        // Runs first so the AsyncTask class is loaded on the thread running onCreate before other
        // setup touches it.
        preloadAsyncTask();

        // 仅在主进程和阅读进程中绑定数据库服务
        String curProcessName = DeviceUtils.getCurrentProcessName(this);
        // An empty process name skips the binding. The package name marks the main process and the
        // :cysanor_read_process suffix marks the reader process.
        if (!TextUtils.isEmpty(curProcessName)) {
            if (getPackageName().equals(curProcessName) || (getPackageName() + ":cysanor_read_process").equals(curProcessName))
                bindDbService();
        }


        // The forceLog checks below must come after this call, since the superclass create is
        // where the build target sets it.
        super.onCreate();
        setInstance(this);
        initImageLoader();
        initUserAgent();
        UrlManager.init();
        DynamicUrlManager.getInstance().loadLocalInterfaceList();
        // forceLog is on only for targets outside debug, beta and qa, so ad start-up is skipped in
        // those builds.
        if (WvLogger.forceLog)
            AdStartupHelper.getInstance().start(this);
        initMessageCenter();
        ReaderInitializer.init();
        SocialConfig.initSocialConfig();
        initUmeng();
        // Shelf asset loading and the lifecycle handler are limited to the processes that bound
        // the database service, since the handler calls getDbService, which waits until a binding
        // connects.
        if (!TextUtils.isEmpty(curProcessName)) {
            if (getPackageName().equals(curProcessName) || (getPackageName() + ":cysanor_read_process").equals(curProcessName)) {
                BookShelfManager.startThread().postLoadAssets();
                registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
            }
        }
        processName = curProcessName;

        WvLogger.i3(TAG, "GlobalApp onCreate curProcessName " + curProcessName);

        if (!TextUtils.isEmpty(curProcessName)) {
            // The log service, the push start report and the crash handler are set up in the main
            // process only.
            if (getPackageName().equals(curProcessName)) {
                LogService.getInstance().init();
                JgPushReporter.onAppStart();
                // An uncaught exception is saved as a crash log, then handed on, so it still ends the app.
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        CrashLog crashLog = new CrashLog();
                        crashLog.setMsg(Log.getStackTraceString(e));
                        LogService.getInstance().saveCrashLog(crashLog);
                        if (previous != null) {
                            previous.uncaughtException(thread, e);
                        }
                    }
                });
            }
        }

        // Ad SDK init runs in every process and is given the process name, which may be empty.
        AdSdkInitializer.getInstance().init(this, curProcessName);
    }


    public static void setInstance(GlobalApp instance) {
        GlobalApp.instance = instance;
    }

    public static GlobalApp getInstance() {
        return instance;
    }

    public static GlobalApp getApp() {
        return instance;
    }

    public DisplayImageOptions getDefaultOptions() {
        return defaultOptions;
    }

    public DisplayImageOptions getDisplayImageOptions() {
        return defaultOptions;
    }

    public DisplayImageOptions getListOptions() {
        return listOptions;
    }

    public DisplayImageOptions getRoundedOptions() {
        return roundedOptions;
    }

    public DisplayImageOptions getNoCacheOptions() {
        return noCacheOptions;
    }

    /**
     * Called with the reader's application object; until then setBatteryLevel drops updates.
     */
    @Override
    public void init(ZLApplication app) {
        batteryHelper = new BatteryHelper(app);
    }

    @Override
    public void setBatteryLevel(int percent) {
        // A null helper, before init or after exit, makes the update a no-op.
        if (batteryHelper != null)
        {
            batteryHelper.updateLevel(percent);
        }
    }

    /**
     * Stops search and the index thread, then finishes tracked activities from the most recent
     * down. It then drops the battery helper so later level updates are ignored, and clears the ad
     * and cover caches.
     */
    public void exit() {
        SearchManager.getInstance().release();
        IndexDataManager.startThread().quitThread();
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            activity.finish();
        }
        if (batteryHelper != null) {
            batteryHelper = null;
        }
        AdvertTracker.clearAllData();
        ShelfCoverCache.clearCache();
        BookCoverCache.clearCache();
    }

    /**
     * Plain contexts such as the application are ignored, since only an Activity can override its
     * transition.
     */
    public void overrideActivityTransition(Context activity) {
        if (activity instanceof Activity) {
            ((Activity) activity).overridePendingTransition(R.anim.anim_enter, R.anim.anim_myself);
        }
    }

    public SliderBean getSlider() {
        // The cached bean wins; only when it is missing is the bundled asset parsed, with Android
        // 7.0 and above using its own file. The parsed asset is not written back to the cache, and
        // a read failure returns null.
        SliderBean sliderBean = (SliderBean) CacheManager.getInstance(this).get("slider_json_data");
        if (sliderBean == null) {
            String dataLocalPath = "slider_data/slider_json_data.json";
            if (DeviceUtils.isNougatOrAbove())
                dataLocalPath = "slider_data/" + "slider_json_data_7.0.json";
            InputStream is = null;
            try {
                is = getAssets().open(dataLocalPath);

                String sliderLocalValue = FileUtils.readStreamAsString(is);
                sliderBean = JsonUtils.parseObject(sliderLocalValue, SliderBean.class);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return sliderBean;
    }

    public void saveSlider(SliderBean bean) {
        // A null bean leaves the existing cached slider untouched.
        if (bean != null)
            CacheManager.getInstance(this).put("slider_json_data", bean);
    }

    private void initUserAgent() {
        // A WebView is created only when no user agent is stored yet. If that throws, the value
        // stays empty and the next start tries again.
        if (TextUtils.isEmpty(AdDatePrefs.getInstance().getUserAgent())) {
            try {
                String webUserAgent = new WebView(this).getSettings().getUserAgentString();
                AdDatePrefs.getInstance().setUserAgent(webUserAgent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getUserAgent() {
        return AdDatePrefs.getInstance().getUserAgent();
    }

    private void initMessageCenter() {
        MessageCenter.registerIpcReceiver(this);
        MessageCenter.addHandler(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // This is the same code setUser posts, so a user set in one process is stored
                    // here through saveUser.
                    case 1538:
                        GlobalApp.this.saveUser((AccountData) msg.obj);
                        break;
                    case 1537:
                        // A null user is ignored; otherwise setUser broadcasts it under 1538 and a
                        // 1288 message is dispatched locally.
                        AccountData user = (AccountData) msg.obj;
                        if (user != null) {
                            GlobalApp.this.setUser(user);
                            Message msg2 = Message.obtain();
                            msg2.what = 1288;
                            MessageCenter.dispatchMessage(msg2);
                        }
                        break;
                    case 1284:
                        Object obj = msg.obj;
                        if (obj != null) {
                            // The obj type picks the setting: a Boolean is the screen status, a
                            // String is the read theme, and anything else is ignored.
                            if (obj instanceof Boolean) {
                                ReadSettings.getInstance().setScreenStatus((Boolean) obj);
                            } else if (obj instanceof String) {
                                ReadSettings.getInstance().saveReadTheme((String) obj);
                            }
                        }
                        break;
                    case 1285:
                        // Expects at least four ints, passed in order to applyFontSettings; a
                        // shorter array throws here.
                        int[] p = (int[]) msg.obj;
                        ReadSettings.getInstance().applyFontSettings(p[0], p[1], p[2], p[3]);
                        break;
                    case 20561:
                        // Only the first element is used, as the line space.
                        int[] p1 = (int[]) msg.obj;
                        LineSpaceConfig lsc = ServiceLocator.get(LineSpaceConfig.class);
                        lsc.setLineSpace(p1[0]);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void initUmeng() {
        // Automatic activity duration tracking is turned off.
        MobclickAgent.openActivityDurationTrack(false);
        // Analytics debug mode is on when forceLog is off, and in those builds the analytics crash
        // catcher is also turned off.
        MobclickAgent.setDebugMode(!WvLogger.forceLog);
        if (!WvLogger.forceLog)
            MobclickAgent.setCatchUncaughtExceptions(false);
    }

    private void initImageLoader() {
        // LIFO ordering loads the newest request first. Loading uses three threads at lowered
        // priority, MD5-named files in an unlimited disk cache under CacheFiles.cacheDir, and a
        // weak memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiscCache(new File(CacheFiles.cacheDir))).threadPoolSize(3)
                .discCacheFileCount(100).imageDownloader(new AuthImageDownloader(this))
                .memoryCache(new WeakMemoryCache()).build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // Default and list options are built the same way: the small book placeholder for loading,
        // empty and failed images, cached in memory and on disk.
        defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_book_bg_small).showImageForEmptyUri(R.drawable.default_book_bg_small)
                .showImageOnFail(R.drawable.default_book_bg_small).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).build();

        listOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_book_bg_small)
                .showImageForEmptyUri(R.drawable.default_book_bg_small).showImageOnFail(R.drawable.default_book_bg_small)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer())
                .build();

        shadowCoverOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.shadow_group_cover)
                .showImageForEmptyUri(R.drawable.shadow_group_cover).showImageOnFail(R.drawable.shadow_group_cover)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer())
                .build();

        // Header images skip the memory cache, decode as RGB_565 with integer sampling, and are
        // drawn rounded with a 63 dp radius converted to pixels.
        headerOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_slider_header)
                .showImageForEmptyUri(R.drawable.img_slider_header).showImageOnFail(R.drawable.img_slider_header)
                .cacheInMemory(false).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(DeviceUtils.dpToPx(63))).build();

        // Same decoding as the header, but with the small book placeholder and a fixed 8 px
        // radius.
        roundedOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_book_bg_small)
                .showImageForEmptyUri(R.drawable.default_book_bg_small).showImageOnFail(R.drawable.default_book_bg_small)
                .cacheInMemory(false).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(8)).build();

        // No placeholders are set, so nothing shows while loading or on failure. The image is
        // still cached on disk and only kept out of memory.
        noCacheOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(8)).build();

        // Drawn with a radius of 5 dp converted to pixels.
        roundedCornerOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new CustomRoundedBitmapDisplayer(DeviceUtils.dpToPx(5), 3)).build();
    }

    @Override
    public void onTerminate() {
        // Unbinds the connection created by bindDbService.
        if (dbServiceConnection != null) {
            unbindService(dbServiceConnection);
        }
        super.onTerminate();
    }

    /**
     * volatile so the polling loop in getDbService sees the value written by the connection
     * callback on another thread.
     */
    private static volatile IDBManager dbService = null;
    public static String sharedTag;

    private ServiceConnection dbServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect while the service is still running keeps the old reference. Only when
            // the service is gone is the reference cleared and a new binding made, and
            // getDbService callers wait in the meantime.
            if (!ServiceUtils.isServiceRunning(GlobalApp.getInstance(), DBManagerService.class.getName())) {
                dbService = null;
                bindDbService();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dbService = IDBManager.Stub.asInterface(service);
        }
    };

    public static IDBManager getDbService() {
        // Polls every 20 ms with no time limit until a connection has arrived; an interrupt is
        // only printed, so the loop keeps waiting.
        while (dbService == null) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return dbService;
    }

    private void bindDbService() {
        try {
            Intent intent = new Intent(this, DBManagerService.class);
            if (intent != null) {
                // From Android 10 the connection arrives on a pool thread, so a getDbService wait
                // on the main thread ends; before that the main thread delivers it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bindService(intent, Context.BIND_AUTO_CREATE, AsyncTask.THREAD_POOL_EXECUTOR, dbServiceConnection);
                } else {
                    bindService(intent, dbServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        } catch (Exception e) {
            // A failed bind is only logged, leaving dbService null.
            WvLogger.e(TAG, "bind service error: " + e.getMessage());
        }
    }

    private void preloadAsyncTask() {
        try {
            // Any load failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    private class ActivityLifecycleHandler implements ActivityLifecycleCallbacks {
        /**
         * Stays 0 until the process first goes to the background, so a check before that measures
         * from the epoch and passes.
         */
        private long lastStopTime = 0;
        /**
         * Three minutes: 3 × 60 × 1000 = 180000 ms.
         */
        private long adIntervalMillis = 3 * 60 * 1000;
        /**
         * Started minus stopped activities in this process; 0 means none of its activities are
         * visible.
         */
        private int startedCount = 0;
        /**
         * Only the first start in the process takes the else branch below.
         */
        private boolean firstLaunch = true;
        private String mainProcessKey = "mainApp";
        private String readerProcessKey = "readerApp";

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                // On later starts the adFlag value read here decides whether the flash screen may
                // show.
                if (!firstLaunch) {

                    String adFlag = getDbService().loadRemote("adFlag");
                    String mainFlag = getDbService().loadRemote(mainProcessKey);
                    if (mainFlag != null) {
                        mainFlag = mainFlag.toLowerCase();
                    }

                    String readerFlag = getDbService().loadRemote(readerProcessKey);
                    if (readerFlag != null) {
                        readerFlag = readerFlag.toLowerCase();
                    }

                    if (adFlag != null && adFlag.toLowerCase().equals("true")) {
                        showFlashIfNeeded(activity);
                    }

                    // This process then passes its own key with "false" to linkItems, the same key
                    // onActivityStopped passes with "true".
                    getDbService().isSynced("adFlag");
                    getDbService().linkItems(getProcessKey(), "false");


                } else {
                    firstLaunch = false;
                    // On the first start only the reader process resets its key; the main process
                    // leaves adFlag and its key as they are.
                    if (getProcessKey().equals(readerProcessKey)) {
                        getDbService().isSynced("adFlag");
                        getDbService().linkItems(getProcessKey(), "false");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Counted outside the try, so a RemoteException still keeps the count in step. The
            // move from 0 to 1 marks a return to the foreground and refreshes the interface list.
            startedCount++;
            if (startedCount == 1) {
                DynamicUrlManager.getInstance().requestInterfaceList();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            // When the last visible activity stops, the time is recorded for the three-minute
            // check and adFlag is set from the other process's key.
            if (startedCount == 0) {
                lastStopTime = System.currentTimeMillis();
                try {
                    String mainFlag = getDbService().loadRemote(mainProcessKey);
                    if (mainFlag != null) {
                        mainFlag = mainFlag.toLowerCase();
                    }
                    String readerFlag = getDbService().loadRemote(readerProcessKey);
                    if (readerFlag != null) {
                        readerFlag = readerFlag.toLowerCase();
                    }
                    if (getProcessKey().equals(mainProcessKey)) {
                        // Main process: "false" only when the reader key exists and is not "true",
                        // and a missing reader key gives "true". For example, readerFlag "false"
                        // gives false and null gives true.
                        if (readerFlag != null && !readerFlag.equals("true")) {
                            getDbService().linkItems("adFlag", "false");
                        } else {
                            getDbService().linkItems("adFlag", "true");
                        }
                    } else if (getProcessKey().equals(readerProcessKey)) {
                        // && binds tighter than ||, so the result is false when the main key
                        // exists and is not "true", or when the reader key is missing. For
                        // example, main "true" with reader null gives false, and main null with
                        // reader "false" gives true.
                        if (mainFlag != null && !mainFlag.equals("true") || readerFlag == null) {
                            getDbService().linkItems("adFlag", "false");
                        } else {
                            getDbService().linkItems("adFlag", "true");
                        }
                    } else {
                        getDbService().isSynced("adFlag");
                    }
                    // Written last, so the reader branch above reads its own key as it was before
                    // this stop.
                    getDbService().linkItems(getProcessKey(), "true");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        private String getProcessKey() {
            // Looked up on every call; an empty name or any other process gives "otherApp".
            String curProcessName = DeviceUtils.getCurrentProcessName(GlobalApp.getInstance());
            if (!TextUtils.isEmpty(curProcessName)) {
                if (getPackageName().equals(curProcessName)) {
                    return mainProcessKey;
                } else if ((getPackageName() + ":cysanor_read_process").equals(curProcessName)) {
                    return readerProcessKey;
                }
            }

            return "otherApp";
        }

        private void showFlashIfNeeded(Activity activity) {
            long interval = System.currentTimeMillis() - lastStopTime;
            // Shows only after more than 180000 ms away. For example, 200000 ms since the last
            // stop opens FlashActivity with the onlyShow extra, and 100000 ms does not.
            if (interval > adIntervalMillis) {
                if (activity != null) {
                    Intent intent = new Intent(GlobalApp.getInstance(), FlashActivity.class);
                    intent.putExtra("flag", "onlyShow");
                    activity.startActivity(intent);
                }
            }
        }
    }
}
