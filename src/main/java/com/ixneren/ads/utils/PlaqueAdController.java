/*
 * Fills an advert slot in the host activity with one advert, either drawn from the advert's own
 * AdvertData fields or loaded through the Baidu native SDK or the TT feed SDK. showAd clears the
 * slot, then picks a loader by ad type and SDK id prefix; each loader inflates the same feed
 * layout into plaqueView, fills it and records the outcome. Empty or failed SDK loads go through
 * retryLoad, which asks AdManager for a new advert up to three times in a row. Outcomes are kept
 * in shared fields written by recordError or recordBaiduState, and reportExposure sends them only
 * while the host ReadActivity says the chapter-end ad is visible. releaseAds and detach empty and
 * hide the slot; after detach the activity is null, so showAd does nothing.
 */
package com.ixneren.ads.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.SimpleAdListener;
import com.ixneren.ads.sign.AdRequestSigner;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.ads.view.AdRelativeLayout;
import com.ixneren.ads.view.GifView;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.reader.ui.NightModeOverlay;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.ly.adpoymer.manager.NativeManager;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaqueAdController {

    private static final String TAG = PlaqueAdController.class.getSimpleName();
    private RelativeLayout plaqueLayout;
    private AdRelativeLayout plaqueView;
    private ImageView closeView;
    private Activity activity;
    private NativeExpressAD expressAd;
    private NativeExpressADView expressAdView;
    private TTAdNative ttAdNative;
    private NativeManager nativeManager;
    private com.baidu.mobad.feeds.BaiduNative baiduNative;
    /**
     * Count of retries made in a row by retryLoad; set back to 0 when an SDK load returns ads,
     * when a local ad is drawn, and once the retry cap is passed.
     */
    private int errorCount = 0;
    /**
     * Most images shown side by side for a group-image feed ad, and the divisor used to split the
     * width among them.
     */
    private int maxImageCount = 3;
    /**
     * Width in pixels for the ad image; read from the screen width in the constructor and in
     * showAd, and divided down in renderTtGroupImages.
     */
    private int imageWidth;
    /**
     * Id of the advert being shown, passed back to AdManager.fetchAdvert when retrying.
     */
    private int adId;
    /**
     * reportParams, currentAd, reportType, baiduResponse, baiduAdView and needsExposure hold the
     * latest load outcome; recordError or recordBaiduState write them and reportExposure reads
     * them, so each new outcome replaces the one before.
     */
    private String reportParams = "";
    private String bookId;
    private AdvertData currentAd = null;
    /**
     * 1 means the ad was displayed; any other value, including the initial -1, makes the exposure
     * report send reportParams as a tracking event instead of a show.
     */
    private int reportType = -1;
    private NativeResponse baiduResponse = null;
    private View baiduAdView = null;
    private boolean needsExposure = false;

    /**
     * view may be null; then the three slot views stay null and showAd never renders anything.
     */
    public PlaqueAdController(Activity activity, View view, String bid, String style) {
        this.activity = activity;
        this.bookId = bid;
        imageWidth = DeviceUtils.getScreenSize().first;
        if (view != null) {
            plaqueLayout = (RelativeLayout) view.findViewById(R.id.adv_plaque_layout);
            plaqueView = (AdRelativeLayout) view.findViewById(R.id.adv_plaque_view);
            closeView = (ImageView) view.findViewById(R.id.adv_plaque_closed_view);
        }
        errorCount = 0;
    }

    /**
     * Renders only when the slot views exist, the activity is alive, the ad is non-null and
     * visible, and bookId is non-empty; otherwise it returns without touching the slot.
     */
    public void showAd(AdvertData ad, final SimpleAdListener listener) {
        if (plaqueLayout != null && plaqueView != null && activity != null && !activity.isFinishing()) {
            if (ad == null || !ad.isVisiable() || TextUtils.isEmpty(bookId)) {
                return;
            }
            // The previous ad is cleared and the slot hidden before loading, so a type-4 ad whose
            // SDK id matches no prefix leaves the slot empty and hidden.
            releaseAds();

            final AdvertData advert = ad;
            adId = advert.getId();
            WvLogger.i3(TAG, "showChapterEndAd  data: " + ad);
            // The screen width is read again on each call, which also undoes the division that
            // renderTtGroupImages applies to imageWidth.
            imageWidth = DeviceUtils.getScreenSize().first;
            if (advert.isVisiable()) {
                int loadType = advert.getAdType();
                // Type 4 is served by an SDK chosen by SdkId prefix, with TT_SDK and TT_FEED
                // sharing one loader; any other type is drawn from the ad's own fields.
                if (loadType == 4) {
                    if (ad.getSdkId().startsWith("TT_SDK")) {
                        loadTtFeedAd(ad, listener);
                    } else if (ad.getSdkId().startsWith("TT_FEED")) {
                        loadTtFeedAd(ad, listener);
                    } else if (ad.getSdkId().startsWith("BAI_DU")) {
                        loadBaiduAd(ad, listener);
                    }
                } else {
                    renderLocalAd(ad, listener);
                }
            }
        }
    }

    /**
     * Requests one native ad; a non-empty result is rendered by renderBaiduFeed, while an empty
     * result or a failure is recorded and triggers retryLoad.
     */
    private void loadBaiduAd(final AdvertData ad, final SimpleAdListener listener) {
        String posId = AdManager.getAdField(ad.getSdkId(), ad.getAdvId());
        // An empty configured position id falls back to the id kept in the app's string resources.
        if (posId.isEmpty())
            posId = activity.getString(R.string.baidu_chapter_end_id);
        // The load attempt is reported before the request is made.
        AdvertTracker.reportLoadResult(ad, posId, "\u9ed8\u8ba4");
        // Only one BaiduNative is kept: any earlier instance is released the same way releaseAds
        // does it before a new one is created.
        if (baiduNative != null) {
            baiduNative.a();
            baiduNative = null;
        }
        baiduNative = new com.baidu.mobad.feeds.BaiduNative(activity, posId, new com.baidu.mobad.feeds.BaiduNative.BaiduNativeNetworkListener() {
            @Override
            public void onNativeLoad(List<NativeResponse> list) {
                // The error count is reset only when the load returns at least one ad.
                if (list != null && !list.isEmpty()) {
                    errorCount = 0;
                    // Only the first response in the list is shown.
                    NativeResponse response = list.get(0);
                    renderBaiduFeed(response, ad, listener);
                } else {
                    // An empty list is stored as errortype 2 with no response or view, so the
                    // exposure report sends a tracking event rather than a show.
                    recordBaiduState(null, null, false, ad, 0, "errortype:2", "sdkre:0");
                    AdvertTracker.logSdkResponse(bookId, ad.getSdkId(), 2, "");
                    retryLoad();
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode nativeErrorCode) {
                // SDK failures are stored as errortype 1, with the error code's name as the SDK
                // result.
                recordBaiduState(null, null, false, ad, 0, "errortype:1", "sdkre:" + nativeErrorCode.name());
                retryLoad();
                AdvertTracker.logSdkResponse(ad.getAdvId(), ad.getSdkId(), 1, nativeErrorCode.name());
            }
        });
        com.baidu.mobad.feeds.RequestParameters requestParams = new com.baidu.mobad.feeds.RequestParameters.Builder().c(1).a();
        baiduNative.makeRequest(requestParams);
    }

    /**
     * Inflates the shared feed layout into plaqueView, fills it from the response and records the
     * outcome once the main image loads. The feed view replaces whatever plaqueView held, and the
     * slot is made visible before any image arrives.
     */
    private void renderBaiduFeed(final NativeResponse response, final AdvertData ad, final SimpleAdListener listener) {
        final RelativeLayout feedView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
        final RelativeLayout layout = feedView;
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plaqueView.setLayoutParams(params);
        plaqueView.removeAllViews();
        plaqueView.addView(layout);
        plaqueView.postInvalidate();
        View promotion = layout.findViewById(R.id.promotion_text);
        promotion.setVisibility(View.GONE);
        ImageView logo = layout.findViewById(R.id.adlogo_image);
        // Optional parts are shown only when their string is non-empty; an empty description,
        // title or icon hides its view.
        if (!TextUtils.isEmpty(response.i())) {
            logo.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(response.i(), logo);
        }

        TextView desc = layout.findViewById(com.ly.adpoymer.R.id.desc);
        if (!TextUtils.isEmpty(response.b())) {
            desc.setText(response.b());
        } else {
            desc.setVisibility(View.GONE);
        }
        TextView title = layout.findViewById(R.id.adtitle);
        if (!TextUtils.isEmpty(response.a())) {
            title.setText(response.a());
        } else {
            title.setVisibility(View.GONE);
        }
        ImageView icon = layout.findViewById(com.ly.adpoymer.R.id.icon);
        if (!TextUtils.isEmpty(response.c())) {
            ImageLoader.getInstance().displayImage(response.c(), icon);
        } else {
            icon.setVisibility(View.GONE);
        }
        ImageView image = layout.findViewById(R.id.adimg);
        // The main image view is tagged with its URL so applyLoadedImage can find it with
        // findViewWithTag and size it.
        image.setTag(response.d());
        ImageLoader.getInstance().loadImage(response.d(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // An image failure stores the response and view with exposure off, so
                // reportBaiduExposure makes no SDK exposure call for it.
                recordBaiduState(response, feedView, false, ad, 0, "errortype:1", "sdkre:" + failReason.getType().name());
            }

            @Override
            public void onLoadingComplete(String imageUri, View image, Bitmap bitmap) {
                // A loaded image that could be placed counts as a show (type 1); otherwise
                // exposure stays on but the outcome is an errortype 1 failure.
                if (applyLoadedImage(imageUri, image, bitmap)) {
                    recordBaiduState(response, feedView, true, ad, 1);
                } else {
                    recordBaiduState(response, feedView, true, ad, 0, "errortype:1", "sdkre:0");
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        // A click anywhere on the feed view goes to the response, is reported, and tells the
        // listener the ad is closed.
        feedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                response.handleClick(view);
                AdvertTracker.reportClickEvent(activity, bookId, ad);
                if (listener != null)
                    listener.onAdClosed();
            }
        });
    }

    /**
     * Asks the TT feed SDK for up to three ads and renders the first by its image mode; an error
     * or empty result is recorded and calls retryLoad. Nothing is requested if the position id is
     * still empty after the fallback.
     */
    private void loadTtFeedAd(final AdvertData ad, final SimpleAdListener listener) {
        String posId = AdManager.getAdField(ad.getSdkId(), ad.getAdvId());
        if (posId.isEmpty()) {
            posId = activity.getString(R.string.ttsdk_chapter_end_id);
        }
        if (!TextUtils.isEmpty(posId)) {
            // The accepted image size keeps a 5:4 ratio: a 1080-pixel width asks for 1080 by 864.
            AdSlot adSlot = new AdSlot.Builder()
                    .setAdCount(3)
                    .setCodeId(posId)
                    .setImageAcceptedSize(imageWidth, (int) (imageWidth * 0.8f))
                    .build();
            // The TTAdNative client is created once per controller and reused by later loads.
            if (ttAdNative == null)
                ttAdNative = TTAdHelper.getAdManager().createAdNative(activity);

            AdvertTracker.reportLoadResult(ad, posId, "\u9ed8\u8ba4");
            ttAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int i, String s) {
                    WvLogger.e(TAG, "tt sdk ad error:" + i + ", " + s);
                    // Error code 20001 is stored as errortype 3 and every other code as errortype
                    // 1; both then retry.
                    if (20001 == i) {
                        recordError(ad, 0, "errortype:3", "sdkre:" + i);
                    } else {
                        recordError(ad, 0, "errortype:1", "sdkre:" + i);
                    }
                    AdvertTracker.logSdkResponse(bookId, ad.getSdkId(), 1, i + ", " + s);
                    retryLoad();
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> list) {
                    if (list != null && !list.isEmpty()) {
                        errorCount = 0;
                        TTFeedAd feedAd = list.get(0);
                        if (feedAd != null) {
                            // Large and small image modes share the single-image renderer; a mode
                            // other than these and group mode renders nothing and records nothing.
                            if (feedAd.getImageMode() == TTAdConstant.IMAGE_MODE_LARGE_IMG
                                    || feedAd.getImageMode() == TTAdConstant.IMAGE_MODE_SMALL_IMG) {
                                renderTtSingleImage(feedAd, ad, listener);
                            } else if (feedAd.getImageMode() == TTAdConstant.IMAGE_MODE_GROUP_IMG) { // 组图
                                renderTtGroupImages(feedAd, ad, listener);
                            }
                        } else {
                            // A null first item is recorded as a failure without a retry.
                            recordError(ad, 0, "errortype:1", "sdkre:0");
                        }
                    } else {
                        recordError(ad, 0, "errortype:2", "sdkre:0");
                        AdvertTracker.logSdkResponse(bookId, ad.getSdkId(), 2, "");
                        retryLoad();
                    }
                }
            });
        }
    }

    /**
     * Fills the feed layout with the ad's title, description, icon and first image, and records a
     * show once that image is placed. A missing image list, an invalid first image, a load failure
     * or an image that could not be placed each record errortype 1 without a retry.
     */
    private void renderTtSingleImage(final TTFeedAd feedAd, final AdvertData ad, final SimpleAdListener listener) {
        final ViewGroup adView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plaqueView.setLayoutParams(params);
        plaqueView.removeAllViews();
        plaqueView.addView(adView);
        plaqueView.postInvalidate();
        {
            TextView desc = (TextView) adView.findViewById(com.ly.adpoymer.R.id.desc);
            TextView title = (TextView) adView.findViewById(R.id.adtitle);
            desc.setText(feedAd.getDescription());
            title.setText(feedAd.getTitle());
            ImageView icon = (ImageView) adView.findViewById(com.ly.adpoymer.R.id.icon);
            if (feedAd.getIcon() != null && feedAd.getIcon().isValid()) {
                ImageLoader.getInstance().displayImage(feedAd.getIcon().getImageUrl(), icon);
            }
            ImageView image = (ImageView) adView.findViewById(R.id.adimg);
            if (feedAd.getImageList() != null && !feedAd.getImageList().isEmpty()) {
                TTImage ttImage = feedAd.getImageList().get(0);
                if (ttImage != null && ttImage.isValid()) {
                    image.setTag(ttImage.getImageUrl());
                    ImageLoader.getInstance().loadImage(ttImage.getImageUrl(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            AdvertTracker.logSdkResponse(ad.getAdvId(), ad.getSdkId(), 1, "\u65e0");
                            recordError(ad, 0, "errortype:1", "sdkre:0");
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View image, Bitmap bitmap) {
                            if (applyLoadedImage(imageUri, image, bitmap)) {
                                recordError(ad, 1);
                            } else {
                                AdvertTracker.logSdkResponse(ad.getAdvId(), ad.getSdkId(), 1, "\u65e0");
                                recordError(ad, 0, "errortype:1", "sdkre:0");
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                } else {
                    AdvertTracker.logSdkResponse(ad.getAdvId(), ad.getSdkId(), 2, "\u65e0");
                    recordError(ad, 0, "errortype:1", "sdkre:0");
                }
            } else {
                AdvertTracker.logSdkResponse(ad.getAdvId(), ad.getSdkId(), 2, "\u65e0");
                recordError(ad, 0, "errortype:1", "sdkre:0");
            }

            // The whole ad view is passed as the click view and the image as the creative view
            // when registering the ad with the SDK.
            List<View> clickViewList = new ArrayList<>();
            clickViewList.add(adView);
            List<View> creativeViewList = new ArrayList<>();
            creativeViewList.add(image);
            feedAd.registerViewForInteraction(adView, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                // Kept per listener and flipped on each creative click of a download ad, so the
                // toast alternates between its two texts, starting with the first.
                boolean downloadPaused = false;

                @Override
                public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                    // Each click is reported and the listener told the ad closed; for download ads
                    // AdManager.getSlot78Advert(false) is also called.
                    AdvertTracker.reportClickEvent(activity, bookId, ad);
                    if (listener != null)
                        listener.onAdClosed();
                    if (ttNativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        AdManager.getSlot78Advert(false);
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
                    AdvertTracker.reportClickEvent(activity, bookId, ad);
                    if (listener != null)
                        listener.onAdClosed();
                    if (ttNativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        if (!downloadPaused) {
                            ToastUtil.showToast("开始下载 ");
                        } else {
                            ToastUtil.showToast("已暂停下载 ");
                        }
                        AdManager.getSlot78Advert(false);
                        downloadPaused = !downloadPaused;
                    }
                }

                @Override
                public void onAdShow(TTNativeAd ttNativeAd) {
                    // Shows are logged here only when GlobalApp is in debug mode; exposure
                    // reporting itself goes through reportExposure.
                    if (GlobalApp.getInstance().isDebug()) {
                        AdvertTracker.logSdkResponse(bookId, ad.getSdkId(), 3, null);
                    }
                }
            });
            // Download ads get the activity and a download listener bound to this book id after
            // registration.
            if (feedAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                feedAd.setActivityForDownloadApp(activity);
                feedAd.setDownloadListener(TTAdHelper.createDownloadListener(bookId, activity));
            }
        }
    }

    /**
     * Shows up to maxImageCount images of a group-image ad in a row that takes the place of the
     * single image view, and records one outcome for the whole group through a LoadTracker.
     */
    private void renderTtGroupImages(final TTFeedAd feedAd, final AdvertData ad, final SimpleAdListener listener) {
        final ViewGroup adView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plaqueView.setLayoutParams(params);
        plaqueView.removeAllViews();
        plaqueView.addView(adView);
        plaqueView.postInvalidate();
        {
            TextView desc = (TextView) adView.findViewById(com.ly.adpoymer.R.id.desc);
            TextView title = (TextView) adView.findViewById(R.id.adtitle);
            desc.setText(feedAd.getDescription());
            title.setText(feedAd.getTitle());
            ImageView icon = (ImageView) adView.findViewById(com.ly.adpoymer.R.id.icon);
            if (feedAd.getIcon() != null && feedAd.getIcon().isValid()) {
                ImageLoader.getInstance().displayImage(feedAd.getIcon().getImageUrl(), icon);
            }
            ImageView image = (ImageView) adView.findViewById(R.id.adimg);
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The row takes the image view's layout params, so it fills the same place in the
            // layout once the image view is removed.
            linearLayout.setLayoutParams(image.getLayoutParams());
            adView.removeView(image);
            adView.addView(linearLayout);

            // Each image gets an equal share of the width less 60 pixels, which the 10-pixel left
            // and right margins use up: a 1080 width gives (1080 - 60) / 3 = 340, and three images
            // of 340 plus 20 of margin fill 1080. The field itself changes and keeps the reduced
            // width until showAd resets it.
            imageWidth = (imageWidth - 60) / maxImageCount;

            final LoadTracker tracker = new LoadTracker();
            // The limit is the image list size capped at maxImageCount: 5 images give 3, 2 images
            // give 2.
            tracker.setLimit(feedAd.getImageList().size() > maxImageCount ? maxImageCount : feedAd.getImageList().size());
            int i = 0;
            // n walks the whole list while i counts only valid images, so invalid entries are
            // skipped and at most maxImageCount views are added.
            for (int n = 0; n < feedAd.getImageList().size() && i < maxImageCount; n++) {
                TTImage ttImage = feedAd.getImageList().get(n);
                if (ttImage != null && ttImage.isValid()) {
                    ImageView iv = new ImageView(activity);
                    iv.setTag(ttImage.getImageUrl());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = 10;
                    lp.rightMargin = 10;
                    iv.setLayoutParams(lp);
                    linearLayout.addView(iv);
                    // displayImage draws each image straight into its own view, so
                    // applyLoadedImage is not used for group images.
                    ImageLoader.getInstance().displayImage(ttImage.getImageUrl(), iv, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Every image callback locks the shared tracker, so that only one of
                            // them can set finished and report. A failure is reported only after
                            // the result count reaches the tracker's limit.
                            synchronized (tracker) {
                                int ret = tracker.addResult(0);
                                // With limit 3, two failures bring the count to 1 then 2 and
                                // report nothing; a third reaches 3 and records the error, unless
                                // a success has already finished the tracker.
                                if (ret >= tracker.limit) {
                                    if (!tracker.isFinished()) {
                                        tracker.setFinished(true);
                                        recordError(ad, 0, "errortype:1", "sdkre:0");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            synchronized (tracker) {
                                // The first successful image records a show and finishes the
                                // tracker, so any later success or failure reports nothing.
                                tracker.addResult(1);
                                if (!tracker.isFinished()) {
                                    tracker.setFinished(true);
                                    recordError(ad, 1);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                    i++;
                }
            }
            // i starts at 0 and goes up once per valid image added. If it is still 0, no image
            // view was added, and the load is reported as an error here.
            if (i == 0) {
                recordError(ad, 0, "errortype:1", "sdkre:0");
            }

            List<View> clickViewList = new ArrayList<>();
            clickViewList.add(adView);
            List<View> creativeViewList = new ArrayList<>();
            // The image row, not a single image, is the creative view here.
            creativeViewList.add(linearLayout);
            feedAd.registerViewForInteraction(adView, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                // Unlike the single-image listener, a creative click on a download ad shows no
                // toast here.
                @Override
                public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                    AdvertTracker.reportClickEvent(activity, bookId, ad);
                    if (listener != null)
                        listener.onAdClosed();
                    if (ttNativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        AdManager.getSlot78Advert(false);
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
                    AdvertTracker.reportClickEvent(activity, bookId, ad);
                    if (listener != null)
                        listener.onAdClosed();
                    if (ttNativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        AdManager.getSlot78Advert(false);
                    }
                }

                @Override
                public void onAdShow(TTNativeAd ttNativeAd) {
                    if (GlobalApp.getInstance().isDebug()) {
                        AdvertTracker.logSdkResponse(bookId, ad.getSdkId(), 3, null);
                    }
                }
            });
            if (feedAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                feedAd.setActivityForDownloadApp(activity);
                feedAd.setDownloadListener(TTAdHelper.createDownloadListener(bookId, activity));
            }
        }
    }

    /**
     * Draws an ad from its own AdvertData fields with no SDK request. Type 1 shows a title,
     * description and icon; any other type hides the title area and shows only the image.
     */
    private void renderLocalAd(final AdvertData ad, final SimpleAdListener listener) {
        final RelativeLayout feedView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plaqueView.setLayoutParams(params);
        plaqueView.removeAllViews();
        plaqueView.addView(feedView, params);
        plaqueView.postInvalidate();
        // A local ad also ends any SDK retry streak.
        errorCount = 0;
        if (ad.getAdType() == 1) {
            TextView title = feedView.findViewById(R.id.adtitle);
            title.setText(ad.getAdName());
            if (NightModeOverlay.isNightMode()) {
                // Night mode changes only the title colour.
                title.setTextColor(activity.getResources().getColor(R.color.gray_888888));
            }
            TextView desc = feedView.findViewById(com.ly.adpoymer.R.id.desc);
            desc.setText(ad.getAdText());
            ImageView iv = feedView.findViewById(com.ly.adpoymer.R.id.icon);
            ImageLoader.getInstance().displayImage(ad.getIconUrl(), iv, GlobalApp.getInstance().getDefaultOptions(), null);
        } else {
            View layout = feedView.findViewById(R.id.adv_title_layout);
            layout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(ad.getImageUrl())) {
            // GIFs use the GifView. A cached file is shown and reported at once; otherwise the
            // download callback draws it only if the URL still matches, this feedView is still in
            // the slot and the tagged view is still inside this feedView.
            if (FileUtils.isGifFile(ad.getImageUrl())) {
                feedView.findViewById(R.id.adimg).setVisibility(View.GONE);
                GifView gifView = (GifView) feedView.findViewById(R.id.ad_gif_img);
                gifView.setVisibility(View.VISIBLE);
                if (FileUtils.isCached(ad.getImageUrl())) {
                    gifView.setMovie(FileUtils.buildCachePath(ad.getImageUrl()));
                    reportDisplayResult(bookId, ad, 1);
                } else {
                    gifView.setTag(ad.getImageUrl());
                    AdManager.queueAdDownload(ad.getImageUrl(), new AdManager.DownloadCallback() {
                        @Override
                        public void onDownloadComplete(String url, boolean success) {
                            if (ad.getImageUrl().equals(url)) {
                                View view = feedView.getParent() == plaqueView ? feedView.findViewWithTag(url) : null;
                                if (view != null) {
                                    if (view instanceof GifView) {
                                        if (success) {
                                            plaqueLayout.setVisibility(View.VISIBLE);
                                            GifView gifView = (GifView) view;
                                            gifView.setMovie(FileUtils.buildCachePath(ad.getImageUrl()));
                                            reportDisplayResult(bookId, ad, 1);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                feedView.findViewById(R.id.ad_gif_img).setVisibility(View.GONE);
                // Static images use the plain image view, tagged with the URL for the lookup in
                // the load callback.
                ImageView image = feedView.findViewById(R.id.adimg);
                image.setVisibility(View.VISIBLE);
                image.setTag(ad.getImageUrl());
                ImageLoader.getInstance().loadImage(ad.getImageUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // A failed load is reported with display status 0.
                        reportDisplayResult(bookId, ad, 0);
                    }

                    @Override
                    public void onLoadingComplete(String url, View image, Bitmap bitmap) {
                        // The placement repeats applyLoadedImage's steps; the display is reported
                        // after any completed load.
                        if (activity != null && !activity.isFinishing() && plaqueLayout != null && !TextUtils.isEmpty(url)
                                && bitmap != null && !bitmap.isRecycled()) {
                            View view = plaqueLayout.findViewWithTag(url);
                            if (view != null) {
                                if (view instanceof ImageView) {
                                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                                    lp.width = imageWidth;
                                    lp.height = (int) (imageWidth * 1.0f / bitmap.getWidth() * bitmap.getHeight());
                                    view.setLayoutParams(lp);
                                    ((ImageView) view).setImageBitmap(bitmap);
                                }
                            }
                        }
                        reportDisplayResult(bookId, ad, 1);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        }

        // The click listener is set on the whole slot view rather than on the feed view.
        plaqueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quote URL ending in "&md=" is replaced by the signed URL from AdRequestSigner
                // before the click is handled.
                if (ad != null && !TextUtils.isEmpty(ad.getQuoteUrl()) && ad.getQuoteUrl().endsWith("&md=")) {
                    ad.setQuoteUrl(AdRequestSigner.buildSignedUrl(activity, ad.getQuoteUrl()));
                }
                AdClickHandler.handleAdExposure(activity, ad, null);
                if (listener != null)
                    listener.onAdClosed();
            }
        });
        // The close button is wired by BannerAdManager with the same listener and book id.
        BannerAdManager.getInstance().showCloseButton(listener, closeView, bookId);
    }

    /**
     * Starting from 0, failures fetch with errorCount at 0, 1 and 2, leaving it at 3; the fourth
     * failure in a row only resets it to 0 and fetches nothing. Each fetch sets
     * AdManager.slot78FirstLoad and asks AdManager.fetchAdvert for adId again.
     */
    private void retryLoad() {
        if (errorCount > 2) {
            errorCount = 0;
        } else {
            AdManager.slot78FirstLoad = true;
            AdManager.fetchAdvert(bookId, adId, null, 1);
            errorCount++;
        }
    }

    /**
     * Destroys any express ad view, drops the references, empties and hides the slot and releases
     * the BaiduNative instance; the activity is kept, so showAd still works afterwards.
     */
    public void releaseAds() {
        if (expressAdView != null) {
            expressAdView.destroy();
            expressAdView = null;
        }
        if (expressAd != null) {
            expressAd = null;
        }
        if (plaqueView != null) {
            plaqueView.removeAllViews();
        }
        if (plaqueLayout != null) {
            plaqueLayout.setVisibility(View.GONE);
        }
        if (baiduNative != null) {
            baiduNative.a();
            baiduNative = null;
        }
    }

    /**
     * Empties and hides the slot and drops the activity; afterwards showAd returns at its first
     * check, applyLoadedImage returns false and reportExposure does nothing.
     */
    public void detach() {
        if (plaqueView != null) {
            plaqueView.removeAllViews();
        }
        if (plaqueLayout != null) {
            plaqueLayout.setVisibility(View.GONE);
        }
        activity = null;
    }

    /**
     * Stores a Baidu outcome, with the response and its view when there is one, then tries to
     * report it; a null ad stores nothing. The ext strings become extra JSON built with the ad's
     * id.
     */
    private void recordBaiduState(final NativeResponse nativeResponse, final RelativeLayout layout, final boolean exposure,
                                  final AdvertData ad, int type, String... ext) {
        if (ad != null) {
            reportParams = AdvertTracker.buildExtJson(ad.getAdId(), ext);
            baiduResponse = nativeResponse;
            needsExposure = exposure;
            reportType = type;
            baiduAdView = layout;
            currentAd = ad;
            reportExposure();
        }
    }

    /**
     * Stores an outcome from any loader and tries to report it; unlike recordBaiduState it leaves
     * baiduResponse, baiduAdView and needsExposure as they were.
     */
    private void recordError(final AdvertData ad, int type, String... ext) {
        if (ad != null) {
            reportParams = AdvertTracker.buildExtJson(ad.getAdId(), ext);
            currentAd = ad;
            reportType = type;
            reportExposure();
        }
    }

    /**
     * In a ReadActivity the result is handed to setZtAd; elsewhere status 1 is reported as a show
     * and any other status as a failure.
     */
    private void reportDisplayResult(String bookId, AdvertData ad, int displayStatus) {
        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setZtAd(bookId, ad, displayStatus);
        } else if (1 == displayStatus) {
            AdvertTracker.reportShow(activity, bookId, ad);
        } else {
            AdvertTracker.reportFail(bookId, ad);
        }
    }

    /**
     * Puts a loaded bitmap into the ImageView in the slot tagged with url, scaled to imageWidth
     * with the bitmap's aspect ratio: a 600 by 300 bitmap at width 1080 gets height 1080 / 600 ×
     * 300 = 540. Returns false when the activity is gone, the URL is empty, the bitmap is missing
     * or recycled, or no ImageView carries that tag.
     */
    public boolean applyLoadedImage(String url, View image, Bitmap bitmap) {
        if (activity == null || activity.isFinishing() || plaqueLayout == null || TextUtils.isEmpty(url)
                || bitmap == null || bitmap.isRecycled())
            return false;
        View view = plaqueLayout.findViewWithTag(url);
        if (view != null) {
            if (view instanceof ImageView) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = imageWidth;
                lp.height = (int) (imageWidth * 1.0f / bitmap.getWidth() * bitmap.getHeight());
                view.setLayoutParams(lp);
                ((ImageView) view).setImageBitmap(bitmap);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the stored outcome only when the activity is a ReadActivity whose chapter-end ad is
     * visible and an ad is stored. The fields stay set after sending, so a later call reports the
     * same outcome again. Only type-4 ads with a TT_SDK or BAI_DU id prefix are sent.
     */
    public void reportExposure() {
        if (activity instanceof ReadActivity) {
            if (((ReadActivity) activity).isChapterEndAdVisible() && currentAd != null) {
                if (currentAd.getAdType() == 4) {
                    if (currentAd.getSdkId().startsWith("TT_SDK")) {
                        reportTtExposure();
                    } else if (currentAd.getSdkId().startsWith("BAI_DU")) {
                        reportBaiduExposure();
                    }
                }
            }
        }
    }

    /**
     * A stored show (reportType 1) goes to reportShow; any other outcome is sent as a tracking
     * event with reportParams.
     */
    private void reportTtExposure() {
        WvLogger.i3(TAG, "上报章末尾头条广告曝光信息");
        if (1 == reportType) {
            AdvertTracker.reportShow(activity, currentAd.getAdvId(), currentAd);
        } else {
            AdvertTracker.logTrackEvent(currentAd, reportParams);
        }
    }

    /**
     * Sends the same show-or-event report as the TT path. Before it, when exposure was requested
     * and both the response and its view are stored, the stored view is passed to the response's
     * a() call.
     */
    private void reportBaiduExposure() {
        WvLogger.i3(TAG, "上报章末尾百度广告曝光信息");
        if (needsExposure) {
            if (baiduResponse != null && baiduAdView != null) {
                WvLogger.i3(TAG, "上报章末尾百度广告曝光信息到头条");
                baiduResponse.a(baiduAdView);
            }
            if (GlobalApp.getInstance().isDebug()) {
                AdvertTracker.logSdkResponse(currentAd.getAdvId(), currentAd.getSdkId(), 3, null);
            }
        }
        if (1 == reportType) {
            AdvertTracker.reportShow(activity, currentAd.getAdvId(), currentAd);
        } else {
            AdvertTracker.logTrackEvent(currentAd, reportParams);
        }
    }


    /**
     * Counts image results for one group ad so its callbacks can agree on a single outcome; the
     * callers lock the instance around each use.
     */
    private class LoadTracker {
        int count = 0;
        /**
         * Starts at maxImageCount and is set by setLimit before any image is requested.
         */
        int limit = maxImageCount;

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        boolean finished = false;

        Map<Integer, Integer> results = new HashMap<>();

        /**
         * Stores a result only while count is under limit and returns the count, so with limit 3
         * successive calls return 1, 2, 3, 3.
         */
        public int addResult(int n) {
            if (count < limit) {
                results.put(count, n);
                count++;
            }
            return count;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public boolean isFull() {
            return count >= limit;
        }
    }
}
