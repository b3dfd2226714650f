/*
 * Interstitial ad slot that stays hidden and hands each matching ad event to an
 * AdvertDisplayHelper it creates on first use. Attaching to a window subscribes the view to the
 * event bus and requests an ad. Events whose advId equals this slot's advId are shown through the
 * helper together with the current listener. teardownView releases the helper and drops the
 * listener, and detaching unsubscribes from the bus.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdLifecycleListener;
import com.ixneren.ads.utils.AdvertDisplayHelper;

/**
 * 广告--插屏
 */
public class AdvtisementPlaqueView extends AdvtisementBaseView {

    /**
     * Read again on every matching event, so a listener set later applies to the next show;
     * cleared to null in teardownView.
     */
    private AdLifecycleListener adListener;

    public AdvtisementPlaqueView(Context context) {
        super(context);
    }

    public AdvtisementPlaqueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdLifecycleListener adListener) {
        this.adListener = adListener;
    }

    @Override
    protected void setupView() {
        // The view itself is kept GONE; nothing in this class makes it visible again.
        setVisibility(GONE);
    }

    @Override
    protected void teardownView() {
        // Releasing and then nulling the helper means the next matching event builds a fresh one
        // instead of reusing a released helper.
        if (plaqueController != null) {
            plaqueController.release();
            plaqueController = null;
        }
        adListener = null;
    }

    /**
     * Built lazily on the first matching event and reused for every later one until teardown.
     */
    private AdvertDisplayHelper plaqueController;

    @Override
    protected void onPaused() {
    }

    @Override
    protected void onResumed() {
    }

    @Override
    public void onEventMainThread(AdvertData data) {
        if (this.context == null || data == null) {
            return;
        }
        // 事件中的advId和当前广告位相等时，才处理
        if (!TextUtils.isEmpty(data.getAdvId()) && data.getAdvId().equals(advId)) {
            // Any exception from unwrapping, casting, building the helper or showing the ad is
            // caught and printed, so a failed show never escapes the event callback.
            try {
                if (plaqueController == null) {
                    Context activityContext = context;
                    // Unwraps one level only: a ContextWrapper that is not itself an Activity is
                    // replaced by its base context before the Activity cast.
                    if ((!(activityContext instanceof Activity)) && (activityContext instanceof ContextWrapper))
                        activityContext = ((ContextWrapper) activityContext).getBaseContext();

                    plaqueController = new AdvertDisplayHelper((Activity) activityContext, this, advId);
                }
                plaqueController.showAd(data, adListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribing before requestAd means the view is already registered when the reply event
        // is posted.
        registerBus(AdvtisementPlaqueView.this);
        requestAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this no further AdvertData events reach the view.
        unregisterBus(AdvtisementPlaqueView.this);
    }

}
