/*
 * Manages the close button of a bottom banner through one shared instance and one listener.
 * showBanner reveals the container and wires the close button to destroy a BannerView, clear and
 * hide the container, and raise onClose. showCloseButton shows a close button only for placement
 * GG-31 that calls the caller's own listener.
 */
package com.ixneren.ads.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixneren.ads.listener.SimpleAdListener;
import com.ixneren.reader.ui.util.GlobalApp;
import com.qq.e.ads.banner.BannerView;

public class BannerAdManager {

    private static BannerAdManager instance;

    public interface BannerAdListener {
        void onShow();
        void onClose();
    }

    /**
     * Shared by every caller because the class is used as a single instance; setListener replaces
     * the previous listener.
     */
    private BannerAdListener listener;

    public static BannerAdManager getInstance(){
        if(instance == null){
            instance = new BannerAdManager();
        }
        return instance;
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public BannerAdListener getListener() {
        return listener;
    }

    /**
     * The close button appears only when the VIP flag is false and the global close-button flag is
     * set. The container must be a RelativeLayout for the cast, and onShow fires before the click
     * handler is attached.
     */
    public void showBanner(final View container, final ImageView closeBtn, final Object adObject, boolean isVipNotShowBottomAd) {
        //显示关闭按钮
        if(!isVipNotShowBottomAd && GlobalApp.getInstance().getIsShowCloseBtn()){
            closeBtn.setVisibility(View.VISIBLE);
        }

        final RelativeLayout layout = (RelativeLayout) container;
        layout.setVisibility(View.VISIBLE);
        if (this.listener != null) {
            this.listener.onShow();
        }
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a BannerView is destroyed; any other ad object is just removed along with
                // the container's children.
                if(adObject != null && adObject instanceof BannerView) {
                    ((BannerView) adObject).destroy();
                }
                layout.removeAllViews();
                closeBtn.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                if(listener != null){
                    listener.onClose();
                }
            }
        });
    }

    /**
     * Uses the listener passed in, not the stored one; adId must be non-null because equals is
     * called on it.
     */
    public void showCloseButton(final SimpleAdListener listener, ImageView close_btn, String adId) {
        if(GlobalApp.getInstance().getIsShowCloseBtn()
                && adId.equals("GG-31")){
            close_btn.setVisibility(View.VISIBLE);
            close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onAdClosed();
                    }
                }
            });
        }
    }
}
