/*
 * Puts ad entries into a RecyclerView's shared item list and fills them with native ads from one
 * of three ad SDKs. loadAd places an AdItem at its configured position, then picks a loader by SDK
 * id prefix. Each loader resolves code and app ids, starts an asynchronous request, and on success
 * attaches the SDK's ad object through updateAd, caches the item and notifies the adapter.
 * loadingIds blocks a second request for an id until a callback clears it. cachedAds lets a later
 * loadAd reuse a filled item, and cachedViews holds express views that must be destroyed. Each
 * change to items here is made under the list's monitor.
 */
package com.ixneren.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.reader.index.entity.AdItem;
import com.ixneren.reader.index.entity.EmptyItem;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeAdLoader {
    final private static String logTag = NativeAdLoader.class.getSimpleName();
    /**
     * Ad ids with a request in flight. An id is added just before a loader starts, and removed in
     * each result callback and when the loader cannot resolve its ids.
     */
    final private Set<String> loadingIds;
    /**
     * Filled items by ad id, read by loadAd for reuse and emptied by removeAd and destroyAll.
     */
    final private Map<String, AdItem> cachedAds;
    /**
     * Express views from the GDT path by ad id, kept so each can be destroyed when replaced,
     * removed or torn down.
     */
    final private Map<String, NativeExpressADView> cachedViews;
    /**
     * Used to build SDK clients and read fallback string resources; click reports receive it only
     * when it is an Activity.
     */
    final private Context context;
    /**
     * List shared with the adapter; every insert, change or removal made here is followed by the
     * matching adapter notification at the same index.
     */
    final private List<Object> items;
    final private RecyclerView.Adapter adapter;
    @Nullable
    private LoadListener loadListener;
    @Nullable
    private ClickListener clickListener;

    public NativeAdLoader(@NonNull Context context,
                          @NonNull List<Object> items,
                          @NonNull RecyclerView.Adapter adapter) {
        this.context = context;
        this.items = items;
        this.adapter = adapter;
        this.loadingIds = new HashSet<>();
        cachedAds = new HashMap<>();
        cachedViews = new HashMap<>();
    }


    /**
     * Does nothing unless the data has a positive book location, the list is non-empty and its
     * first entry is not an EmptyItem, the list has at least location - 1 entries so the insert
     * index is in range, and no request for this id is pending. With location 3 and two items, 2
     * >= 2 passes and the ad goes at index 2, the end of the list.
     */
    public void loadAd(String advId, AdvertData advertData) {
        if (advertData != null && advertData.getBookLocation() > 0
                && !items.isEmpty() && (!(items.get(0) instanceof EmptyItem))
                && items.size() >= advertData.getBookLocation() - 1
                && !loadingIds.contains(advId)) {
            AdItem item = new AdItem(advId);
            item.setTimestamp(System.currentTimeMillis());
            // Visible data is inserted and loaded. Hidden data removes any entry equal to this new
            // item, so removal depends on how AdItem defines equality.
            if (advertData.isVisiable()) {
                item.setId(advertData.getId());
                item.setAdId(advertData.getAdId());
                item.setAdvertData(advertData);
                // A cached item is a hit only if it holds both its config and an SDK ad object;
                // then it is inserted and no request is made. A stale or empty cache entry falls
                // back to the fresh item and a new request.
                if (cachedAds.containsKey(advId)) {
                    AdItem cacheItem = cachedAds.get(advId);
                    if (cacheItem == null || cacheItem.getAdvertData() == null || cacheItem.getAdData() == null) {
                        insertAd(item);
                    } else {
                        insertAd(cacheItem);
                        WvLogger.i3(logTag, "hit the cache advId: " + advId);
                        return;
                    }
                } else {
                    insertAd(item);
                }
                WvLogger.i3(logTag, "addAd advId: " + advertData.getAdvId());
                // Only ad type 4 starts an SDK request, routed by SDK id prefix. Other types or
                // prefixes leave the inserted item with no ad data and nothing pending.
                if (advertData.getAdType() == 4) {
                    if (advertData.getSdkId().startsWith("GDT_MD")) {
                        // Marked pending before the request so that repeated loadAd calls for this
                        // id return early until a callback clears the mark.
                        loadingIds.add(advId);
                        loadGdtAd(item);
                    } else if (advertData.getSdkId().startsWith("TT_SDK")) {
                        loadingIds.add(advId);
                        loadTtAd(item);
                    } else if (advertData.getSdkId().startsWith("BAI_DU")) {
                        loadingIds.add(advId);
                        loadBaiduAd(item);
                    }
                }
            } else {
                synchronized (items) {
                    int loc = items.indexOf(item);
                    if (loc != -1) {
                        items.remove(loc);
                        adapter.notifyItemRemoved(loc);
                    }
                }
            }
        }
    }

    /**
     * Adds the item at bookLocation - 1 unless an equal entry is already listed, so repeated
     * loadAd calls do not stack copies. Holding the monitor keeps the lookup and the insert
     * together.
     */
    private void insertAd(AdItem item) {
        synchronized (items) {
            int loc = items.indexOf(item);
            if (loc == -1) {
                int position = item.getAdvertData().getBookLocation() - 1;
                items.add(position, item);
                adapter.notifyItemInserted(position);
            }
        }
    }

    /**
     * Copies the loaded fields onto the entry already in the list, which may be a different but
     * equal instance, and reports a change at that index. If the entry has gone, it inserts the
     * item at bookLocation - 1 instead.
     */
    private void updateAd(AdItem item) {
        synchronized (items) {
            int loc = items.indexOf(item);
            if (loc != -1) {
                AdItem src = (AdItem) items.get(loc);
                src.setAdData(item.getAdData());
                src.setAdvertData(item.getAdvertData());
                src.setAdId(item.getAdId());
                src.setId(item.getId());
                adapter.notifyItemChanged(loc);
            } else {
                int position = item.getAdvertData().getBookLocation() - 1;
                items.add(position, item);
                adapter.notifyItemInserted(position);
            }
        }
    }

    /**
     * Code and app ids come from AdManager first. When they are empty, ad ids GG-74 to GG-77 fall
     * back to bundled string resources. Any other id without configured values ends the attempt at
     * the else branch below.
     */
    private void loadGdtAd(AdItem item) {
        String codeId = AdManager.getAdField(item.getAdvertData().getSdkId(), item.getAdvId());
        String appId = AdManager.getAdAppKey(item.getAdvertData().getSdkId());

        if (TextUtils.isEmpty(codeId)) {
            if (TextUtils.equals("GG-74", item.getAdvId())) {
                codeId = context.getString(R.string.gdt_md_store_feeds_id_1);
            } else if (TextUtils.equals("GG-75", item.getAdvId())) {
                codeId = context.getString(R.string.gdt_md_store_feeds_id_2);
            } else if (TextUtils.equals("GG-76", item.getAdvId())) {
                codeId = context.getString(R.string.gdt_md_store_feeds_id_3);
            } else if (TextUtils.equals("GG-77", item.getAdvId())) {
                codeId = context.getString(R.string.gdt_md_store_feeds_id_4);
            }
        }

        if (TextUtils.isEmpty(appId)
                && (TextUtils.equals("GG-74", item.getAdvId())
                || TextUtils.equals("GG-75", item.getAdvId())
                || TextUtils.equals("GG-76", item.getAdvId())
                || TextUtils.equals("GG-77", item.getAdvId())
        )
        ) {
            appId = context.getString(R.string.gdt_app_id);
        }

        if (!TextUtils.isEmpty(codeId) && !TextUtils.isEmpty(appId)) {
            AdvertTracker.reportLoadDetail(item.getAdvId(), item.getAdvertData().getSdkId(), item.getAdvertData().getAdId(), codeId, appId);

            NativeExpressAD mADManager = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH,
                    ADSize.AUTO_HEIGHT), appId, codeId,
                    new NativeExpressAD.NativeExpressADListener() {
                        @Override
                        @SuppressLint("DefaultLocale")
                        public void onNoAD(AdError error) {
                            // Failure is reported even when error is null; only the code logging
                            // needs a non-null error.
                            AdvertTracker.reportFail(item.getAdvId(), item.getAdvertData());
                            if (null != error) {
                                WvLogger.e(logTag,
                                        String.format("showGDT, error code: %d, error msg: %s",
                                                error.getErrorCode(), error.getErrorMsg()));
                                AdvertTracker.logSdkResponse(item.getAdvId(), item.getAdvertData().getSdkId(), 2, error.getErrorCode() + "");
                            }
                            loadingIds.remove(item.getAdvId());
                        }

                        @Override
                        public void onADLoaded(List<NativeExpressADView> adList) {
                            if (adList != null && !adList.isEmpty()) {
                                if (loadListener != null) {
                                    loadListener.onAdLoaded(item.getAdvId());
                                }
                                // Only the first view is used. removeAd first drops and destroys
                                // any earlier view and cached item for this id, so at most one
                                // express view per id is held.
                                NativeExpressADView adView = adList.get(0);
                                removeAd(item.getAdvId());
                                cachedViews.put(item.getAdvId(), adView);
                                item.setAdData(adView);
                                updateAd(item);
                                WvLogger.i3(logTag, "loadGDTExpressAd success advId: " + item.getAdvId());

                                cachedAds.put(item.getAdvId(), item);
                            } else {
                                AdvertTracker.reportFail(item.getAdvId(), item.getAdvertData());
                            }
                            loadingIds.remove(item.getAdvId());
                        }

                        // Render, exposure, close and overlay events are ignored; only load
                        // results and clicks are acted on.
                        @Override
                        public void onRenderFail(NativeExpressADView adView) {

                        }

                        @Override
                        public void onRenderSuccess(NativeExpressADView adView) {

                        }

                        @Override
                        public void onADExposure(NativeExpressADView adView) {

                        }

                        @Override
                        public void onADClicked(NativeExpressADView adView) {
                            // The click report gets the Activity when the context is one, and null
                            // otherwise.
                            if (context instanceof Activity) {
                                AdvertTracker.reportClickEvent((Activity) context, item.getAdvId(), item.getAdvertData());
                            } else {
                                AdvertTracker.reportClickEvent(null, item.getAdvId(), item.getAdvertData());
                            }
                            if (clickListener != null) {
                                clickListener.onAdClick(adView, item.getAdvId());
                            }
                        }

                        @Override
                        public void onADClosed(NativeExpressADView adView) {

                        }

                        @Override
                        public void onADLeftApplication(NativeExpressADView adView) {

                        }

                        @Override
                        public void onADOpenOverlay(NativeExpressADView adView) {

                        }

                        @Override
                        public void onADCloseOverlay(NativeExpressADView adView) {

                        }
                    });

            // 拉取广告
            mADManager.loadAD(1);
        } else {
            // Without both ids no request is made, so the pending mark is cleared here so a later
            // loadAd can retry.
            loadingIds.remove(item.getAdvId());
        }
    }

    /**
     * Follows the same id lookup and fallback as the GDT path but with this SDK's resources, and
     * asks for one feed ad per request.
     */
    private void loadTtAd(AdItem item) {
        String codeId = AdManager.getAdField(item.getAdvertData().getSdkId(), item.getAdvId());
        String appId = AdManager.getAdAppKey(item.getAdvertData().getSdkId());
        if (TextUtils.isEmpty(codeId)) {
            if (TextUtils.equals("GG-74", item.getAdvId())) {
                codeId = context.getString(R.string.ttsdk_store_feeds_id_1);
            } else if (TextUtils.equals("GG-75", item.getAdvId())) {
                codeId = context.getString(R.string.ttsdk_store_feeds_id_2);
            } else if (TextUtils.equals("GG-76", item.getAdvId())) {
                codeId = context.getString(R.string.ttsdk_store_feeds_id_3);
            } else if (TextUtils.equals("GG-77", item.getAdvId())) {
                codeId = context.getString(R.string.ttsdk_store_feeds_id_4);
            }
        }

        if (TextUtils.isEmpty(appId)
                && (TextUtils.equals("GG-74", item.getAdvId())
                || TextUtils.equals("GG-75", item.getAdvId())
                || TextUtils.equals("GG-76", item.getAdvId())
                || TextUtils.equals("GG-77", item.getAdvId())
        )
        ) {
            appId = context.getString(R.string.ttsdk_app_id);
        }

        if (!TextUtils.isEmpty(codeId) && !TextUtils.isEmpty(appId)) {
            AdvertTracker.reportLoadDetail(item.getAdvId(), item.getAdvertData().getSdkId(), item.getAdvertData().getAdId(), codeId, appId);

            // Accepted image size is 122 by 81 dp, converted to device pixels.
            int adW = DeviceUtils.dpToPx(122);
            int adH = DeviceUtils.dpToPx(81);
            AdSlot adSlot = new AdSlot.Builder()
                    .setAdCount(1)
                    .setCodeId(codeId)
                    .setImageAcceptedSize(adW, adH)
                    .build();
            TTAdHelper.getAdManager().createAdNative(context).loadFeedAd(
                    adSlot, new TTAdNative.FeedAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            WvLogger.e(logTag, "loadTTSdkFeeds error:" + code + ", " + message);
                            AdvertTracker.reportFail(item.getAdvId(), item.getAdvertData());
                            AdvertTracker.logSdkResponse(item.getAdvId(), item.getAdvertData().getSdkId(), 1, message);
                            loadingIds.remove(item.getAdvId());
                        }

                        @Override
                        public void onFeedAdLoad(List<TTFeedAd> adList) {
                            if (adList != null && !adList.isEmpty()) {
                                if (loadListener != null) {
                                    loadListener.onAdLoaded(item.getAdvId());
                                }
                                // The feed ad object becomes the item's ad data. Nothing goes into
                                // cachedViews, so removeAd and destroyAll only clear it and never
                                // destroy it.
                                TTFeedAd feedAd = adList.get(0);
                                item.setAdData(feedAd);
                                updateAd(item);
                                WvLogger.i3(logTag, "loadTTSdkFeeds success advId: " + item.getAdvId());

                                cachedAds.put(item.getAdvId(), item);
                            } else {
                                AdvertTracker.reportFail(item.getAdvId(), item.getAdvertData());
                                AdvertTracker.logSdkResponse(item.getAdvId(), item.getAdvertData().getSdkId(), 1, "");
                            }
                            loadingIds.remove(item.getAdvId());
                        }
                    });
        } else {
            loadingIds.remove(item.getAdvId());
        }
    }

    /**
     * Needs only a code id, with the same four-id resource fallback. The load report gets a fixed
     * label in place of an app id.
     */
    private void loadBaiduAd(AdItem item) {
        String codeId = AdManager.getAdField(item.getAdvertData().getSdkId(), item.getAdvId());
        if (TextUtils.isEmpty(codeId)) {
            if (TextUtils.equals("GG-74", item.getAdvId())) {
                codeId = context.getString(R.string.baidu_store_feeds_id_1);
            } else if (TextUtils.equals("GG-75", item.getAdvId())) {
                codeId = context.getString(R.string.baidu_store_feeds_id_2);
            } else if (TextUtils.equals("GG-76", item.getAdvId())) {
                codeId = context.getString(R.string.baidu_store_feeds_id_3);
            } else if (TextUtils.equals("GG-77", item.getAdvId())) {
                codeId = context.getString(R.string.baidu_store_feeds_id_4);
            }
        }

        if (TextUtils.isEmpty(codeId)) {
            loadingIds.remove(item.getAdvId());
        } else {
            AdvertTracker.reportLoadDetail(item.getAdvId(), item.getAdvertData().getSdkId(), item.getAdvertData().getAdId(), codeId, "默认");

            BaiduNative baiduNativeAd = new BaiduNative(context, codeId, new BaiduNative.BaiduNativeNetworkListener() {
                @Override
                public void onNativeLoad(List<NativeResponse> nrList) {
                    if (nrList != null && !nrList.isEmpty()) {
                        if (loadListener != null) {
                            loadListener.onAdLoaded(item.getAdvId());
                        }
                        // Only the first response is used; as with the feed path, it is cached as
                        // ad data but never destroyed.
                        NativeResponse nResponse = nrList.get(0);
                        item.setAdData(nResponse);
                        updateAd(item);
                        WvLogger.i3(logTag, "loadBaiduAd success advId: " + item.getAdvId());
                        cachedAds.put(item.getAdvId(), item);
                    } else {
                        AdvertTracker.reportFail(item.getAdvId(), item.getAdvertData());
                        AdvertTracker.logSdkResponse(item.getAdvId(), item.getAdvertData().getSdkId(), 1, "");
                    }
                    loadingIds.remove(item.getAdvId());
                }

                @Override
                public void onNativeFail(NativeErrorCode nativeErrorCode) {
                    AdvertTracker.reportFail(item.getAdvId(), item.getAdvertData());
                    if (nativeErrorCode != null) {
                        AdvertTracker.logSdkResponse(item.getAdvId(), item.getAdvertData().getSdkId(), 1, nativeErrorCode.name() + "");
                    }
                    loadingIds.remove(item.getAdvId());
                }
            });
            baiduNativeAd.makeRequest(new com.baidu.mobad.feeds.RequestParameters.Builder().c(1).a());
        }
    }

    /**
     * Clears the ad data on the cached item and rebinds position bookLocation - 1, leaving the
     * list entry in place. The next loadAd for the id then misses the cache and requests again. A
     * held express view is destroyed and dropped.
     */
    public void removeAd(String advId) {
        AdItem item = cachedAds.remove(advId);
        if (item != null) {
            item.setAdData((Object) null);
            int position = item.getAdvertData().getBookLocation() - 1;
            adapter.notifyItemChanged(position);
        }
        if (cachedViews.containsKey(advId)) {
            cachedViews.get(advId).destroy();
            cachedViews.remove(advId);
        }
    }

    /**
     * Does removeAd's work for every id at once: clears ad data and rebinds each position, then
     * destroys all express views. loadingIds is left as is, so requests still in flight can refill
     * items and the cache when they return.
     */
    public void destroyAll() {
        for (Map.Entry<String, AdItem> entry : cachedAds.entrySet()) {
            AdItem item = entry.getValue();
            if (item != null) {
                item.setAdData((Object) null);
                int position = item.getAdvertData().getBookLocation() - 1;
                adapter.notifyItemChanged(position);
            }
        }
        cachedAds.clear();

        WvLogger.i3(logTag, "destroyNativeExpressADViews size: " + cachedViews.size());
        for (Map.Entry<String, NativeExpressADView> entry : cachedViews.entrySet()) {
            NativeExpressADView item = entry.getValue();
            item.destroy();
        }
        cachedViews.clear();
    }

    /**
     * The field is read when a result arrives, so a listener set after loadAd still sees pending
     * requests.
     */
    public void setLoadListener(@Nullable LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setClickListener(@Nullable ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Called only from the GDT click callback, with the express view and the ad id.
     */
    public interface ClickListener {
        void onAdClick(View itemView, String advId);
    }

    /**
     * Called with the ad id on each successful load from any of the three SDKs, before the list is
     * updated.
     */
    public interface LoadListener {
        void onAdLoaded(String advId);
    }

    /**
     * Ignores every load event.
     */
    public static class EmptyLoadListener implements LoadListener {
        @Override
        public void onAdLoaded(String advId) {

        }
    }
}
