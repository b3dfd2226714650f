/*
 * Collects app log events, crash logs and ad-task records and uploads them through two background
 * worker threads. Callers put items on a bounded save queue. The save thread writes log and crash
 * items through the database service, or adds ad-task records to an in-memory cache, and then
 * drops a string token on a bounded post queue. The post thread reads each token's prefix to
 * choose an upload routine. That routine reads the pending items back, reports them with
 * ReaderApiClient and, on success, hands them back to the database service; action and ad uploads
 * then queue a follow-up token so the remaining items keep draining. The queues and threads exist
 * only after init, which getInstance runs once on first use.
 */
package com.ixneren.reader.ui.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixneren.dbservice.aidl.CrashLog;
import com.ixneren.dbservice.aidl.LogItem;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.index.entity.EarnTaskLog;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.ixneren.readerapi.network.NetErrorException;
import com.ixneren.readerapi.network.ReaderApiClient;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.ixneren.readerapi.utils.SynchronizedQueue;
import com.common.libraries.util.WvLogger;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LogService {
    private static LogService instance;

    private final static String TAG = LogService.class.getSimpleName();
    /**
     * Caps the save queue at 10 entries and, times three, the post queue at 30. offer on a full
     * ArrayBlockingQueue returns false, so extra items or tokens are dropped rather than blocking
     * the caller.
     */
    private static final int SAVE_QUEUE_CAPACITY = 2 * 5;
    private GlobalApp app = GlobalApp.getInstance();
    private BlockingQueue<Object> saveQueue;
    private BlockingQueue<String> postQueue;
    private ExecutorService saveExecutor, postExecutor;
    /**
     * Set to true in init and read by both worker loops as their loop condition.
     */
    private boolean running = false;
    /**
     * adsEnabled starts true and is later replaced from config by refreshAdsEnabled or from the
     * server reply in postAdsTasks. It gates both the creation of ad-task records and their
     * upload.
     */
    private boolean initialized, adsEnabled = true;
    /**
     * Ad-task records waiting for upload. The save thread fills it, and postAdsTasks drains it one
     * record at a time from the front.
     */
    private SynchronizedQueue<EarnTaskLog> earnTaskCache = new SynchronizedQueue<EarnTaskLog>();

    /**
     * A post token is one of these prefixes followed by the current time in milliseconds.
     * ACTION_NOW_PREFIX is appended to the end of an action token, not placed at its start.
     */
    private static final String CRASH_PREFIX = "Crash:";
    private static final String ACTION_PREFIX = "Action:";
    private static final String ACTION_NOW_PREFIX = "ActionNow:";
    private static final String ACTION_ADS_PREFIX = "ActionADS:";
    public static final String STATUS_ONE = "1";
    public static final String STATUS_OK = "0";
    private AdDatePrefs config;

    private LogService() {

    }

    private Runnable saveRunnable = new Runnable() {

        @Override
        public void run() {
            // Holds the hash of the previous saved log item's toString, so only back-to-back
            // repeats are skipped: items A, A, B, A store A, B, A.
            String lastHashCode = null;

            while (running) {
                Object item = null;

                try {
                    item = saveQueue.take();

                    if (item instanceof CrashLog) {
                        final CrashLog crashLog = (CrashLog) item;

                        // A crash log reaches the database only when forced logging is on, but the
                        // crash post token is queued either way.
                        if (WvLogger.forceLog) {
                            String json = JsonUtils.toJson(crashLog);
                            GlobalApp.getDbService().getTimestamp(json);
                        }

                        postCrashLog();
                    } else if (item instanceof LogItem) {
                        final LogItem logItem = (LogItem) item;
                        String string = logItem.toString();
                        int hashCode = string.hashCode();

                        if (lastHashCode != null) {
                            String hc = String.valueOf(hashCode);
                            if (lastHashCode.equals(hc)) {
                                continue;
                            } else {
                                lastHashCode = hc;
                            }
                        } else {
                            lastHashCode = String.valueOf(hashCode);
                        }

                        WvLogger.i3(TAG, "save item pft:" + logItem.getPft() + ", pfp:" + logItem.getPfp());

                        String log = JsonUtils.toJson(logItem);
                        // The item is stored before the token is queued because the upload routine
                        // reads its batch back from the database service.
                        GlobalApp.getDbService().setTitle(log);

                        postActionLog();
                    } else if (item instanceof EarnTaskLog) {
                        WvLogger.e(TAG, "saveRunnable EarnTaskLog >>>>>>");
                        EarnTaskLog earnTaskLog = (EarnTaskLog) item;
                        earnTaskCache.add(earnTaskLog);

                        // log 入库时，post一下log
                        postAdsLog();
                    }
                } catch (Exception e) {
                    WvLogger.e(TAG, e.getMessage());
                    e.printStackTrace();

                } finally {
                    if (item != null) {
                        saveQueue.remove(item);
                    }
                }
            }
        }
    };

    private Runnable postRunnable = new Runnable() {

        @Override
        public void run() {
            while (running) {
                String type = null;
                try {
                    type = postQueue.take();
                    // An ads token does not start with ACTION_PREFIX, since it has ADS where the
                    // action prefix has its colon, so each token matches only one branch. A token
                    // ending in ACTION_NOW_PREFIX lets a partial batch upload.
                    if (isActionType(type)) {
                        uploadPendingLogs(type.endsWith(ACTION_NOW_PREFIX));
                    } else if (isCrashType(type)) {
                        postCrashLogs();
                    } else if (isAdsType(type)) {
                        postAdsTasks();
                    }

                    WvLogger.i3(TAG, "post type:" + type + " end");
                } catch (InterruptedException e) {
                    WvLogger.e(TAG, e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (type != null) {
                        postQueue.remove(type);
                    }
                }
            }
        }
    };

    /**
     * Synchronized so only one instance is built. init runs inside the first call, so both threads
     * are running before the instance is returned.
     */
    public static synchronized LogService getInstance() {
        if (instance == null) {
            instance = new LogService();

            if (!instance.initialized) {
                instance.init();
            }
        }

        return instance;
    }

    /**
     * Each queue is created before its worker starts, because the worker calls take on it at once.
     */
    public void init() {
        if (initialized) {
            return;
        }

        running = true;
        saveQueue = new ArrayBlockingQueue<Object>(SAVE_QUEUE_CAPACITY);
        saveExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "static-log-service#save");
                // Both workers run one step below normal priority.
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
        saveExecutor.execute(saveRunnable);

        postQueue = new ArrayBlockingQueue<String>(SAVE_QUEUE_CAPACITY * 3);
        postExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "static-log-service#post");
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
        postExecutor.execute(postRunnable);
        // One second after init, on the main thread, a crash token and an action token are queued.
        // This lets items the database service already holds go up without waiting for a new log.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                postCrashLog();
                postActionLog();
            }
        }, 1000);

        // config is read by refreshAdsEnabled, uploadPendingLogs and postAdsTasks, so those rely
        // on init having run.
        config = AdDatePrefs.getInstance();

        initialized = true;
    }

    private void postCrashLog() {
        postQueue.offer(CRASH_PREFIX + System.currentTimeMillis());
    }

    private void postAdsLog() {
        postQueue.offer(ACTION_ADS_PREFIX + System.currentTimeMillis());
    }

    private void postActionLog() {
        postAction(false);
    }

    /**
     * Builds a token such as Action:<millis>, adding the now suffix when isNow is true. A full
     * post queue drops the token.
     */
    private void postAction(boolean isNow) {
        String post = ACTION_PREFIX + System.currentTimeMillis();

        if (isNow) {
            post += ACTION_NOW_PREFIX;
        }
        postQueue.offer(post);
    }

    private boolean isCrashType(String type) {
        return type != null && type.startsWith(CRASH_PREFIX);
    }

    private boolean isAdsType(String type) {
        return type != null && type.startsWith(ACTION_ADS_PREFIX);
    }

    private boolean isActionType(String type) {
        return type != null && type.startsWith(ACTION_PREFIX);
    }

    /**
     * Makes the next action upload send whatever stored logs it reads, even when they are fewer
     * than a full batch.
     */
    public void postActionNow() {
        postAction(true);
    }

    public void refreshAdsEnabled() {
        adsEnabled = config.isAdsUploadEnabled();
    }

    public void logActivityAction(Activity activity, String did, String pft, String pfp, String msg) {
        logActivityActionExt(activity, did, pft, pfp, msg, null, null);
    }

    /**
     * extKey maps to extValue, with a null value stored as an empty string. When the activity is a
     * ReadActivity showing a shelf book, that book's id is added under bookid. With neither a key
     * nor a book, ext is the empty string. Any exception is printed and the log is not saved.
     */
    public void logActivityActionExt(Activity activity, String did, String pft, String pfp, String msg, String extKey, String extValue) {
        try {
            JSONObject extJson = null;
            if (!TextUtils.isEmpty(extKey)) {
                extJson = new JSONObject();
                extJson.put(extKey, extValue == null ? "" : extValue);
            }
            if (activity != null && activity instanceof ReadActivity) {
                ReadActivity readActivity = (ReadActivity) activity;
                ShelfBook shelfBook = readActivity.getCurrentShelfBook();
                if (shelfBook != null) {
                    if (extJson == null) {
                        extJson = new JSONObject();
                    }
                    extJson.put("bookid", shelfBook.getBookId());
                }
            }
            String ext = extJson == null ? "" : extJson.toString();
            logFull(did, pft, pfp, msg, ext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logSimple(String pft, String pfp) {
        logFull("", pft, pfp, "", "");
    }

    public void logWithDid(String did, String pft, String pfp) {
        logFull(did, pft, pfp, "", "");
    }

    public void logWithMsg(String did, String pft, String pfp, String msg) {
        logFull(did, pft, pfp, msg, "");
    }

    public void logFull(String did, String pft, String pfp, String msg, String ext) {
        LogItem item = new LogItem();
        item.setDid(did);
        item.setPft(pft);
        item.setPfp(pfp);
        item.setMsg(msg);
        item.setExt(ext);

        saveLogItem(item);
    }

    public void addLogItem(LogItem logItem) {
        saveLogItem(logItem);
    }

    /**
     * Stamps the upload time, version, user id, cnid and IMSI onto the caller's own item before
     * queueing it. A null item is ignored, and if the save queue already holds 10 entries the item
     * is dropped.
     */
    public void saveLogItem(LogItem logItem) {
        if (logItem != null) {
            WvLogger.i3(TAG, "sendLog item :" + logItem.toString());

            logItem.setUploaddate("" + System.currentTimeMillis());
            logItem.setVersion(app.getVersionName());



            logItem.setUid(Integer.toString(app.getMyUserId()));
            logItem.setCnid(app.getCnid());
            logItem.setImsi(DeviceUtils.getSubscriberId());

            saveQueue.offer(logItem);

            // With ads enabled, a did starting with GG and a pfp starting with 1- also queue an
            // ad-task record whose advert number is the did. For example, did GG-45 or GG-50 gives
            // ad type 6, while did GG-12 with pfp 1-3 gives type 1.
            if (adsEnabled) {
                if (logItem.getDid() != null && logItem.getDid().startsWith("GG") && logItem.getPfp() != null
                        && logItem.getPfp().startsWith("1-")) {
                    EarnTaskLog earnTaskLog = new EarnTaskLog();
                    if (logItem.getDid().equals("GG-45") || logItem.getDid().equals("GG-50")) {
                        earnTaskLog.setAdType(6);
                    } else {
                        earnTaskLog.setAdType(1);
                    }
                    earnTaskLog.setAdvertNo(logItem.getDid());
                    earnTaskLog.setEtype(0);
                    earnTaskLog.setUid(app.getMyUserId());

                    saveQueue.offer(earnTaskLog);
                }
            }
        }
    }

    /**
     * Crash logs are accepted only while forced logging is on, which matches the check in
     * postCrashLogs.
     */
    public void saveCrashLog(CrashLog crashLog) {
        if (crashLog != null && WvLogger.forceLog) {
            crashLog.setUploaddate("" + System.currentTimeMillis());
            crashLog.setVersion(UrlManager.getVersionName());
            saveQueue.offer(crashLog);
        }
    }

    private void uploadPendingLogs(boolean actionNow) {
        if (!DeviceUtils.isOnline()) {
            return;
        }

        // A batch is 10 stored log items, or 1 when real-time upload is configured.
        int uploadCount = 10;

        if (config.isRealtimeUpload()) {
            uploadCount = 1;
        }

        try {
            String json = GlobalApp.getDbService().getPageText(uploadCount);
            if (json == null || json.isEmpty()) {
                return;
            }

            List<LogItem> logItems = JsonUtils.parseObjectWithType(json, new TypeToken<List<LogItem>>() {
            }.getType());

            // A short batch is sent only for a now token. For example, with 7 stored and a batch
            // of 10, nothing is sent until 3 more arrive or postActionNow is called. On success,
            // the sent list goes back to the database service and another token is queued to fetch
            // the next batch.
            if (logItems != null && !logItems.isEmpty() && (logItems.size() == uploadCount || actionNow)) {
                if (ReaderApiClient.reportOperLogs(logItems)) {
                    String jsonSend = JsonUtils.toJson(logItems);
                    GlobalApp.getDbService().setLabel(jsonSend);

                    // log上传成功后，继续post后续的log
                    postActionLog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends at most one cached ad-task record per call, oldest first, and only while online with
     * ads enabled.
     */
    private void postAdsTasks() {
        if (!DeviceUtils.isOnline()) {
            return;
        }

        EarnTaskLog log = null;

        try {
            if (earnTaskCache != null && !earnTaskCache.isEmpty() && adsEnabled) {
                // put back into the cache in finally unless the server accepted it
                log = earnTaskCache.remove(0);
                String json = ReaderApiClient.reportEarnTaskLog(log);

                if (!TextUtils.isEmpty(json)) {
                    WvLogger.i3(TAG, ">>>>>postAdsItems json = " + json);
                    JSONObject object = new JSONObject(json);
                    int code = object.optInt("code");
                    // Code 0 means the server took the record. log is cleared so finally does not
                    // re-add it, and isupdate decides whether ad uploads stay enabled; that choice
                    // is saved in config. Any other code, an empty reply or a caught exception
                    // leaves log set, so finally appends it to the end of the cache to wait for
                    // the next ads token.
                    if (code == 0) {
                        log = null;
                        int isUpdate = object.optInt("isupdate");
                        adsEnabled = isUpdate == 1;
                        config.setAdsUploadEnabled(adsEnabled);

                        // After a successful post, post the next cached ad task
                        postAdsLog();
                    }
                    WvLogger.d3(TAG, "tester >>>>>>>>>>post Ads Task Earn sucess " + json);
                }
            }
        } catch (NetErrorException e) {
            e.printStackTrace();
        } catch (ErrorMsgException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (log != null) {
                earnTaskCache.add(log);
            }
        }
    }

    /**
     * Reports up to 10 stored crash logs, only while online with forced logging on. On success
     * they are passed back through removeLabel. No follow-up token is queued, so any further crash
     * rows wait for the next crash token.
     */
    private void postCrashLogs() {

        if (!DeviceUtils.isOnline() || !WvLogger.forceLog) {
            return;
        }

        List<CrashLog> crashLogItems = null;

        try {
            String json = GlobalApp.getDbService().getPageTitle(10);
            if (json == null || json.isEmpty()) {
                return;
            }

            crashLogItems = JsonUtils.parseObjectWithType(json, new TypeToken<List<CrashLog>>() {
            }.getType());
            WvLogger.d3(TAG, "postCrashItems size:" + (crashLogItems == null ? 0 : crashLogItems.size()));

            if (crashLogItems != null && !crashLogItems.isEmpty()) {

                if (ReaderApiClient.reportCrashLogs(crashLogItems)) {
                    String jsonTimestamps = JsonUtils.toJson(crashLogItems);
                    GlobalApp.getDbService().removeLabel(jsonTimestamps);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (crashLogItems != null) {
                crashLogItems.clear();
            }
        }
    }

}
