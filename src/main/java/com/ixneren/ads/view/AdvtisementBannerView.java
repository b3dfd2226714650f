/*
 * Shows a banner ad slot that asks for its ad when attached to a window and renders it when a
 * matching AdvertData event arrives on the bus. setupView inflates the shared ad layout, registers
 * a close/show listener with the BannerAdManager singleton and builds the AdBannerUtil that does
 * the rendering. Later calls pass listener changes, pause and resume, and night-mode changes on to
 * that util. The manager holds one listener at a time, so the banner set up most recently gets the
 * callbacks, and teardown releases the listener only if it is still this view's.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.utils.AdBannerUtil;
import com.ixneren.ads.utils.BannerAdManager;
import com.ixneren.reader.ui.PageIdProvider;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

/**
 * 横幅广告视图
 */
public class AdvtisementBannerView extends AdvtisementBaseView implements View.OnClickListener {

    private static final String TAG = AdvtisementBannerView.class.getSimpleName();
    private AdBannerUtil bannerUtil;
    private View contentView;
    private RelativeLayout plaqueView,plaqueLayout;
    /**
     * Set by either close path (manager callback or close button) and reset by onShow; its
     * initializer runs after the superclass constructor has already called setupView.
     */
    private boolean closed = false;
    /**
     * When false, pause and resume are not passed to the banner util; like closed, the initializer
     * runs after setupView, so a value assigned there would be overwritten with true.
     */
    private boolean loadFlag = true;
    private BannerAdManager.BannerAdListener bannerListener;

    public AdvtisementBannerView(Context context) {
        super(context);
    }

    public AdvtisementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.advertise_view, this, true);
        plaqueLayout = (RelativeLayout) contentView.findViewById(R.id.adv_plaque_layout);
        plaqueView = (RelativeLayout) contentView.findViewById(R.id.adv_plaque_view);
        ((LayoutParams)plaqueView.getLayoutParams()).height = getResources().getDimensionPixelSize(R.dimen.banner_ad_height);
        // The outer plaque layout starts hidden, while the inner plaque view above is sized to the
        // banner height resource.
        plaqueLayout.setVisibility(GONE);

        bannerListener = new BannerAdManager.BannerAdListener() {
            @Override
            public void onClose() {
                closed = true;
                setVisibility(GONE);
                if (bannerUtil != null) {
                    bannerUtil.destroy();
                    bannerUtil = null;
                }
            }

            @Override
            public void onShow() {
                closed = false;
                setVisibility(VISIBLE);
            }
        };
        // Replaces whatever listener the singleton held, so an earlier banner stops getting close
        // and show callbacks.
        BannerAdManager.getInstance().setListener(bannerListener);
        // The host page's id is used only when none is set; setPageId cannot have run yet, because
        // this executes during construction.
        if (TextUtils.isEmpty(pageId) && context instanceof PageIdProvider) {
            pageId = ((PageIdProvider) context).getPageId();
        }

        bannerUtil = new AdBannerUtil((Activity) context, contentView, advId, pageId, listener);
    }

    @Override
    public void setAdViewListener(AdStatusListener listener) {
        super.setAdViewListener(listener);
        if (bannerUtil != null) {
            bannerUtil.setAdViewListener(listener);
        }
    }

    @Override
    protected void teardownView() {
        // Clears the manager's listener only while it is still this view's, so a newer view keeps its own.
        if (BannerAdManager.getInstance().getListener() == bannerListener) {
            BannerAdManager.getInstance().setListener(null);
        }
        plaqueLayout.setVisibility(GONE);
        if (bannerUtil != null) {
            bannerUtil.destroy();
            bannerUtil = null;
        }
        // With context null, onEventMainThread returns early for any event still delivered.
        context = null;
    }

    @Override
    protected void onPaused() {
        if (bannerUtil != null) {
            if (loadFlag) {
                bannerUtil.onPause();
            }
        }
    }

    @Override
    protected void onResumed() {
        if (bannerUtil != null) {
            if (loadFlag) {
                bannerUtil.onResume();
            }
        }
    }

    @Override
    public void onEventMainThread(AdvertData advertData) {
        // context is null after teardown, and bannerUtil is null after teardown or a manager
        // close, so late events are dropped.
        if (context == null || bannerUtil == null) {
            return;
        }
        // Shown only when the event carries this view's advId and the view is not paused; an event
        // arriving while paused is dropped, not queued.
        if (advertData != null && !isPaused() && !TextUtils.isEmpty(advertData.getAdvId()) && advertData.getAdvId().equals(advId)) {
            WvLogger.w(TAG, "AdvertData : " + advertData.toString());
            bannerUtil.showBanner(advertData);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The close button hides only the inner plaque layout and marks the ad closed; unlike
            // the manager's onClose it keeps the banner util alive.
            case R.id.adv_plaque_closed_view:
                closed = true;
                plaqueLayout.setVisibility(GONE);
                break;
        }
    }

    /**
     *广告是否已关闭
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * 获取广告布局
     */
    public RelativeLayout getmImageLayout() {
        return plaqueView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bus registration and the delayed request both do nothing unless autoLoad is true.
        super.registerBus(this);
        requestAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass call runs destroy, which tears this view down, before the bus
        // subscription is dropped.
        super.onDetachedFromWindow();
        super.unregisterBus(this);
    }

    public void onNightModeChanged() {
        if (bannerUtil != null) {
            bannerUtil.handleNightStyleChanged();
        }
    }

    /**
     *为false时不向横幅转发暂停与恢复
     */
    public void setLoadFlag(boolean loadFlag) {
        this.loadFlag = loadFlag;
    }
}
