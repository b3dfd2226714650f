/*
 * Shows the bookshelf ad for the fixed slot and sends its report after a delay that restarts on
 * each request. The constructor registers for events and calls AdManager.dispatchAdvert with -1.
 * Matching AdvertData that reaches onEventMainThread is drawn through a lazily created
 * AdBookShelfUtil, and its id is kept. scheduleReport, pause and resume share adDataId, the paused
 * flag and one main-looper Handler. destroy must come last: it unregisters and nulls the Handler,
 * so later scheduleReport or resume calls dispatch nothing.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdBookShelfUtil;
import com.ixneren.readerapi.EventBus.EventBusManager;

/**
 * 书架广告
 */

public class BookShelfAdController{
    private static final String adId = "GG-32";
    private AdBookShelfUtil bookShelfUtil;
    private int adDataId;
    private boolean paused;
    private Handler handler;
    private Activity activity;

    /**
     * Runs on the main looper once the delay ends. It reads adDataId and paused when it runs, so
     * it sends the latest id and sends nothing while paused.
     */
    private Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                AdManager.dispatchAdvert(adId,adDataId);
            }
        }
    };

    public BookShelfAdController(Activity activity) {
        this.activity = activity;
        register();
        handler = new Handler(Looper.getMainLooper());
    }

    public void register() {
        EventBusManager.getInstance().register(this);
        AdManager.dispatchAdvert(adId,-1);
    }

    /**
     * Each call cancels the pending run and restarts the 2000 ms wait. For example, calls at 0 ms
     * and 1500 ms give a single dispatch at 3500 ms, carrying the second id.
     */
    public void scheduleReport(int adDataId) {
        this.adDataId = adDataId;
        if (handler != null) {
            handler.removeCallbacks(reportRunnable);
            handler.postDelayed(reportRunnable,2000);
        }
    }

    public void onEventMainThread(AdvertData advertData) {
        // Null data and an empty advert id are skipped before the comparison; only events for this
        // slot's id are drawn.
        if (advertData != null && !TextUtils.isEmpty(advertData.getAdvId()) && adId.equals(advertData.getAdvId())) {
            adDataId = advertData.getId();
            if (bookShelfUtil == null ) {
                bookShelfUtil = new AdBookShelfUtil(activity);
            }
            bookShelfUtil.showAd(advertData);
        }
    }

    public void pause() {
        paused = true;
        if (handler != null) {
            handler.removeCallbacks(reportRunnable);
        }
    }

    /**
     * Acts only after pause. It drops any pending report and dispatches at once with the last
     * adDataId instead of waiting for the delay.
     */
    public void resume() {
        if (paused) {
            paused = false;
            if (handler != null) {
                handler.removeCallbacks(reportRunnable);
                AdManager.dispatchAdvert(adId,adDataId);
            }
        }
    }

    public void destroy() {
        EventBusManager.getInstance().unregister(this);
        activity = null;
        if (bookShelfUtil != null) {
            bookShelfUtil.destroy();
            bookShelfUtil = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
