/*
 * Shows one full-screen opening ad inside a host view, either from one of several ad SDKs or as a
 * plain image or GIF, as chosen by the fields of an AdvertData. showAd checks its inputs, fixes
 * the display length in seconds, releases the previous SDK objects, dispatches on ad type and SDK
 * id prefix, then reports the show time to the listener. Each path makes the plaque layout
 * visible, reports load, show, failure and click results through AdvertTracker, and adds a
 * countdown skip overlay through showSkipButton once the ad is up. Skips and SDK dismissals reach
 * the host through AdEventListener.onAdClosed, and destroy cancels the timer and drops the
 * activity and listener.
 */
package com.ixneren.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.sign.AdRequestSigner;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiCallback;
import com.ixneren.ads.ttapi.TTApiClient;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.ads.view.GifView;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.ly.adpoymer.interfaces.SpreadListener;
import com.ly.adpoymer.manager.SpreadManager;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

/**
 * Holds one ad at a time: the SDK objects, skip timer, skip overlay and show length are fields
 * shared by every display path, so a new showAd call replaces the state of the last one.
 */
public class AdDisplayController {

    private static final String TAG = AdDisplayController.class.getSimpleName();

    /**
     * Callbacks to the host screen: onAdClosed is raised by a skip click and by SDK dismiss, skip,
     * time-over and some failure events, and onShowTimeReady receives the display length in
     * seconds.
     */
    public interface AdEventListener {
        void onAdClosed();
        void onShowTimeReady(long showTime);
    }

    /**
     * Set to null by destroy, which is why the SDK callbacks check it before reporting clicks or
     * closing.
     */
    private Activity activity;
    private AdEventListener eventListener;

    /**
     * Outer container whose visibility is switched on when an ad is shown; plaqueView sits inside
     * it and receives the ad views.
     */
    private RelativeLayout plaqueLayout;

    /**
     * Kept only so releaseAds can drop the reference; no other method calls into it.
     */
    private SplashAD splashAd;

    /**
     * Kept so releaseAds can call destroy on it before the next ad or on teardown.
     */
    private SplashAd baiduAd;

    /**
     * At most one countdown runs: showSkipButton cancels the previous timer before starting a new
     * one.
     */
    private SkipCountDownTimer skipTimer;

    /**
     * Last skip overlay added, remembered so the next showSkipButton call can detach it and leave
     * only one overlay on screen.
     */
    private View skipView;

    /**
     * Display length in seconds; every use multiplies it by 1000 to get milliseconds for the
     * timers and the SDK timeout.
     */
    private long showSeconds;

    private RelativeLayout plaqueView;

    /**
     * Placement id used for click reports and SDK logs; if empty, showAd fills it from the first
     * ad's advId and keeps that value for later calls.
     */
    private String positionId;

    /**
     * Looks up both ad containers in the given view, so that view must contain adv_plaque_layout
     * and adv_plaque_view; the inner view is then stretched to full height before any ad is added.
     */
    public AdDisplayController(Activity activity, AdEventListener eventListener, View view, String positionId) {
        this.activity = activity;
        this.eventListener = eventListener;

        this.positionId = positionId;

        plaqueLayout = (RelativeLayout) view.findViewById(R.id.adv_plaque_layout);
        plaqueView = (RelativeLayout) view.findViewById(R.id.adv_plaque_view);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) plaqueView.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        plaqueView.requestLayout();
    }

    /**
     * Entry point for one ad; it returns silently when the data is missing or not visible, when
     * the views were not found, or when the activity is gone or finishing.
     */
    public void showAd(final AdvertData data) {
        if (data == null) return;
        if (!data.isVisiable()) return;
        if (activity == null || plaqueLayout == null || plaqueView == null) return;
        if (activity.isFinishing()) return;
        if(TextUtils.isEmpty(positionId)){
            positionId = data.getAdvId();
        }
        // A non-positive show time falls back to five seconds, so getShowTime of 0 gives 5, and 3
        // stays 3.
        showSeconds = data.getShowTime() <= 0 ? 5 : data.getShowTime();
        // Release runs before the new request so a SplashAd from an earlier call is destroyed
        // rather than left attached.
        releaseAds();
        // Type 4 means an SDK ad picked by the prefix of the SDK id; an id that matches no prefix
        // shows nothing. Every other type is treated as an image ad.
        if (data.getAdType() == 4) {
            if ("GDT".equals(data.getSdkId()) || data.getSdkId().startsWith("GDT_SDK")) {
                showGdtSplash(data);
            } else if (data.getSdkId().startsWith("TT_API")) {
                showTtApiAd(data);
            } else if (data.getSdkId().startsWith("TT_SDK")) {
                showTtSplash(data);
            } else if (data.getSdkId().startsWith("BAI_DU")) {
                showBaiduSpread(data);
            } else if (data.getSdkId().startsWith("LY_SDK")) {
                showLySpread(data);
            }
        } else {
            showImageAd(data);
        }
        // Fires right after dispatch, before any SDK has answered; the TT_API path raises it a
        // second time when its result arrives.
        if (this.eventListener != null) {
            this.eventListener.onShowTimeReady(showSeconds);
        }
    }


    /**
     * Placement id comes from AdManager, with the lysdk_spread_id string as the fallback when that
     * lookup returns empty. The SpreadManager request renders into plaqueView.
     */
    private void showLySpread(final AdvertData data) {
        String apsId = AdManager.getAdField(data.getSdkId(),data.getAdvId());
        if(apsId.isEmpty()){
            apsId = activity.getString(R.string.lysdk_spread_id);
        }
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        plaqueLayout.setLayoutParams(params);
        // Passes the fixed label "默认" where the GDT and TT_API paths pass an app key.
        AdvertTracker.reportLoadResult(data, apsId, "默认");
        SpreadManager.getInstance(activity).request(activity, apsId, plaqueView, new SpreadListener() {
            @Override
            public void onAdReceived(String s) {
            }

            @Override
            public void onAdClose(String s) {
                if (AdDisplayController.this.eventListener != null) {
                    AdDisplayController.this.eventListener.onAdClosed();
                }
            }

            @Override
            public void onAdClick() {
                if (AdDisplayController.this.activity == null || AdDisplayController.this.activity.isFinishing()) {
                    return;
                }
                AdvertTracker.reportClickEvent(activity, positionId, data);
            }

            @Override
            public void onAdDisplay(String s) {
                // The skip overlay is added only once the SDK reports display, and it goes on
                // plaqueView in this path.
                showSkipButton(showSeconds * 1000, plaqueView);
                reportResult(data, 1);
                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(data.getAdvId(), data.getSdkId(), 3, null);
                }
            }

            @Override
            public void onAdFailed(String s) {
                // A failure is reported as errortype:1 with the SDK message; the host is then told
                // the ad closed so it can move on, unless the activity is already gone.
                reportResult(data, 0, "errortype:1", "sdkre:" + s);
                AdvertTracker.logSdkResponse(data.getAdvId(), data.getSdkId(), 1, "");
                if (AdDisplayController.this.activity == null || AdDisplayController.this.activity.isFinishing()) {
                    return;
                }
                if (AdDisplayController.this.eventListener != null) {
                    AdDisplayController.this.eventListener.onAdClosed();
                }
            }
        });
    }

    /**
     * Same id fallback pattern, using baidu_spread_id; the SplashAd is only constructed at the
     * end, with no separate load call, and renders into plaqueLayout rather than plaqueView.
     */
    private void showBaiduSpread(final AdvertData data) {
        String apsId = AdManager.getAdField(data.getSdkId(),data.getAdvId());
        if(apsId.isEmpty()){
            apsId = activity.getString(R.string.baidu_spread_id);
        }
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        plaqueLayout.setLayoutParams(params);
        AdvertTracker.reportLoadResult(data, apsId, "默认");
        SplashAdListener spreadListener = new SplashAdListener() {
            @Override
            public void onAdPresent() {
                reportResult(data, 1);
                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(data.getAdvId(), data.getSdkId(), 3, null);
                }
                // Overlay goes on plaqueLayout here, because that is the container handed to the
                // SDK.
                showSkipButton(showSeconds * 1000, plaqueLayout);
            }

            @Override
            public void onAdDismissed() {
                if (AdDisplayController.this.eventListener != null) {
                    AdDisplayController.this.eventListener.onAdClosed();
                }
            }

            @Override
            public void onAdFailed(String msg) {
                reportResult(data, 0, "errortype:1", "sdkre:" + msg);
                AdvertTracker.logSdkResponse(data.getAdvId(), data.getSdkId(), 1, "");

                if (AdDisplayController.this.activity == null || AdDisplayController.this.activity.isFinishing()) {
                    return;
                }

                if (AdDisplayController.this.eventListener != null) {
                    AdDisplayController.this.eventListener.onAdClosed();
                }
            }

            @Override
            public void onAdClick() {
                if (AdDisplayController.this.activity == null || AdDisplayController.this.activity.isFinishing()) {
                    return;
                }
                AdvertTracker.reportClickEvent(activity, positionId, data);
            }
        };

        // Stored so releaseAds can destroy it on the next showAd or on destroy.
        baiduAd = new SplashAd(activity, plaqueLayout, spreadListener, apsId, true);
    }

    /**
     * Requests one TTSplashAd sized to the full screen width and five sixths of its height, for
     * example 1080 by 1920 gives 1080 by 1600. The last argument is the load timeout in
     * milliseconds: the cast applies to showSeconds before the multiply, so 5 seconds gives 5000.
     */
    private void showTtSplash(final AdvertData data) {
        String apsId = AdManager.getAdField(data.getSdkId(),data.getAdvId());
        if(apsId.isEmpty()){
            apsId = activity.getString(R.string.ttsdk_spread_id);
        }
        if (!TextUtils.isEmpty(apsId)) {
            TTAdNative adNative = TTAdHelper.getAdManager().createAdNative(activity);
            Pair<Integer, Integer> dims = DeviceUtils.getScreenSize();
            int width = dims.first;
            int height = dims.second * 5 / 6;
            AdSlot adSlot = new AdSlot.Builder().setAdCount(1).setCodeId(apsId).setImageAcceptedSize(width, height).build();
            AdvertTracker.reportLoadResult(data, apsId, "默认");
            adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                @Override
                public void onError(int i, String s) {
                    // On error the layout is hidden; code 20001 is classed as errortype:3 and any
                    // other code as errortype:1.
                    plaqueLayout.setVisibility(View.GONE);
                    if (20001 == i) {
                        reportResult(data, 0, "errortype:3", "sdkre:" + i);
                    } else {
                        reportResult(data, 0, "errortype:1", "sdkre:" + i);
                    }
                    AdvertTracker.logSdkResponse(positionId, data.getSdkId(), 1, i + ", " + s);
                }

                @Override
                public void onTimeout() {
                    //doNothing
                }

                @Override
                public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                    // A null ad with no error is reported separately as errortype:2.
                    if (ttSplashAd == null) {
                        reportResult(data, 0, "errortype:2", "sdkre:0");
                        AdvertTracker.logSdkResponse(positionId, data.getSdkId(), 2, "");
                    } else {
                        View view = ttSplashAd.getSplashView();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // Clears plaqueView first so the new splash view is its only child.
                        plaqueView.removeAllViews();
                        plaqueView.addView(view, params);
                        plaqueView.setVisibility(View.VISIBLE);
                        plaqueLayout.setVisibility(View.VISIBLE);

                        ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int i) {
                                AdvertTracker.reportClickEvent(activity, positionId, data);
                            }

                            @Override
                            public void onAdShow(View view, int i) {
                                reportResult(data, 1);
                                showSkipButton(showSeconds * 1000, plaqueLayout);
                            }

                            @Override
                            public void onAdSkip() {
                                if (AdDisplayController.this.eventListener != null) {
                                    AdDisplayController.this.eventListener.onAdClosed();
                                }
                            }

                            @Override
                            public void onAdTimeOver() {
                                if (AdDisplayController.this.eventListener != null) {
                                    AdDisplayController.this.eventListener.onAdClosed();
                                }
                            }
                        });
                        ttSplashAd.setNotAllowSdkCountdown();
                    }
                }
            }, (int) showSeconds * 1000);
        }
    }

    /**
     * Both the app key and the placement id come from AdManager, each falling back to its own
     * string resource when empty. Constructing SplashAD with plaqueView is the only call made;
     * this path adds no skip overlay of its own.
     */
    private void showGdtSplash(final AdvertData data) {
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        plaqueLayout.setLayoutParams(params);

        String appId = AdManager.getAdAppKey(data.getSdkId());
        String apsId = AdManager.getAdField(data.getSdkId(),data.getAdvId());

        if(appId.isEmpty()){
            appId = activity.getString(R.string.gdt_app_id);
        }

        if(apsId.isEmpty()){
            apsId = activity.getString(R.string.gdt_spread_id);
        }

        AdvertTracker.reportLoadResult(data, apsId, appId);

        splashAd = new SplashAD(activity, plaqueView, appId, apsId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                WvLogger.e(TAG, "GDTUtils initSpread onADDismissed ");
                if (AdDisplayController.this.activity == null || AdDisplayController.this.activity.isFinishing()) {
                    return;
                }

                if (AdDisplayController.this.eventListener != null) {
                    AdDisplayController.this.eventListener.onAdClosed();
                }
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onNoAD(AdError error) {
                if (error != null) {
                    // Error code 5004 is classed as errortype:3 and any other code as errortype:1.
                    // The log entry here uses result type 2, where the other SDK error paths use
                    // 1.
                    if (5004 == error.getErrorCode()) {
                        reportResult(data, 0, "errortype:3", "sdkre:" + error.getErrorCode());
                    } else {
                        reportResult(data, 0, "errortype:1", "sdkre:" + error.getErrorCode());
                    }
                    WvLogger.e(TAG, String.format("showGDT, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
                    AdvertTracker.logSdkResponse(positionId, data.getSdkId(), 2, error.getErrorCode() + ", " + error.getErrorMsg());

                } else {
                    // A null error is still reported as a failure, with sdkre:0.
                    reportResult(data, 0, "errortype:1", "sdkre:0");
                }
            }

            @Override
            public void onADPresent() {
                WvLogger.i(TAG, "GDTUtils initSpread onADPresent ");
                if (AdDisplayController.this.activity == null || AdDisplayController.this.activity.isFinishing()) {
                    return;
                }
                // Counts the show only while the activity is alive; the debug response log is
                // written separately on exposure.
                reportResult(data, 1);
            }

            @Override
            public void onADClicked() {
                if (AdDisplayController.this.activity == null || AdDisplayController.this.activity.isFinishing()) {
                    return;
                }

                AdvertTracker.reportClickEvent(activity, positionId, data);
            }

            @Override
            public void onADTick(long l) {

            }

            @Override
            public void onADExposure() {
                WvLogger.d(TAG, "onADExposure");
                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(data.getAdvId(), data.getSdkId(), 3, null);
                }
            }
        });
    }

    /**
     * Builds a local image ad inside plaqueView; nothing happens when the image URL is empty. A
     * GIF is shown straight away from the file cache or after a queued download, and any other
     * image is handed to ImageLoader and shown at once.
     */
    private void showImageAd(final AdvertData data) {
        if (!TextUtils.isEmpty(data.getImageUrl())) {
            View adView;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            plaqueView.setLayoutParams(params);
            plaqueView.removeAllViews();

            if (FileUtils.isGifFile(data.getImageUrl())) {
                GifView gifView = new GifView(activity);
                adView = gifView;
                gifView.setLayoutParams(params);
                plaqueView.addView(adView);

                if (FileUtils.isCached(data.getImageUrl())) {
                    plaqueLayout.setVisibility(View.VISIBLE);
                    gifView.setMovie(FileUtils.buildCachePath(data.getImageUrl()));
                    showSkipButton(showSeconds * 1000, plaqueView);
                    AdvertTracker.reportShow(activity, positionId, data);
                } else {
                    // The URL is stored as the view tag so the download callback can find this
                    // exact view. If a later ad replaced plaqueView's children with a different
                    // URL, findViewWithTag returns null and the late download is ignored.
                    gifView.setTag(data.getImageUrl());
                    AdManager.queueAdDownload(data.getImageUrl(), new AdManager.DownloadCallback() {
                        @Override
                        public void onDownloadComplete(String url, boolean isSuccess) {
                            if (data.getImageUrl().equals(url)) {
                                // 确保是当前广告位拉取的图片
                                View taggedView = plaqueView.findViewWithTag(data.getImageUrl());
                                if (taggedView != null && taggedView instanceof GifView) {
                                    // A failed download leaves the layout hidden, adds no skip
                                    // overlay and reports no show.
                                    if (isSuccess) {
                                        plaqueLayout.setVisibility(View.VISIBLE);
                                        ((GifView) taggedView).setMovie(FileUtils.buildCachePath(data.getImageUrl()));
                                        showSkipButton(showSeconds * 1000, plaqueView);
                                        AdvertTracker.reportShow(activity, positionId, data);
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                plaqueLayout.setVisibility(View.VISIBLE);
                ImageView imageView = new ImageView(activity);
                adView = imageView;
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(params);
                ImageLoader.getInstance().displayImage(data.getImageUrl(), imageView);
                plaqueView.addView(adView);
                showSkipButton(showSeconds * 1000, plaqueView);
                plaqueView.invalidate();

                // For GG-1 whose quote URL parses as a book detail link, the show is logged
                // against the parsed book id through LogService instead of AdvertTracker.
                // isBookDetailUrl is called twice with the same input.
                if (data.getAdvId().equals("GG-1") && !TextUtils.isEmpty(UrlManager.isBookDetailUrl(data.getQuoteUrl()))) {
                    String book_id = UrlManager.isBookDetailUrl(data.getQuoteUrl());
                    LogService.getInstance().logWithDid(book_id, "2042", "2-1");
                } else {
                    AdvertTracker.reportShow(activity, positionId, data);
                }

            }

            // A quote URL ending in "&md=" is replaced in the data with a signed one before the
            // click listener captures the data, so the click uses the signed URL.
            if (!TextUtils.isEmpty(data.getQuoteUrl()) && data.getQuoteUrl().endsWith("&md=")) {
                data.setQuoteUrl(AdRequestSigner.buildSignedUrl(activity,data.getQuoteUrl()));
            }
            // Both branches assign adView, so the click listener is always attached to the view
            // that was added.
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdClickHandler.handleAdExposure(activity, data, null);
                }
            });
        }
    }

    /**
     * Loads the ad through TTApiClient rather than an SDK view and draws its image itself.
     * Impression URLs are reported as soon as the ad arrives, while the show result is reported
     * only when the image finishes loading.
     */
    private void showTtApiAd(final AdvertData data) {
        String appId = AdManager.getAdAppKey(data.getSdkId());
        String apsId = AdManager.getAdField(data.getSdkId(),data.getAdvId());

        if(appId.isEmpty()){
            appId = activity.getString(R.string.tt_app_id);
        }

        if(apsId.isEmpty()){
            apsId = activity.getString(R.string.tt_spread_id);
        }

        if (!TextUtils.isEmpty(apsId)) {
            AdvertTracker.reportLoadResult(data, apsId, appId);
            TTApiClient.loadSpread(apsId, appId, new TtApiCallback() {
                @Override
                public void onResult(final TtApiAd ad, final int code) {
                    if (AdDisplayController.this.activity == null || AdDisplayController.this.activity.isFinishing()) {
                        return;
                    }
                    if (ad != null) {
                        if (AdDisplayController.this.eventListener != null) {
                            // Second onShowTimeReady call, now that an ad has actually arrived.
                            AdDisplayController.this.eventListener.onShowTimeReady(showSeconds);
                        }

                        TTApiClient.reportUrls(ad.getShowUrls());


                        if (GlobalApp.getInstance().isDebug()) {
                            AdvertTracker.logSdkResponse(data.getAdvId(), data.getSdkId(), 3, null);
                        }
                        // show ad
                        plaqueLayout.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        plaqueView.setLayoutParams(params);
                        ImageView imageView = new ImageView(activity);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setLayoutParams(params);
                        ImageLoader.getInstance().displayImage(ad.getImageUrl(), imageView, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // doNothing
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // The failure is classed by the API result code, not by
                                // failReason: 20001 gives errortype:3, anything else errortype:1.
                                if (20001 == code) {
                                    reportResult(data, 0, "errortype:3", "sdkre:" + code);
                                } else {
                                    reportResult(data, 0, "errortype:1", "sdkre:" + code);
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                reportResult(data, 1);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                // doNothing
                            }
                        });
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click report uses the ad's advId here, where the other paths
                                // use positionId.
                                AdvertTracker.reportClickEvent(activity, data.getAdvId(), data);
                                TTApiClient.handleAdClick(activity, ad);
                            }
                        });
                        plaqueView.removeAllViews();
                        plaqueView.addView(imageView);
                        showSkipButton(showSeconds * 1000, plaqueView);
                        plaqueView.invalidate();
                    } else {
                        if (20001 == code) {
                            reportResult(data, 0, "errortype:3", "sdkre:" + code);
                        } else {
                            reportResult(data, 0, "errortype:1", "sdkre:" + code);
                        }
                        // Failure logs use the fixed SDK name "TT_API" rather than the data's SDK
                        // id.
                        AdvertTracker.logSdkResponse(positionId, "TT_API", 1, code + "");
                    }
                }
            });
        }
    }

    /**
     * Rewrites the skip label on every tick with whole seconds rounded down, so 4999 ms left reads
     * "4s 跳过". Reaching zero closes nothing; closing is left to the skip click or the SDK.
     */
    class SkipCountDownTimer extends CountDownTimer {
        private TextView timerText;

        public SkipCountDownTimer(TextView timerText, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.timerText = timerText;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            timerText.setText(millisUntilFinished / 1000 + "s 跳过");
        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Adds a skip overlay with a countdown to the given container. It is inflated without a
     * parent, so its layout parameters are set here, and the cast requires txt_time_down's own
     * parameters to be LinearLayout ones. Screens narrower than 900 px get margins of 72 top and
     * 24 right, and wider ones get 120 and 40.
     */
    private void showSkipButton(long progress, RelativeLayout container) {
        View view = LayoutInflater.from(GlobalApp.getInstance()).inflate(R.layout.spread_jump_view, null);
        TextView text = (TextView) view.findViewById(R.id.txt_time_down);
        view.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(containerParams);
        LinearLayout.LayoutParams textParmas = (LinearLayout.LayoutParams) text.getLayoutParams();
        if (textParmas == null) {
            textParmas = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        textParmas.gravity = Gravity.RIGHT;
        if (GlobalApp.getInstance().getScreenWidth() < 900) {
            textParmas.setMargins(0, 72, 24, 0);
        } else {
            textParmas.setMargins(0, 120, 40, 0);
        }
        text.setLayoutParams(textParmas);
        // Cancels any earlier countdown so two timers never write to labels at once.
        if (skipTimer != null) {
            skipTimer.cancel();
        }
        skipTimer = new SkipCountDownTimer(text, progress, 1000);
        skipTimer.start();

        // Skipping stops the countdown and clears the field before telling the host the ad closed.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipTimer != null) {
                    skipTimer.cancel();
                    skipTimer = null;
                }
                if (eventListener != null) {
                    eventListener.onAdClosed();
                }
            }
        });
        // Detaches the previous overlay from whichever container it was added to, because the SDK
        // paths use plaqueView or plaqueLayout.
        if (skipView != null && skipView.getParent() instanceof ViewGroup) {
            ((ViewGroup) skipView.getParent()).removeView(skipView);
        }
        skipView = view;
        container.addView(view);
        container.invalidate();
    }

    /**
     * Called before every new ad and from destroy. Only the SplashAd has a destroy call; the
     * SplashAD reference is simply dropped.
     */
    private void releaseAds() {
        if (splashAd != null) {
            splashAd = null;
        }
        if (baiduAd != null) {
            baiduAd.destroy();
            baiduAd = null;
        }
    }

    /**
     * Cancels the countdown, releases SDK objects and drops the activity and listener; showAd
     * returns early once the activity is null.
     */
    public void destroy() {
        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
        releaseAds();
        activity = null;
        eventListener = null;
    }

    /**
     * A resultType of 1 records a show against the data's advId. Any other value logs the extra
     * messages as JSON built with the ad id, for example ("errortype:1", "sdkre:5") for a failed
     * SDK load.
     */
    private void reportResult(AdvertData data, int resultType, String... msg) {
        if (data != null) {
            String report = AdvertTracker.buildExtJson(data.getAdId(), msg);
            if (1 == resultType) {
                AdvertTracker.reportShow(activity, data.getAdvId(), data);
            } else {
                AdvertTracker.logTrackEvent(data, report);
            }
        }
    }
}
