/*
 * Fetches adverts for named slots from a server through one Volley queue, parses the JSON into
 * AdvertData and delivers it on the main thread, either to a caller's AdvertCallback or as an
 * EventBus post. Slots "GG-31" and "GG-78" keep their latest result in static fields that expire
 * at request time plus show time. Their getters serve that cache and start a refresh. A
 * per-account check and a cached per-slot list gate most requests. All state is static, and ad
 * images are downloaded one at a time by a single background thread fed from a queue.
 */
package com.ixneren.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixneren.ads.bean.ADBean;
import com.ixneren.ads.bean.AdConfigBean;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.EventBus.EventBusManager;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.ShieldData;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.FileDownloader;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.BackgroundExecutor;
import com.common.libraries.util.WvLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *广告管理类
 */
public class AdManager {

    private static final String TAG = AdManager.class.getSimpleName();
    public static final int RETRY_LIMIT = 2;

    /**
     * Created lazily by whichever of fetchAdvert, fetchRecommendAdvert or sendAdvertReport runs
     * first, and shared by all three. Ad requests are tagged with their slot id so that cancelAll
     * can reach them.
     */
    private static RequestQueue requestQueue;
    /**
     * Created lazily by getDataCache; it holds the shield list under the key ad_shield.
     */
    private static CacheManager dataCache;
    /**
     * Cached results for the two special slots. A slot is set only when a response names it, and
     * cleared to null on an empty, unparsable or failed response for it. An entry is valid while
     * requestTime + showTime*1000 is later than now. For example, an advert requested at 1,000,000
     * ms with showTime 180 expires at 1,180,000 ms.
     */
    private static AdvertData slot31Advert, slot78Advert;
    /**
     * A handler on the main looper, created lazily wherever it is first needed. It runs callbacks
     * on the UI thread and delays slot refreshes.
     */
    private static Handler mainHandler;

    private static ExecutorService downloadExecutor;
    /**
     * A FIFO of pending image downloads, consumed one at a time by the single loop that
     * queueAdDownload starts.
     */
    private static LinkedBlockingQueue<DownloadTask> downloadQueue;

    /**
     * Fallback show time in seconds, since it is multiplied by 1000 against millisecond times. It
     * is used when a cached slot's response gives showTime 0.
     */
    private static final int DEFAULT_SHOW_TIME = 180;
    //是否是第一次加载
    public static boolean slot31FirstLoad = true;
    /**
     * While a flag is true, the next response for that slot is delivered to listeners and the flag
     * is cleared; later responses only refresh the cache. The flags are public, so other code can
     * set them back to true.
     */
    public static boolean slot78FirstLoad = true;
    private static List<String> adIdList = new ArrayList<>();

    //延迟请求 GG-31 的任务
    private static Runnable refreshTask31 = new Runnable() {
        @Override
        public void run() {
            // getSlot31Advert posts this with a one-second delay. It is a fresh fetch with no
            // callback, so a first-load result goes to the EventBus.
            AdManager.fetchAdvert("GG-31", -1, null, 0);
        }
    };

    // 失败后正在重试的广告位
    private static List<String> retryingAdIds = new ArrayList<>();


    //延迟请求 GG-78 的任务
    private static Runnable refreshTask78 = new Runnable() {
        @Override
        public void run() {
            // Counterpart of refreshTask31 for GG-78, posted by getSlot78Advert.
            AdManager.fetchAdvert("GG-78", -1, null, 0);
        }
    };


    /**
     * 注册回调接口
     */
    public interface AdvertCallback {
        /**
         * Called on the main thread with one of three adverts: the parsed advert, an invisible one
         * when the server returned no ad, or one marked as error when the request failed.
         */
        void onAdvertLoaded(AdvertData data);
    }

    public interface DownloadCallback {
        /**
         * Runs on the main thread after a download attempt. successful is also true when the file
         * was already on disk.
         */
        void onDownloadComplete(String url, boolean successful);
    }

    /**
     * One queued image download. After its callback runs, the url and listener fields are set to
     * null.
     */
    static class DownloadTask {
        private String url;
        private DownloadCallback listener;

        public DownloadTask(String url, DownloadCallback listener) {
            this.url = url;
            this.listener = listener;
        }

        /**
         * Runs on the download thread. The local file name is the part of the url after the last
         * '/', so a url ending in x/banner.png is looked up as IMG_DIR/banner.png. An existing
         * file counts as success without any network call. When offline with no file, or when any
         * exception is thrown, the result stays false. The finally block reports the outcome in
         * every case.
         */
        public void download() {
            boolean successful = false;
            try {
                if (FileUtils.isFileExists(GlobalConstants.IMG_DIR + "/" + url.substring(url.lastIndexOf("/") + 1))) {
                    successful = true;
                } else if (DeviceUtils.isOnline()) {
                    successful = FileDownloader.downloadFile(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    // The handler may not exist yet if nothing else has created it, so it is made
                    // on the main looper here.
                    if (mainHandler == null) {
                        mainHandler = new Handler(Looper.getMainLooper());
                    }

                    // Copied to a final local because the anonymous Runnable can only capture
                    // effectively final values.
                    final boolean result = successful;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete(url, result);
                            listener = null;
                            url = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Private constructor, because every member is static.
     */
    private AdManager() {
    }

    /**
     * Synchronized so that concurrent first calls end up sharing one CacheManager reference.
     */
    private static synchronized CacheManager getDataCache() {
        if (dataCache == null) {
            dataCache = CacheManager.getInstance(GlobalApp.getInstance());
        }
        return dataCache;
    }

    /**
     * 广告是否被过滤
     *
     * @return true是 false不是
     */
    public static boolean isAdShielded() {
        //vip或 无广告用户
        AccountData mAccountData = GlobalApp.getInstance().getCurrentUser();
        // True only for a logged-in account whose record says ads are shielded. With no current
        // user, ads are not shielded.
        if (mAccountData != null && mAccountData.isShieldAd()) {
            return true;
        }
        return false;
    }

    /**
     * 广告id是否需要被过滤
     *
     * @param advId
     * @return
     */
    public static boolean isAdvIdShielded(String advId) {
        // Reads the list that fetchAdShield stores. With nothing cached, every slot is allowed.
        ShieldData shieldData = (ShieldData) getDataCache().get("ad_shield");
        if (shieldData != null && shieldData.getData().getAdvId().contains(advId)) {
            return true;
        }
        return false;
    }

    /**
     * 每天重置一次用户数据
     */
    public static void refreshUserDataDaily() {
        // Runs off the main thread because it calls the database service. The stored date is
        // updated even when resetDaily throws, so a failed reset is not tried again until the next
        // day.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!DateUtils.isToday(AdDatePrefs.getInstance().getLastDate())) {
                    try {
                        GlobalApp.getDbService().resetDaily();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    AdDatePrefs.getInstance().setLastDate(System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * Returns the cached GG-31 advert if it has not expired, otherwise null. Unless ads are
     * shielded, it also starts a refresh. Any pending delayed refresh is cancelled first, so
     * several preload calls within one second collapse into one request, sent a second after the
     * last call. Without preload, the request goes out at once. The refreshed result fills the
     * cache for the next call rather than being returned here.
     */
    public static AdvertData getSlot31Advert(boolean preload) {
        AdvertData advert = null;
        //屏蔽广告
        if (!isAdShielded() && !isAdvIdShielded("GG-31")) {
            if (slot31Advert != null && slot31Advert.getRequestTime() + slot31Advert.getShowTime() * 1000 > System.currentTimeMillis()) {
                advert = slot31Advert;
            }

            if (mainHandler != null) {
                mainHandler.removeCallbacks(refreshTask31);
            }
            //延迟
            if (preload) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.postDelayed(refreshTask31, 1000);
            } else {
                //不延迟
                fetchAdvert("GG-31", -1, null, 0);
            }
        }
        return advert;
    }

    /**
     * Only reads the cache: unlike getSlot31Advert, it makes no shielding check and starts no
     * refresh.
     */
    public static AdvertData getValidSlot31Advert() {
        AdvertData advert = null;
        if (slot31Advert != null && slot31Advert.getRequestTime() + slot31Advert.getShowTime() * 1000 > System.currentTimeMillis()) {
            advert = slot31Advert;
        }
        return advert;
    }

    /**
     * 通过id分发广告内容
     * @param advId
     * @param pos
     */
    public static void dispatchAdvert(String advId, int pos) {
        // Results go to the EventBus, since no callback is passed. Nothing happens for an empty id
        // or when offline.
        if (TextUtils.isEmpty(advId)) {
            return;
        }
        if (!DeviceUtils.isOnline()) {
            return;
        }
        // A shielded user still gets a default recommendation for GG-1; every other slot is
        // dropped.
        if (isAdShielded()) { //优先判断是否请求屏蔽
            WvLogger.i(TAG, "adv shielding");
            if (advId.equals("GG-1")) {
                //GG-1 使用默认推荐广告
                fetchRecommendAdvert(advId, pos, null);
            }
        } else if (!isAdvIdShielded(advId)) { //广告id是否被屏蔽
            // The two cached slots are never fetched here. A valid cached advert is posted again,
            // and an expired one is skipped without a post, leaving refreshes to the getSlot
            // methods.
            if ("GG-31".equals(advId)) {
                //缓存未过期时直接分发
                if (slot31Advert != null && slot31Advert.getRequestTime() + slot31Advert.getShowTime() * 1000 > System.currentTimeMillis()) {
                    EventBusManager.getInstance().post(slot31Advert);
                }
            } else if ("GG-78".equals(advId)) {
                if (slot78Advert != null && slot78Advert.getRequestTime() + slot78Advert.getShowTime() * 1000 > System.currentTimeMillis()) {
                    EventBusManager.getInstance().post(slot78Advert);
                }
            } else {
                // Any other slot is fetched from the server, and pos is passed through into the
                // url.
                fetchAdvert(advId, pos, null, 0);
            }
        }
    }

    /**
     * 只传id进行广告加载
     *
     * @param advId
     */
    public static void dispatchAdvertById(String advId) {
        // Passes pos -1, the same value the refresh tasks and requestAdvert use.
        dispatchAdvert(advId, -1);
    }

    /**
     * 请求广告
     *
     * @param advId
     * @param callback
     */
    public static void requestAdvert(String advId, AdvertCallback callback) {
        // Checks only the per-account shield before fetching, not the per-slot list. The result
        // goes to the callback instead of the EventBus.
        if (isAdShielded()) {
            return;
        } else {
            if (TextUtils.isEmpty(advId)) {
                return;
            }
            if (!DeviceUtils.isOnline()) {
                return;
            }
            fetchAdvert(advId, -1, callback, 0);
        }
    }

    /**
     * 请求广告，失败时重试一次
     *
     * @param advId
     * @param pos
     * @param callback
     */
    public synchronized static void fetchAdvert(final String advId, final int pos, final AdvertCallback callback, final int retryCount) {
        // Synchronized on the class, so queue creation and the cancel-then-add sequence for a slot
        // do not interleave between callers. Cancelling pending requests with the same tag means
        // only the newest request per slot id reaches its listeners. retryCount goes into the url
        // and grows by one on the single retry that the error listener makes.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
        }
        // 每次请求广告之前，都将当前广告位下正在进行的请求取消
        requestQueue.cancelAll(advId);
        String url = UrlManager.getAdvertUrl(advId, pos, retryCount);
        WvLogger.i(TAG, "getAd: " + url);
        AdvertTracker.logRequest(advId);
        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        WvLogger.i(TAG, "advert (" + advId + ") :" + response);
                        // The advert starts as invisible and non-error for the requested slot, and
                        // stays that way unless the response carries a non-empty advId.
                        AdvertData advert = new AdvertData();
                        advert.setAdvId(advId);
                        advert.setVisiable(false);
                        advert.setError(false);
                        // A successful answer ends any retry cycle for this slot, so a later
                        // failure again gets one retry.
                        if (!retryingAdIds.isEmpty() && retryingAdIds.contains(advId)) {
                            retryingAdIds.remove(advId);
                        }
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String responseAdvId = JsonUtil.getString(jsonObject, "advId");
                                // Only a non-empty advId in the body means an ad is present. The
                                // advert then takes the slot id the server returned.
                                if (!TextUtils.isEmpty(responseAdvId)) {
                                    advert.setVisiable(true);
                                    advert.setAdvId(responseAdvId);
                                    advert.setSdkId(JsonUtil.getString(jsonObject, "sdkId"));
                                    advert.setAdId(JsonUtil.getInt(jsonObject, "adId"));
                                    advert.setId(JsonUtil.getInt(jsonObject, "id"));
                                    advert.setAdName(JsonUtil.getString(jsonObject, "adname"));
                                    advert.setAdText(JsonUtil.getString(jsonObject, "adtext"));
                                    advert.setAdUrlType(JsonUtil.getInt(jsonObject, "adurltype"));
                                    advert.setAdType(JsonUtil.getInt(jsonObject, "adtype"));
                                    advert.setIconUrl(JsonUtil.getString(jsonObject, "iconUrl"));
                                    advert.setImageUrl(JsonUtil.getString(jsonObject, "imageUrl"));
                                    advert.setMaxClick(JsonUtil.getInt(jsonObject, "limitClick"));
                                    advert.setQuoteUrl(JsonUtil.getString(jsonObject, "quoteUrl"));
                                    advert.setShowChapterCount(JsonUtil.getInt(jsonObject, "showChapterCount"));
                                    advert.setShowTime(JsonUtil.getInt(jsonObject, "showTime"));
                                    advert.setCyynum(JsonUtil.getInt(jsonObject, "cyynum"));
                                    advert.setVideoAdRate(JsonUtil.getInt(jsonObject, "videoAdRate"));
                                    advert.setVideoAdSet(JsonUtil.getInt(jsonObject, "videoAdSet"));
                                    advert.setCarouselTime(JsonUtil.getInt(jsonObject, "lbtime"));
                                    advert.setBookLocation(JsonUtil.getInt(jsonObject, "bookLocation"));

                                    int singleClickNum = JsonUtil.getInt(jsonObject, "singleClickNum");
                                    int totalClickNum = JsonUtil.getInt(jsonObject, "totalClickNum");
                                    int dayTotalClickNum = JsonUtil.getInt(jsonObject, "dayTotalClickNum");
                                    // Click limiting is on when any of the three counts is
                                    // positive. For example, singleClickNum 0, totalClickNum 5 and
                                    // dayTotalClickNum 0 give true, while all zeros give false.
                                    // The exposure limit below is derived the same way.
                                    advert.setLimitClick((singleClickNum > 0 || totalClickNum > 0 || dayTotalClickNum > 0));

                                    int singleExposureNum = JsonUtil.getInt(jsonObject, "singleExposureNum");
                                    int totalExposureNum = JsonUtil.getInt(jsonObject, "totalExposureNum");
                                    int dayTotalExposureNum = JsonUtil.getInt(jsonObject, "dayTotalExposureNum");
                                    advert.setLimitShow((singleExposureNum > 0 || totalExposureNum > 0 || dayTotalExposureNum > 0));
                                    // Stamped with the local time, which starts the expiry window
                                    // the getters check.
                                    advert.setRequestTime(System.currentTimeMillis());
                                    // Only the two special slots are cached, keyed by the id in
                                    // the response. A zero showTime is replaced with 180 seconds
                                    // so the entry does not expire immediately.
                                    if ("GG-31".equals(responseAdvId)) {
                                        slot31Advert = advert;
                                        if (slot31Advert.getShowTime() == 0) {
                                            slot31Advert.setShowTime(DEFAULT_SHOW_TIME);
                                        }
                                    } else if ("GG-78".equals(responseAdvId)) {
                                        slot78Advert = advert;
                                        if (slot78Advert.getShowTime() == 0) {
                                            slot78Advert.setShowTime(DEFAULT_SHOW_TIME);
                                        }
                                    }
                                } else {
                                    // No ad for this slot, so the cache is cleared by the
                                    // requested id and the getters stop serving the old advert.
                                    if ("GG-31".equals(advId)) {
                                        slot31Advert = null;
                                    } else if ("GG-78".equals(advId)) {
                                        slot78Advert = null;
                                    }
                                }
                            } catch (JSONException e) {
                                // Malformed JSON is handled like an empty answer: the advert is
                                // invisible and the slot's cache is cleared.
                                advert.setVisiable(false);
                                e.printStackTrace();
                                if ("GG-31".equals(advId)) {
                                    slot31Advert = null;
                                } else if ("GG-78".equals(advId)) {
                                    slot78Advert = null;
                                }
                            }
                        } else {
                            if ("GG-31".equals(advId)) {
                                slot31Advert = null;
                            } else if ("GG-78".equals(advId)) {
                                slot78Advert = null;
                            }
                            advert.setVisiable(false);
                        }

                        //GG-31 和 GG-78 只在第一次加载时分发，其余广告位每次都分发
                        if ("GG-31".equals(advId) || "GG-78".equals(advId)) {
                            // The first response after a flag is set is delivered even when it
                            // holds no ad; later responses only update the cache. Other slots
                            // deliver every response, visible or not.
                            if ("GG-31".equals(advId) && true == slot31FirstLoad) {
                                slot31FirstLoad = false;
                                deliverAdvert(advert, callback);
                            }
                            if ("GG-78".equals(advId) && true == slot78FirstLoad) {
                                slot78FirstLoad = false;
                                deliverAdvert(advert, callback);
                            }
                        } else {
                            deliverAdvert(advert, callback);
                        }
                        // Logged for every response, ad or not, with the error flag false.
                        AdvertTracker.logResponse(advId, advert, false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The first failure adds the slot id to retryingAdIds and fetches again
                        // with retryCount + 1. A failure while the id is listed removes it and
                        // stops. For example: a failure, then a retry with count 1, then a second
                        // failure ends the cycle, so each slot gets at most one retry per cycle.
                        if (!retryingAdIds.isEmpty() && retryingAdIds.contains(advId)) {
                            retryingAdIds.remove(advId);
                        } else {
                            retryingAdIds.add(advId);
                            fetchAdvert(advId, pos, callback, retryCount + 1);
                        }
                        WvLogger.e(TAG, "get advert (" + advId + ") error");
                        // On error the cached slots only lose their cache and deliver nothing.
                        // Other slots receive an error advert on every failure, including the one
                        // that triggers the retry.
                        if ("GG-31".equals(advId)) {
                            slot31Advert = null;
                        } else if ("GG-78".equals(advId)) {
                            slot78Advert = null;
                        } else {
                            AdvertData advert = new AdvertData();
                            advert.setAdvId(advId);
                            advert.setVisiable(false);
                            advert.setError(true);
                            deliverAdvert(advert, callback);
                        }
                        AdvertTracker.logResponse(advId, null, true);
                    }
                }
        );
        // The tag lets the next fetch for the same slot cancel this request.
        request.setTag(advId);
        request.setShouldCache(false);
        // A 2 s timeout with zero Volley retries, so retrying is left to the error listener above.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(2 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * 请求 广告
     *
     * @param advId
     * @param pos
     * @param callback
     */
    private synchronized static void fetchRecommendAdvert(final String advId, final int pos, final AdvertCallback callback) {
        // Follows the same request pattern as fetchAdvert, but against the default recommendation
        // url, with no cache, no first-load gating and no retry. Within this class only
        // dispatchAdvert calls it, for GG-1 when the user is shielded. Because it uses the same
        // slot tag, it cancels pending fetchAdvert requests for that id, and a later fetchAdvert
        // can cancel it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
        }
        // 每次请求广告之前，都将当前广告位下正在进行的请求取消
        requestQueue.cancelAll(advId);

        //生成url
        String url = UrlManager.getDefaultRecommendUrl(advId, pos);
        WvLogger.i(TAG, "getAd: " + url);
        AdvertTracker.logRequest(advId);
        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        WvLogger.i(TAG, "advert (" + advId + ") :" + response);
                        AdvertData advert = new AdvertData();
                        advert.setAdvId(advId);
                        advert.setVisiable(false);
                        advert.setError(false);
                        // Parses the same fields as fetchAdvert except cyynum and the two video
                        // fields. Without an advId, the advert stays invisible.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String responseAdvId = JsonUtil.getString(jsonObject, "advId");
                                if (!TextUtils.isEmpty(responseAdvId)) {
                                    advert.setVisiable(true);
                                    advert.setAdvId(responseAdvId);
                                    advert.setSdkId(JsonUtil.getString(jsonObject, "sdkId"));
                                    advert.setAdId(JsonUtil.getInt(jsonObject, "adId"));
                                    advert.setId(JsonUtil.getInt(jsonObject, "id"));
                                    advert.setAdName(JsonUtil.getString(jsonObject, "adname"));
                                    advert.setAdText(JsonUtil.getString(jsonObject, "adtext"));
                                    advert.setAdUrlType(JsonUtil.getInt(jsonObject, "adurltype"));
                                    advert.setAdType(JsonUtil.getInt(jsonObject, "adtype"));
                                    advert.setIconUrl(JsonUtil.getString(jsonObject, "iconUrl"));
                                    advert.setImageUrl(JsonUtil.getString(jsonObject, "imageUrl"));
                                    advert.setMaxClick(JsonUtil.getInt(jsonObject, "limitClick"));
                                    advert.setQuoteUrl(JsonUtil.getString(jsonObject, "quoteUrl"));
                                    advert.setShowChapterCount(JsonUtil.getInt(jsonObject, "showChapterCount"));
                                    advert.setShowTime(JsonUtil.getInt(jsonObject, "showTime"));
                                    advert.setCarouselTime(JsonUtil.getInt(jsonObject, "lbtime"));
                                    advert.setBookLocation(JsonUtil.getInt(jsonObject, "bookLocation"));

                                    int singleClickNum = JsonUtil.getInt(jsonObject, "singleClickNum");
                                    int totalClickNum = JsonUtil.getInt(jsonObject, "totalClickNum");
                                    int dayTotalClickNum = JsonUtil.getInt(jsonObject, "dayTotalClickNum");
                                    advert.setLimitClick((singleClickNum > 0 || totalClickNum > 0 || dayTotalClickNum > 0));

                                    int singleExposureNum = JsonUtil.getInt(jsonObject, "singleExposureNum");
                                    int totalExposureNum = JsonUtil.getInt(jsonObject, "totalExposureNum");
                                    int dayTotalExposureNum = JsonUtil.getInt(jsonObject, "dayTotalExposureNum");
                                    advert.setLimitShow((singleExposureNum > 0 || totalExposureNum > 0 || dayTotalExposureNum > 0));
                                    advert.setRequestTime(System.currentTimeMillis());

                                }
                            } catch (JSONException e) {
                                advert.setVisiable(false);
                                e.printStackTrace();
                            }
                        } else {
                            advert.setVisiable(false);
                        }

                        // 传递广告数据
                        deliverAdvert(advert, callback);

                        AdvertTracker.logResponse(advId, advert, false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        WvLogger.e(TAG, "get advert (" + advId + ") error");
                        AdvertData advert = new AdvertData();
                        advert.setAdvId(advId);
                        advert.setVisiable(false);
                        advert.setError(true);
                        // Every failure is delivered as an error advert, since nothing is retried
                        // here.
                        deliverAdvert(advert, callback);
                        AdvertTracker.logResponse(advId, null, true);
                    }
                }
        );
        request.setTag(advId);
        request.setShouldCache(false);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(2 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Posts to the front of the main looper's queue, so the result runs before other pending
     * messages. A null callback means the advert is broadcast on the EventBus, which is how every
     * fetch without a callback reaches its listeners.
     */
    private static void deliverAdvert(final AdvertData advert, final AdvertCallback callback) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdvertLoaded(advert);
                } else {
                    EventBusManager.getInstance().post(advert);
                }
            }
        });
    }

    /**
     * 下载图片
     *
     * @param url
     * @param callback
     */
    public synchronized static void queueAdDownload(final String url, final DownloadCallback callback) {
        // Empty urls and offline calls are dropped without a callback. The method is synchronized
        // so the queue and the executor are each created only once.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!DeviceUtils.isOnline()) {
            return;
        }
        if (downloadQueue == null) {
            downloadQueue = new LinkedBlockingQueue<>();
        }
        if (downloadExecutor == null) {
            // The executor and its single endless consumer task start only once. The consumer
            // blocks on take() and runs each task in FIFO order, so downloads never overlap.
            downloadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    Thread thread = new Thread(r, "download_ad_gif");
                    thread.setPriority(Thread.NORM_PRIORITY);

                    return thread;
                }
            });
            downloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        DownloadTask downloadTask = null;
                        try {
                            downloadTask = downloadQueue.take();
                            if (downloadTask != null) {
                                downloadTask.download();
                            }
                        } catch (InterruptedException e) {
                            // An interrupt is logged and the loop keeps running.
                            e.printStackTrace();
                        } finally {
                            if (downloadTask != null) {
                                downloadQueue.remove(downloadTask);
                            }
                        }
                    }
                }
            });
        }
        DownloadTask task = new DownloadTask(url, callback);
        // LinkedBlockingQueue has no set capacity here, so offer accepts the task unless
        // Integer.MAX_VALUE tasks are already waiting.
        downloadQueue.offer(task);
    }

    /**
     * 上报广告，类型 0
     *
     * @param advId
     * @param adId
     * @param limitshow
     */
    public static void reportAdvert(String advId, int adId, int limitshow) {
        // Sends a type 0 report. The third argument goes into the url as the limit value.
        sendAdvertReport(0, advId, adId, limitshow);
    }

    /**
     * 上报广告，类型 1
     *
     * @param advId
     * @param adId
     * @param limitClick
     */
    public static void reportAdvertAlt(String advId, int adId, int limitClick) {
        // Same as reportAdvert, but with type 1.
        sendAdvertReport(1, advId, adId, limitClick);
    }

    /**
     * Fire and forget: offline calls are dropped and the response is only logged. These requests
     * carry no tag, so the cancelAll calls in the fetch methods never reach them. They use a 2 s
     * timeout with no retries.
     */
    private synchronized static void sendAdvertReport(final int type, final String advId, int adId, int maxLimit) {
        if (!DeviceUtils.isOnline()) {
            return;
        }
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
        }
        String url = UrlManager.getAdvertReportUrl(type, advId, adId, maxLimit);
        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        WvLogger.i(TAG, "report " + advId + ", " + type + ": " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        WvLogger.e(TAG, "report " + advId + ", " + type + " error");
                    }
                }
        );
        RetryPolicy retryPolicy = new DefaultRetryPolicy(2 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * 去广告请求 屏蔽广告信息
     */
    public static void fetchAdShield() {

        // Fetches the per-slot shield list and stores it for isAdvIdShielded; no query or form
        // parameters are sent.
        if (!DeviceUtils.isOnline()) {
            return;
        }

        UrlRequest shieldRequest = new UrlRequest(UrlManager.UrlConfig.getInstance().getDomainName(), 0) {
            @Override
            public String getPath() {
                return UrlManager.UrlConfig.getInstance().getRequestAddress();
            }

            @Override
            public Map<String, String> getFormParamsMap() {
                return null;
            }

            @Override
            public Map<String, String> getQueryParamsMap() {
                return null;
            }
        };
        DataRequest apprequest = new DataRequest(String.class, new ResponseListener() {
            @Override
            public void onResponse(Object result, RequestDataException exception) {
                // The cast relies on the DataRequest being built for String results.
                parseShieldResponse((String) result, exception);
            }

            public void parseShieldResponse(String result, RequestDataException exception) {
                //返回结果的处理
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String message = jsonObject.optString("message");
                        boolean isNew = jsonObject.optBoolean("isNew");
                        // Only code 0 with an empty message and isNew true can update the cache.
                        // Any other well-formed answer removes the cached list, which allows every
                        // slot again. An empty body or a parse error leaves the cache unchanged.
                        if (jsonObject.optInt("code") == 0 && TextUtils.isEmpty(message) && isNew) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            JSONArray array = dataObject.optJSONArray("advId");
                            // Without an advId array the cache stays as it was. Array entries are
                            // copied in order, and an empty array sets no list on the bean.
                            if (array != null) {
                                ShieldData data = new ShieldData();
                                data.setCode(0);
                                data.setIsNew(isNew);
                                data.setIsVip(jsonObject.optBoolean("isVip"));
                                ShieldData.DataBean bean = new ShieldData.DataBean();
                                bean.setChannelId(dataObject.optString("channelId"));
                                if (array.length() > 0) {
                                    List<String> advIds = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++) {
                                        advIds.add(array.optString(i));
                                    }
                                    bean.setAdvId(advIds);
                                }
                                data.setData(bean);
                                getDataCache().put("ad_shield", data);
                            }
                        } else {
                            getDataCache().remove("ad_shield");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, shieldRequest);
        ApiRequests.addRequest(apprequest);
    }

    /**
     * 获取广告的APPKey
     */
    public static void fetchAdConfig() {
        // When the request succeeds with code 0, the server's ad configuration is merged into
        // AdConfigManager. Failures are only logged, and the previous configuration stays in
        // place.
        ApiRequests.getAdConfig(new ResponseListener() {
            @Override
            public void onResponse(Object result, RequestDataException exception) {
                parseAdConfigResponse((AdConfigBean) result, exception);
            }

            public void parseAdConfigResponse(AdConfigBean entity, RequestDataException exception) {
                if (exception == null) {
                    if (entity != null && entity.getCode() == 0) {
                        AdConfigManager.getInstance().mergeConfig(entity);
                    }
                } else {
                    WvLogger.d(TAG, "获取广告代码id失败。");
                }
            }
        });
    }

    /**
     * 获取广告配置中对应键的值
     * @param adId
     * @param platId
     * @return
     */
    public static String getAdField(String adId, String platId) {
        // A two-level lookup: the ad entry for adId, then its per-platform map by platId. If any
        // level is missing, it returns an empty string.
        Map<String, ADBean> ads2 = AdConfigManager.getInstance().getAds();
        if (ads2 != null && ads2.containsKey(adId)) {
            ADBean adBean = ads2.get(adId);
            if (adBean != null && adBean.getAds() != null && adBean.getAds().containsKey(platId)) {
                return adBean.getAds().get(platId);
            }
        }
        return "";
    }

    /**
     * 获取广告的AppKey
     * @param adId
     * @return
     */
    public static String getAdAppKey(String adId) {
        // Returns the entry's app key, or an empty string when adId has no entry.
        Map<String, ADBean> ads2 = AdConfigManager.getInstance().getAds();
        if (ads2 != null && ads2.containsKey(adId)) {
            ADBean adBean = ads2.get(adId);
            if (adBean != null) {
                return adBean.getAppKey();
            }
        }
        return "";
    }

    /**
     * Mirror of getSlot31Advert for GG-78, using refreshTask78 and the same one-second delay.
     */
    public static AdvertData getSlot78Advert(boolean preload) {
        AdvertData advert = null;
        if (!isAdShielded() && !isAdvIdShielded("GG-78")) {
            if (slot78Advert != null && slot78Advert.getRequestTime() + slot78Advert.getShowTime() * 1000 > System.currentTimeMillis()) {
                advert = slot78Advert;
            }
            if (mainHandler != null) {
                mainHandler.removeCallbacks(refreshTask78);
            }
            if (preload) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.postDelayed(refreshTask78, 1000);
            } else {
                fetchAdvert("GG-78", -1, null, 0);
            }
        }
        return advert;
    }

    /**
     * Only checks expiry: it makes no shielding check and starts no refresh.
     */
    public static boolean isSlot78Valid(){
        boolean valide = false;
        if (slot78Advert != null && slot78Advert.getRequestTime() + slot78Advert.getShowTime() * 1000 > System.currentTimeMillis()) {
            valide = true;
        }
        return valide;
    }
}
