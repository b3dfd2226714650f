/*
 * Static helpers that record ad activity. Click quotas and click counts go to the database
 * service. Show, click, load and failure events go to LogService whenever the ad id has an entry
 * in the matching events table, and an optional debug log is broadcast inside the app. The class
 * also keeps a process-wide map of SDK ad objects keyed by controller hash, ad id and item key;
 * the map is filled when ads are handed to an H5 page and is cleared per controller or all at
 * once. The debug log methods share one Calendar and one SimpleDateFormat to stamp each line, and
 * they run only when AdDatePrefs enables logging.
 */
package com.ixneren.ads.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.AdvertClickEvents;
import com.ixneren.ads.AdvertFailEvents;
import com.ixneren.ads.AdvertLoadEvents;
import com.ixneren.ads.AdvertShowEvents;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.WebViewController;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertTracker {
    public static final long REQUEST_TIMEOUT_MS = 10000L;
    public static final long LONG_TIMEOUT_MS = 30000L;
    public static final long SHORT_DELAY_MS = 2000L;
    /**
     * The codes 0 to 3 are the status values logSdkResponse understands: success, error, no ad and
     * exposure.
     */
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_NO_AD = 2;
    public static final int RESULT_EXPOSURE = 3;
    public static final int STATUS_ERROR = 1;
    public static final int RESULT_SUCCESS = 0;
    private static final String TAG = AdvertTracker.class.getSimpleName();
    /**
     * Keys look like "<controller hash>_<advId>_<item key>"; values are SDK ad objects such as
     * NativeADDataRef.
     */
    private static final Map<String, Object> controllerDataCache = new HashMap<>();
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss SSS");
    private static final Calendar calendar = Calendar.getInstance();

    private AdvertTracker() {
    }

    /**
     * Returns true whenever the limit cannot be checked: null data, a maxClick of 0 or less, no
     * database service, or a RemoteException. With maxClick 3, two recorded clicks still allow one
     * more, but three do not.
     */
    public static boolean hasClickQuota(AdvertData data, String bookId, String chapterId) {
        boolean result = true;
        if (data != null && data.getMaxClick() > 0 &&  null != GlobalApp.getDbService()) {
            // Counts are kept per SDK only for type 4 ads, and all other ads use a null sdkId;
            // reportClick records with the same rule, so counts and records match.
            String sdkId = data.getAdType() == 4 ? data.getSdkId() : null;
            try {
                int clickCount = GlobalApp.getDbService().queryClickCount(chapterId, data.getAdvId(), sdkId, bookId, data.getAdId());
                result = data.getMaxClick() > clickCount;
            } catch (RemoteException e) {
                e.printStackTrace();
            }


        }

        return result;
    }

    /**
     * Records one click under the same key fields that hasClickQuota counts.
     */
    public static void reportClick(AdvertData data, String bookId, String chapterId) {
        if (data != null) {
            String sdkId = data.getAdType() == 4 ? data.getSdkId() : null;
            try {
                GlobalApp.getDbService().recordClick(chapterId, data.getAdvId(), sdkId, bookId, data.getAdId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Reports the show to AdManager for every non-null ad. The LogService event and the debug line
     * are written only when AdvertShowEvents has an entry for this ad id; d[0] and d[1] are the
     * two page fields of that entry.
     */
    public static void reportShow(Activity activity, String adId, AdvertData data) {
        if (data != null) {
            AdManager.reportAdvert(adId, data.getAdId(), data.getId());
            String[] d = AdvertShowEvents.getData(adId);
            if (d != null) {
                String sdkId;
                if (data.getAdType() == 4) {
                    sdkId = data.getSdkId();
                } else {
                    // Ads that did not come from an SDK are logged under the label "Native".
                    sdkId = "Native";
                }

                LogService.getInstance().logActivityActionExt(activity, adId, d[0], d[1], sdkId, "adid", "" + data.getAdId());
                // Status 0 selects the success line in logSdkResponse.
                logSdkResponse(adId, sdkId, 0, "");
            }
        }

    }

    /**
     * Same as reportShow, but for ads shown in an H5 page: no Activity is needed, and the caller's
     * ext JSON, or an empty string, is logged in full.
     */
    public static void reportShowH5(String adId, AdvertData data, String ext) {
        if (data != null) {
            AdManager.reportAdvert(adId, data.getAdId(), data.getId());
            String[] d = AdvertShowEvents.getData(adId);
            if (d != null) {
                String e = ext == null ? "" : ext;
                String sdkId;
                if (data.getAdType() == 4) {
                    sdkId = data.getSdkId();
                } else {
                    sdkId = "Native";
                }

                LogService.getInstance().logFull(adId, d[0], d[1], sdkId, e);
                logSdkResponse(adId, sdkId, 0, "");
            }
        }

    }

    /**
     * Click counterpart of reportShow, using reportAdvertAlt and the click events table; it writes
     * no debug line.
     */
    public static void reportClickEvent(Activity activity, String adId, AdvertData data) {
        if (data != null) {
            AdManager.reportAdvertAlt(adId, data.getAdId(), data.getId());
            String[] d = AdvertClickEvents.getData(adId);
            if (d != null) {
                String sdkId;
                if (data.getAdType() == 4) {
                    sdkId = data.getSdkId();
                } else {
                    sdkId = "Native";
                }

                LogService.getInstance().logActivityActionExt(activity, adId, d[0], d[1], sdkId, "adid", "" + data.getAdId());
            }
        }

    }

    /**
     * An adsId of 0 skips everything, including the debug request line; an empty sdkId is logged
     * as "Native".
     */
    public static void reportLoad(String adId, String sdkId, int adsId) {
        if (adsId != 0) {
            if (TextUtils.isEmpty(sdkId)) {
                sdkId = "Native";
            }

            String[] d = AdvertLoadEvents.getData(adId);
            if (d != null) {
                LogService.getInstance().logActivityActionExt(null, adId, d[0], d[1], sdkId, "adid", "" + adsId);
            }

            logRequestSdk(adId, sdkId);
        }
    }

    /**
     * Load report driven by an AdvertData: the advId selects the load events entry, and adCode and
     * code go on to the debug line.
     */
    public static void reportLoadResult(AdvertData data, String adCode, String code) {
        if (data != null) {
            String sdkId = data.getSdkId();
            if (TextUtils.isEmpty(sdkId)) {
                sdkId = "Native";
            }

            String adId = data.getAdvId();
            String[] d = AdvertLoadEvents.getData(adId);
            if (d != null) {
                LogService.getInstance().logActivityActionExt(null, adId, d[0], d[1], sdkId, "adid", "" + data.getAdId());
            }

            // By position, the debug line is formatted with the time, adId, then code, adCode and
            // sdkId; from AdvertNativeLoader, these three are the app ID, the placement ID and the
            // SDK id.
            logRequestByDynamicCode(adId, sdkId, adCode, code);
        }
    }

    /**
     * Like reportLoadResult but built from loose values, and skipped entirely when adsId is 0.
     */
    public static void reportLoadDetail(String adId, String sdkId, int adsId, String adCode, String code) {
        if (adsId != 0) {
            if (TextUtils.isEmpty(sdkId)) {
                sdkId = "Native";
            }

            String[] d = AdvertLoadEvents.getData(adId);
            if (d != null) {
                LogService.getInstance().logActivityActionExt(null, adId, d[0], d[1], sdkId, "adid", "" + adsId);
            }

            logRequestByDynamicCode(adId, sdkId, adCode, code);
        }

    }

    /**
     * Logs only type 4 ads that have a failure events entry; other ads are dropped without a log.
     */
    public static void reportFail(String adId, AdvertData data) {
        if (data != null) {
            String[] d = AdvertFailEvents.getData(adId);
            if (d != null && data.getAdType() == 4) {
                String sdkId = data.getSdkId();
                LogService.getInstance().logActivityActionExt(null, adId, d[0], d[1], sdkId, "adid", "" + data.getAdId());
            }
        }

    }

    /**
     * The key is built from controller.hashCode(), so a null controller throws; a second put with
     * the same controller, ad id and key replaces the first.
     */
    public static void cacheControllerData(WebViewController controller, String adId, String key, Object data) {
        controllerDataCache.put(controller.hashCode() + "_" + adId + "_" + key, data);
    }

    /**
     * Returns null both when nothing is cached and when null was cached.
     */
    public static Object getControllerData(WebViewController controller, String adId, String key) {
        String mapKey = controller.hashCode() + "_" + adId + "_" + key;
        return controllerDataCache.containsKey(mapKey) ? controllerDataCache.get(mapKey) : null;
    }

    /**
     * Matching keys are collected first and removed afterwards, because removing from the map
     * while iterating its keySet would throw ConcurrentModificationException.
     */
    public static void clearControllerData(WebViewController controller) {
        synchronized (controllerDataCache) {
            if (!controllerDataCache.isEmpty()) {
                Set<String> keys = controllerDataCache.keySet();
                List<String> removeKeys = new ArrayList<>();
                for (String key : keys) {
                    // The trailing underscore keeps a clear for controller hash 12 from also
                    // matching keys of hash 123.
                    if (key.startsWith(controller.hashCode() + "_")) {
                        removeKeys.add(key);
                    }
                }

                if (!removeKeys.isEmpty()) {
                    for (String key : removeKeys) {
                        controllerDataCache.remove(key);
                    }
                }

                removeKeys.clear();
            }

        }
    }

    /**
     * Drops the cached objects of every controller at once.
     */
    public static void clearAllData() {
        controllerDataCache.clear();
    }

    private static boolean isLogEnabled() {
        return AdDatePrefs.getInstance().isLogEnabled();
    }

    public static void logRequest(String adId) {
        if (isLogEnabled()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            sendLogBroadcast(adId, GlobalApp.getInstance().getString(R.string.ad_log_request, new Object[]{TIME_FORMAT.format(calendar.getTime()), adId}));
        }

    }

    /**
     * When error is false, data must be non-null because isVisiable is read. A visible ad logs its
     * ids, sdk, name and carousel time, and an invisible one logs the no-ad line.
     */
    public static void logResponse(String adId, AdvertData data, boolean error) {
        if (isLogEnabled()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            String formattedTime = TIME_FORMAT.format(calendar.getTime());
            String text;
            if (error) {
                text = GlobalApp.getInstance().getString(R.string.ad_log_response_error, new Object[]{formattedTime, adId});
            } else if (data.isVisiable()) {
                text = GlobalApp.getInstance().getString(R.string.ad_log_response, new Object[]{formattedTime, adId, String.valueOf(data.getId()), String.valueOf(data.getAdId()), data.getSdkId(), data.getAdName(), String.valueOf(data.getCarouselTime())});
            } else {
                text = GlobalApp.getInstance().getString(R.string.ad_log_response_no, new Object[]{formattedTime, adId});
            }

            sendLogBroadcast(adId, text);
        }

    }

    private static void logRequestSdk(String adId, String sdkId) {
        if (isLogEnabled()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            sendLogBroadcast(adId, GlobalApp.getInstance().getString(R.string.ad_log_request_sdk, new Object[]{TIME_FORMAT.format(calendar.getTime()), adId, sdkId}));
        }

    }

    private static void logRequestByDynamicCode(String adId, String adCode, String code, String version) {
        if (isLogEnabled()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            sendLogBroadcast(adId, GlobalApp.getInstance().getString(R.string.ad_log_request_by_dynamic_code, new Object[]{TIME_FORMAT.format(calendar.getTime()), adId, version, code, adCode}));
        }

    }

    /**
     * Status 0, 1, 2 and 3 match RESULT_SUCCESS, RESULT_ERROR, RESULT_NO_AD and RESULT_EXPOSURE,
     * and a null error in the no-ad case is shown as an empty string. Any other status leaves text
     * null, and a null log is broadcast.
     */
    public static void logSdkResponse(String adId, String adCode, int status, String error) {
        if (isLogEnabled()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            String formattedTime = TIME_FORMAT.format(calendar.getTime());
            String text = null;
            if (status == 0) {
                text = GlobalApp.getInstance().getString(R.string.ad_log_response_sdk, new Object[]{formattedTime, adId, adCode});
            } else if (status == 2) {
                text = GlobalApp.getInstance().getString(R.string.ad_log_response_sdk_no, new Object[]{formattedTime, adId, adCode, error == null ? "" : error});
            } else if (status == 1) {
                text = GlobalApp.getInstance().getString(R.string.ad_log_response_sdk_error, new Object[]{formattedTime, adId, adCode, error});
            } else if (status == 3) {
                text = GlobalApp.getInstance().getString(R.string.ad_log_response_sdk_exposure, new Object[]{formattedTime, adId, adCode});
            }

            sendLogBroadcast(adId, text);
        }

    }

    /**
     * Every debug line goes out as this broadcast, with the text under "log" and the ad id under
     * "advId".
     */
    private static void sendLogBroadcast(String adId, String log) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        Intent intent = new Intent("FREEBOOK_AD_LOG_INPUT_ACTION");
        intent.putExtra("log", log);
        intent.putExtra("advId", adId);
        // Named to this app: the manifest's AdLogReceiver gets no implicit broadcast (Android 8 on).
        intent.setPackage(GlobalApp.getInstance().getPackageName());
        GlobalApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Builds {"adid":"<adsId>"} plus one pair per "key:value" string; for example, buildExtJson(7,
     * "bookid:12") gives {"adid":"7","bookid":"12"}.
     */
    public static String buildExtJson(int adsId, String... exts) {
        JSONObject object = new JSONObject();
        String jsonStr = "";

        try {
            object.put("adid", String.valueOf(adsId));
            String item;
            if (exts != null) {
                for (int i = 0; i < exts.length; ++i) {
                    item = exts[i];
                    String[] kv = item.split(":");
                    if (kv != null && 2 == kv.length) {
                        object.put(kv[0] != null ? kv[0] : "", kv[1] != null ? kv[1] : "");
                    }
                }

                // adid is always present, so a non-null exts yields the JSON text; when exts is
                // null, the method returns an empty string even though adid was set.
                jsonStr = object.length() > 0 ? object.toString() : "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    /**
     * Logs the sdkId as the message under the two page fields of the ad's failure events entry;
     * when no two-field entry exists, both page fields are logged as empty strings.
     */
    public static void logTrackEvent(AdvertData data, String ext) {
        if (data != null) {
            if (ext == null) {
                ext = "";
            }

            String adId = data.getAdvId();
            String firstPage = "";
            String secondPage = "";
            String msg = data.getSdkId();
            String[] d = AdvertFailEvents.getData(adId);
            if (d != null && 2 == d.length) {
                firstPage = d[0];
                secondPage = d[1];
            }

            WvLogger.i3(TAG, "\u57cb\u70b9\u6570\u636e: did = " + adId + "; pft = " + firstPage + "; pfp = " + secondPage + "; msg = " + msg + "; ext = " + ext);
            LogService.getInstance().logFull(adId, firstPage, secondPage, msg, ext);
        }

    }
}
