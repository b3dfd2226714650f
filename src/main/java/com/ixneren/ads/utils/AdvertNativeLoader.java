/*
 * Loads native ads through the GDT NativeAD SDK and hands them to an H5 page shown in a
 * WebViewController. loadAds resolves the app ID and placement ID, logs the request through
 * AdvertTracker and starts a load. The SDK listener then calls sendAdsToH5, which turns each
 * returned ad into JSON, marks it exposed, caches it in AdvertTracker under its hash code and
 * calls the page's fetchAdsInNative JavaScript function. The activity and controller fields are
 * shared with the listener callbacks, so after release a later callback skips the page update.
 */
package com.ixneren.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.WebViewController;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertNativeLoader {
    private static final String TAG = AdvertNativeLoader.class.getSimpleName();
    /**
     * Cleared by release; every listener callback checks this field and the controller before it
     * touches the page.
     */
    private Activity activity;
    private WebViewController webViewController;
    private NativeAD nativeAd;

    public AdvertNativeLoader(Activity activity, WebViewController webViewController) {
        this.activity = activity;
        this.webViewController = webViewController;
    }

    /**
     * Drops the references so the loader no longer holds the Activity; a load already in flight
     * still calls back, but then at most reports a failure.
     */
    public void release() {
        this.activity = null;
        this.webViewController = null;
        if (this.nativeAd != null) {
            this.nativeAd = null;
        }
    }

    /**
     * Loads only type 4 ads whose sdkId is "GDT" or starts with "GDT_SDK"; any other input returns
     * at once, and the page then gets no fetchAdsInNative call at all.
     */
    public void loadAds(final AdvertData data, final String adClass, final String bookId, final int maxCount) {
        if (data == null || data.getAdType() != 4) return;

        // Clamps the count to at least one: a maxCount of 0 or -3 requests 1 ad, and a maxCount of
        // 4 requests 4.
        final int i = maxCount > 1 ? maxCount : 1;

        if ("GDT".equals(data.getSdkId()) || data.getSdkId().startsWith("GDT_SDK")) {
            String appId = AdManager.getAdAppKey(data.getSdkId());
            if (appId.isEmpty()) {
                appId = activity.getString(R.string.gdt_app_id);
            }
            String posId = AdManager.getAdField(data.getSdkId(), data.getAdvId());
            // With no configured placement, GG-37 and GG-39 get their own bundled IDs, and every
            // other advId falls back to the feeds banner ID.
            if (posId.isEmpty()) {
                if ("GG-37".equals(data.getAdvId())) {
                    posId = activity.getString(R.string.gdt_detail_h5_id);
                } else if ("GG-39".equals(data.getAdvId())) {
                    posId = activity.getString(R.string.gdt_feeds_h5_id);
                } else {
                    posId = activity.getString(R.string.gdt_feeds_banner_id);
                }
            }

            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                return;
            }
            // Passes posId and appId into reportLoadResult's adCode and code slots for the debug
            // request line.
            AdvertTracker.reportLoadResult(data, posId, appId);

            nativeAd = new NativeAD(activity, appId, posId, new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    if (activity != null && !activity.isFinishing() && webViewController != null) {
                        List<NativeADDataRef> requestList = null;
                        if (list != null) {
                            requestList = new ArrayList<>();
                            // Trims to the requested count: with i = 2 and five ads returned, only
                            // the first two reach the page.
                            if (i < list.size()) {
                                requestList.addAll(list.subList(0, i));
                            } else {
                                requestList.addAll(list);
                            }
                        }
                        // A null list from the SDK is passed on as null, which sendAdsToH5 treats
                        // as no ad.
                        sendAdsToH5(requestList == null ? null : (List) requestList, data, adClass, bookId, webViewController);
                    }
                }

                @Override
                public void onNoAD(AdError adError) {
                    WvLogger.e(TAG, "GDT getH5Ads NativeAD initFeedData onNoAD i:" + adError);
                    if (activity != null && !activity.isFinishing() && webViewController != null) {
                        sendAdsToH5(null, data, adClass, bookId, webViewController);
                    } else {
                        // With the page gone there is nothing to notify, so only the failure is
                        // reported; when the page is alive, sendAdsToH5 does the reporting.
                        AdvertTracker.reportFail(data.getAdvId(), data);
                    }
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                    WvLogger.i3(TAG, "GDT getH5Ads NativeAD initFeedData onADStatusChanged");
                }

                @SuppressLint("DefaultLocale")
                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    // Reported whether or not the page is still alive.
                    AdvertTracker.reportFail(data.getAdvId(), data);
                    if (adError != null) {
                        WvLogger.e(TAG, String.format("showGDT, error code: %d, error msg: %s",
                                adError.getErrorCode(), adError.getErrorMsg()));
                    }
                    if (activity != null && !activity.isFinishing() && webViewController != null) {
                        sendAdsToH5(null, data, adClass, bookId, webViewController);
                    }
                }
            });
            nativeAd.loadAD(i);
        }
    }

    /**
     * A non-empty list becomes one JSON payload for the page; a null or empty list reports the
     * failure and calls fetchAdsInNative(null) so the page learns that no ad came.
     */
    private void sendAdsToH5(List<Object> list, AdvertData data, String adClass, String bookId, WebViewController webViewController) {
        if (list != null && !list.isEmpty()) {
            JSONObject json = new JSONObject();
            try {
                json.put("adClass", adClass);
                json.put("advId", data.getAdvId());
                json.put("adId", data.getAdId());
                json.put("id", data.getId());
                json.put("isLimitClick", data.isLimitClick());
                if ("GDT".equals(data.getSdkId()) || data.getSdkId().startsWith("GDT_SDK")) {
                    JSONArray jsonArray = new JSONArray();
                    Iterator<Object> iterator = list.iterator();

                    while (iterator.hasNext()) {
                        Object dataObject = iterator.next();
                        // The cast holds because only the GDT branch reaches this loop and the
                        // listener passes NativeADDataRef lists.
                        NativeADDataRef dataRef = (NativeADDataRef) dataObject;
                        // The same hash code is sent as adsid and used as the cache key below, so
                        // the two must stay in step.
                        int hash = dataRef.hashCode();
                        JSONObject object = new JSONObject();
                        object.put("adsid", hash);
                        object.put("iconUrl", dataRef.getIconUrl());
                        object.put("imgUrl", dataRef.getImgUrl());
                        object.put("title", dataRef.getTitle());
                        object.put("desc", dataRef.getDesc());
                        object.put("master", data.getSdkId());
                        // Records exposure on a fresh, unattached View made from the application
                        // context, because the ad is drawn by the H5 page and not by a native
                        // view.
                        dataRef.onExposured(new View(GlobalApp.getInstance()));

                        jsonArray.put(object);
                        // cache the ad object so a later click from the page can find it by its hash
                        AdvertTracker.cacheControllerData(webViewController, data.getAdvId(), hash + "", dataRef);
                        if (!TextUtils.isEmpty(bookId)) {
                            // Sends one show report per ad. bookId is spliced in without quotes,
                            // so this ext is valid JSON only when bookId is numeric text, e.g.
                            // {"bookid":42,"adid":7}.
                            String ext = TextUtils.isEmpty(bookId) ? null : "{\"bookid\":" + bookId + ",\"adid\":" + data.getAdId() + "}";
                            AdvertTracker.reportShowH5(data.getAdvId(), data, ext);
                        } else {
                            String ext = "{\"adid\":" + data.getAdId() + "}";
                            AdvertTracker.reportShowH5(data.getAdvId(), data, ext);
                        }
                    }
                    json.put("data", jsonArray);
                    if (webViewController != null) {
                        // JSONObject.quote turns the payload into a JavaScript string literal, so
                        // fetchAdsInNative receives a string to parse, not an object.
                        webViewController.postLoadUrl("javascript:fetchAdsInNative(" + JSONObject.quote(json.toString()) + ")");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (webViewController != null) {
            AdvertTracker.reportFail(data.getAdvId(), data);
            webViewController.postLoadUrl("javascript:fetchAdsInNative(null)");
        }
    }

}
