/*
 * Wraps a banner ad for the reading screen with a shade view placed over it. The banner starts
 * hidden and appears through showBanner, which also applies the shade. A global layout listener
 * keeps the shade's height equal to the banner's. Pause, resume and load calls go to the inner
 * banner.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.mianfeia.book.R;

public class ReadBannerAdView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener, AdStatusListener {
    private AdvtisementBannerView bannerView;
    private View nightMarkView;
    /**
     * The shade view's layout params, kept so its height can be changed in place.
     */
    private ViewGroup.LayoutParams bannerLayoutParams;

    public ReadBannerAdView(Context context) {
        super(context);
        initView();
    }

    public ReadBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReadBannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.read_banner_ad_layout, this, true);
        bannerView = (AdvtisementBannerView) findViewById(R.id.ad_banner_view);
        //设置回调监听事件
        bannerView.setAdViewListener(this);
        bannerView.setVisibility(View.GONE);
        nightMarkView = findViewById(R.id.read_banner_night_mark_view);
        bannerLayoutParams = nightMarkView.getLayoutParams();
        nightMarkView.setVisibility(View.GONE);
        // Listening on the banner's layout lets the shade follow the banner's height whenever the
        // ad's size changes.
        bannerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setPageId(String pageId) {
        if (bannerView != null) {
            bannerView.setPageId(pageId);
        }
    }

    public void showBanner() {
        bannerView.setVisibility(View.VISIBLE);
        //刷新夜间模式
        refreshNightMark();
    }

    /**
     * Acts only when this view and the banner are both visible. The shade follows
     * NightModeOverlay.isDayMode, and the banner is then told the mode changed.
     */
    public void refreshNightMark() {
        if (getVisibility() == View.VISIBLE && bannerView.getVisibility() == View.VISIBLE) {
            if (NightModeOverlay.isDayMode()) {
                nightMarkView.setVisibility(View.VISIBLE);
            } else {
                nightMarkView.setVisibility(View.GONE);
            }
            bannerView.onNightModeChanged();
        }
    }

    @Override
    public void onGlobalLayout() {
        // The height is written only when it differs, so the requested layout does not retrigger
        // this callback without end.
        if (bannerLayoutParams.height != bannerView.getHeight()) {
            bannerLayoutParams.height = bannerView.getHeight();
            nightMarkView.requestLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public boolean isAdReady() {
        return true;
    }

    public void pauseAd() {
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    public void setLoadFlag(boolean canLoad) {
        bannerView.setLoadFlag(canLoad);
    }

    public void resumeAd(){
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    public AdvtisementBannerView getAdBannerView(){
        return bannerView;
    }

}
