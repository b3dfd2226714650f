/*
 * Renders one ad card from an AdItem, whatever type its ad object is. bindAd first resets every
 * child to empty or hidden. It then picks a branch with instanceof: a book-style layout through
 * showBookAd, a single banner image through showBannerAd, or, for TTBannerAd, the ad's own view
 * added into adLayout. Each branch reports exposure at most once per ad id, using the listener's
 * hasShown and markShown to gate its SDK exposure call and AdvertTracker.reportShow. Book images
 * load asynchronously, and the image view's tag drops results that belong to an earlier binding.
 */
package com.ixneren.ads.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobad.feeds.NativeResponse;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.ttapi.TTApiClient;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.reader.index.entity.AdItem;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeADDataRef;

public class BoardAdView extends LinearLayout {

    protected BoardAdView(Context context) {
        this(context, null);
    }

    public BoardAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both other constructors chain here, so the layout is inflated and the child references are
     * found exactly once per instance.
     */
    public BoardAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private AdRelativeLayout adLayout;
    private View signView;
    private View contentLayout;
    private ImageView imageView;
    private TextView titleView;
    private TextView summaryView;
    private ImageView logoView;
    private ImageView bannerImageView;
    private View topSpaceView;

    private void initViews() {
        setOrientation(VERTICAL);
        // Passing this as the root attaches the layout's children directly under this vertical
        // LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.ad_board_view_layout, this);
        adLayout = (AdRelativeLayout) findViewById(R.id.board_ad_layout);
        signView = findViewById(R.id.board_ad_sign_view);
        contentLayout = findViewById(R.id.board_ad_content_layout);
        imageView = (ImageView) findViewById(R.id.board_ad_image_view);
        bannerImageView = (ImageView) findViewById(R.id.board_ad_image_banner_view);
        titleView = (TextView) findViewById(R.id.board_ad_title_view);
        titleView.setVisibility(GONE);
        summaryView = (TextView) findViewById(R.id.board_ad_summary_view);
        signView.setVisibility(GONE);
        contentLayout.setVisibility(GONE);
        logoView = (ImageView) findViewById(R.id.board_ad_logo_view);
        // INVISIBLE keeps the logo's space in the layout, unlike the GONE used for the other
        // hidden children.
        logoView.setVisibility(INVISIBLE);
        topSpaceView = findViewById(R.id.top_space_view);
        topSpaceView.setVisibility(GONE);

    }

    /**
     * True only after showBookAd has run for the current binding, because resetViews hides the
     * content layout.
     */
    public boolean isContentVisible() {
        return contentLayout.getVisibility() == VISIBLE;
    }

    public void bindAd(AdItem adItem, AdActionListener adListener) {
        // Resetting first clears anything left by a previous ad on a reused card, so a null item
        // or an unknown ad type leaves a blank card.
        resetViews();
        if (adItem == null || adItem.getAdObject() == null) {
            return;
        }
        Object adObj = adItem.getAdObject();
        // This AdvertData is what most branches report; the AdvertData branch reports its ad
        // object instead.
        AdvertData adData = adItem.getAdvertData();
        if (adObj instanceof NativeADDataRef) {
            NativeADDataRef gdtAd = (NativeADDataRef) adObj;
            showBookAd(gdtAd.getTitle(), gdtAd.getDesc(), gdtAd.getImgUrl());
            logoView.setVisibility(VISIBLE);
            logoView.setImageResource(R.drawable.ad_gdt_sign);
            // The id is marked before reporting, so binding the same ad id again skips the
            // exposure call and the tracker report.
            if (!adListener.hasShown(adItem.getAdId())) {
                adListener.markShown(adItem.getAdId());
                gdtAd.onExposured(this);
                AdvertTracker.reportShow(null, adItem.getAdId(), adData);
            }
        } else if (adObj instanceof AdvertData) {
            AdvertData downloadAd = (AdvertData) adObj;
            // Only these three slot ids use the single banner image; every other AdvertData uses
            // the book layout with name, text and image.
            boolean isBannerAd = downloadAd.getAdvId().equals("GG-69")
                    || downloadAd.getAdvId().equals("GG-70")
                    || downloadAd.getAdvId().equals("GG-71");
            if (isBannerAd) {
                showBannerAd(downloadAd.getImageUrl());
            } else {
                showBookAd(downloadAd.getAdName(), downloadAd.getAdText(), downloadAd.getImageUrl());
            }
            logoView.setVisibility(INVISIBLE);
            if (!adListener.hasShown(adItem.getAdId())) {
                adListener.markShown(adItem.getAdId());
                // Only this branch notifies onAdLoaded, once per ad id.
                adListener.onAdLoaded((AdvertData) adObj);
                AdvertTracker.reportShow(null, adItem.getAdId(), downloadAd);
            }
        } else if (adObj instanceof TtApiAd) {
            TtApiAd ttAd = (TtApiAd) adObj;
            showBookAd(ttAd.getTitle(), ttAd.getDescription(), ttAd.getImageUrl());
            logoView.setVisibility(INVISIBLE);
            if (!adListener.hasShown(adItem.getAdId())) {
                adListener.markShown(adItem.getAdId());
                TTApiClient.reportUrls(ttAd.getShowUrls());
                AdvertTracker.reportShow(null, adItem.getAdId(), adData);
            }
        } else if (adObj instanceof NativeResponse) {    // 百度 广告
            NativeResponse baiduAd = (NativeResponse) adObj;
            logoView.setVisibility(VISIBLE);
            // The logo image and the banner image come from this response object, and the call on
            // bannerImageView runs only on the first bind of this ad id.
            ImageLoader.getInstance().displayImage(baiduAd.h(), logoView);
            showBannerAd(baiduAd.d());
            if (!adListener.hasShown(adItem.getAdId())) {
                adListener.markShown(adItem.getAdId());
                baiduAd.a(bannerImageView);
                AdvertTracker.reportShow(null, adItem.getAdId(), adData);
            }

        } else if (adObj instanceof TTBannerAd) { // 穿山甲 广告
            TTBannerAd bannerAd = (TTBannerAd) adObj;
            // A view can have only one parent, so if the banner view is still attached elsewhere,
            // its old parent is emptied before it is added here.
            if(bannerAd.getBannerView().getParent() != null){
                ((ViewGroup)bannerAd.getBannerView().getParent()).removeAllViews();
            }

            topSpaceView.setVisibility(VISIBLE);
            adLayout.setVisibility(VISIBLE);
            // -1 is MATCH_PARENT, so the banner fills adLayout in both directions.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
            adLayout.addView(bannerAd.getBannerView(), p);

            if (!adListener.hasShown(adItem.getAdId())) {
                adListener.markShown(adItem.getAdId());
                AdvertTracker.reportShow(null, adItem.getAdId(), adData);
            }
        }

    }

    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // showBookAd stores the requested url as the image view's tag; e.g. binding url A then
            // url B before A finishes leaves tag B, so A's late callback is ignored.
            if (imageUri == null || loadedImage == null || loadedImage.isRecycled() ||
                    !imageUri.equals(imageView.getTag())) {
                return;
            }
            // Wider-than-tall images keep their aspect ratio, e.g. 300x200 uses FIT_CENTER; square
            // or tall ones, e.g. 200x200 or 200x300, are stretched with FIT_XY.
            if (loadedImage.getHeight() < loadedImage.getWidth()) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            imageView.setImageBitmap(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    private void showBookAd(String title, String desc, String url) {
        titleView.setText(title);
        summaryView.setText(desc);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The placeholder stays in place when the url is empty or the load never completes.
        imageView.setImageResource(R.drawable.default_book_bg_small);
        imageView.setTag(url);
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().loadImage(url, imageLoadingListener);
        }
        titleView.setVisibility(VISIBLE);
        contentLayout.setVisibility(VISIBLE);
        signView.setVisibility(VISIBLE);
        topSpaceView.setVisibility(VISIBLE);
    }

    private void showBannerAd(String url) {
        bannerImageView.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(url)) {
            // Unlike the book image, the banner is bound straight to its view with no tag check.
            ImageLoader.getInstance().displayImage(url, bannerImageView);
        }
        topSpaceView.setVisibility(VISIBLE);
    }

    private void resetViews() {
        titleView.setText("");
        summaryView.setText("");
        imageView.setImageResource(R.drawable.default_book_bg_small);
        bannerImageView.setVisibility(GONE);
        topSpaceView.setVisibility(GONE);
        imageView.setTag(null);
        signView.setVisibility(GONE);
        contentLayout.setVisibility(GONE);
        logoView.setVisibility(GONE);
        // Removes any banner view added by the TTBannerAd branch, so it does not remain when the
        // card is rebound to another ad.
        adLayout.removeAllViews();
        adLayout.setVisibility(GONE);
    }

    /**
     * Keeps the shown-state outside the view, so it survives when a card is reset and rebound.
     */
    public interface AdActionListener {
        void markShown(String adId);

        boolean hasShown(String adId);

        void onAdLoaded(AdvertData adData);
    }
}
