/*
 * Loads and shows a full-screen video ad for the GG-72 slot in response to AdvertData events
 * received in onEventMainThread. Only visible type-4 ads whose sdkId starts with TT_VIDEO_SDK are
 * accepted; they become pendingAd and load at once on Wi-Fi. A read-count record in CacheManager
 * can instead stop this and reset state when the video quota is reached. state goes from idle to
 * loaded to cached. On 4G the video shows as soon as it loads; otherwise a caller checks
 * isVideoReady and calls showFullScreenVideo. The constructor registers on the event bus, and
 * release unregisters and drops queued handler work.
 */
package com.ixneren.ads.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdRecordReadInfo;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.EventBus.EventBusManager;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

/**
 * 穿山甲 全屏视频广告加载/展示管理
 */
public class FullScreenVideoAdManager {
    public static final String TAG = FullScreenVideoAdManager.class.getSimpleName();
    private static final String FULL_SCREEN_AD_ID = "GG-72";
    /**
     * State moves from IDLE to LOADED when the SDK returns an ad object and from LOADED to CACHED
     * when the video is cached. It returns to IDLE on show, on reset, and at the start of each
     * load.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_CACHED = 2;

    /**
     * Held for the manager's lifetime and used for creating the SDK loader, looking up the
     * fallback id string, reporting and showing the ad.
     */
    private Activity activity;

    private CacheManager dataCache;

    //穿山甲广告
    private TTAdNative adNative;
    /**
     * Set only when a load succeeds and cleared after a show or reset, so isVideoReady is false
     * after each show.
     */
    private TTFullScreenVideoAd fullScreenVideoAd;
    private int state = STATE_IDLE;

    private Handler handler;
    /**
     * Ad config from the last accepted event; loadPendingAd reloads it and showFullScreenVideo
     * reports against it.
     */
    private AdvertData pendingAd;

    public FullScreenVideoAdManager(Activity activity) {
        this.activity = activity;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        dataCache = CacheManager.get(GlobalApp.getInstance());
        EventBusManager.getDefault().register(this);
    }

    public boolean isVideoReady() {
        return fullScreenVideoAd != null && state == STATE_CACHED;
    }

    public void clearPendingAd() {
        pendingAd = null;
    }

    public AdvertData getPendingAd() {
        return pendingAd;
    }

    public boolean isBusy() {
        return state != STATE_IDLE;
    }

    /**
     * Posted to the main-thread handler; triggerMarkAdShown removes a queued copy first, so
     * repeated calls leave at most one queued run.
     */
    private Runnable markAdShownRunnable = new Runnable() {
        @Override
        public void run() {
            AdManager.dispatchAdvertById(FULL_SCREEN_AD_ID);
        }
    };

    public void triggerMarkAdShown() {
        if (handler != null) {
            handler.removeCallbacks(markAdShownRunnable);
            handler.post(markAdShownRunnable);
        }
    }

    /**
     * pendingAd must be non-null, because loadFullScreenAd reads its sdk and adv ids.
     */
    public void loadPendingAd() {
        loadFullScreenAd(pendingAd);
    }

    /**
     * Precondition: fullScreenVideoAd is non-null, e.g. isVideoReady returned true. The show is
     * reported before display, and then the ad object and pendingAd are cleared so the same video
     * is not shown twice.
     */
    public void showFullScreenVideo() {
        reportAd(pendingAd, 1);
        ToastUtil.showText("看个广告，休息一下~");
        fullScreenVideoAd.showFullScreenVideoAd(activity);
        fullScreenVideoAd = null;
        clearPendingAd();
    }

    public void onEventMainThread(AdvertData ad) {
        if (ad == null || TextUtils.isEmpty(ad.getAdvId()) || !ad.getAdvId().equals(FULL_SCREEN_AD_ID))
            return;
        WvLogger.e(TAG, "onEventMainThread:" + ad.getAdvId());
        // The record_read_count entry persists across events; isShowVideoAd is applied with the
        // ad's rate, and the record is written back before the quota check.
        AdRecordReadInfo recordReadInfo = (AdRecordReadInfo) dataCache.getAsObject("record_read_count");
        if (recordReadInfo != null) {
            recordReadInfo.isShowVideoAd(ad.getVideoAdRate());
            dataCache.put("record_read_count", recordReadInfo);
        }
        // When the quota is reached, state and the SDK objects are dropped and nothing loads;
        // pendingAd keeps its old value.
        if (recordReadInfo != null && recordReadInfo.isVideoAdCountEnough()) {
            resetState();
            return;
        }
        if (ad.isVisiable()) {
            // Off Wi-Fi the ad is only remembered, and loadPendingAd can load it later.
            if (ad.getAdType() == 4 && ad.getSdkId().startsWith("TT_VIDEO_SDK")) {
                pendingAd = ad;
                if (DeviceUtils.isWifiConnected()) {
                    loadFullScreenAd(ad);
                }
            }
        } else {
            resetState();
        }
    }

    private void loadFullScreenAd(final AdvertData ad) {
        // An empty configured id falls back to the app's default read-video id resource.
        String adId = AdManager.getAdField(ad.getSdkId(), ad.getAdvId());
        if (adId.isEmpty())
            adId = activity.getString(R.string.ttsdk_read_video_id);
        if (adNative == null)
            adNative = TTAdHelper.getAdManager().createAdNative(activity);
        // Any earlier ad is discarded and state returns to idle before the new request, so isBusy
        // is false until the new ad arrives.
        if (fullScreenVideoAd != null)
            fullScreenVideoAd = null;
        state = STATE_IDLE;
        AdvertTracker.reportLoadResult(ad, adId, "默认");
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setOrientation(1)
                .build();
        // Failures, including a null ad object, are only reported; a success sets LOADED and
        // installs the interaction listener, and caching later sets CACHED.
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                WvLogger.e(TAG, "onError:" + i + "    " + s);
                reportAd(ad, 0, "errortype:1", "sdkre:" + s);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                WvLogger.e(TAG, "onFullScreenVideoAdLoad");
                if (ttFullScreenVideoAd == null) {
                    reportAd(ad, 0, "errortype:2", "sdkre:0");
                    return;
                }
                fullScreenVideoAd = ttFullScreenVideoAd;
                state = STATE_LOADED;
                fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        // Showing returns state to IDLE, so isBusy is false during and after
                        // playback.
                        state = STATE_IDLE;
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        AdvertTracker.reportClickEvent(activity, ad.getAdvId(), ad);
                    }

                    @Override
                    public void onAdClose() {

                    }

                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
                // On 4G the video shows without waiting for caching; on other networks the caller
                // shows it once isVideoReady is true.
                if (DeviceUtils.is4GNetwork()) {
                    showFullScreenVideo();
                }
            }

            @Override
            public void onFullScreenVideoCached() {
                WvLogger.e(TAG, "onFullScreenVideoCached");
                state = STATE_CACHED;
            }
        });
    }

    /**
     * Drops the native loader too, so the next load creates it again through TTAdHelper.
     */
    public void resetState() {
        if (adNative != null) {
            adNative = null;
        }
        if (fullScreenVideoAd != null) {
            fullScreenVideoAd = null;
        }
        state = STATE_IDLE;
    }

    /**
     * After this, handler is null, so later triggerMarkAdShown calls do nothing.
     */
    public void release() {
        if (EventBusManager.getDefault().isRegistered(this)) {
            EventBusManager.getDefault().unregister(this);
        }
        resetState();
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Type 1 reports a show. Any other type logs a tracking event whose ext JSON is built from the
     * ad id and the param strings, e.g. errortype:1 and sdkre: with the SDK message. A null ad
     * reports nothing.
     */
    private void reportAd(AdvertData ad, int type, String... param) {
        if (ad != null) {
            String clickId = AdvertTracker.buildExtJson(ad.getAdId(), param);
            if (1 == type) {
                AdvertTracker.reportShow(activity, ad.getAdvId(), ad);
            } else {
                AdvertTracker.logTrackEvent(ad, clickId);
            }
        }
    }
}
