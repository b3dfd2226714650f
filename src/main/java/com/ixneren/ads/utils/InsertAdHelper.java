/*
 * Fills an in-page ad slot of a host activity with a single advert, choosing between several ad
 * SDKs, an API client and the app's own creative according to the AdvertData's ad type and SDK id.
 * showAd checks the views, activity, data and page id, clears the previous ad through releaseAds
 * and dispatches; each show method resolves a placement id (falling back to string resources when
 * AdManager has none), records the load attempt, requests an ad and, on success, inflates
 * adv_jx_feed_view into adContainer and loads images whose view is tagged with the image URL so
 * fillTaggedImage can find and size it. Outcomes go to one report method per source, which hand
 * them to ReadActivity when the host is one and otherwise report exposure, show or failure
 * directly. Load failures call scheduleRetry, which refetches through AdManager up to three times
 * in a row, while a successful load resets failCount. destroy releases everything and nulls the
 * activity, after which showAd returns without doing anything.
 */
package com.ixneren.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ak.torch.common.base.ActionCallBack;
import com.ak.torch.shell.TorchAd;
import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;
import com.ak.torch.shell.player.TorchPlayer;
import com.ak.torch.shell.player.TorchVideoAdPlayer;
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
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiCallback;
import com.ixneren.ads.ttapi.TTApiClient;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.ads.sign.AdRequestSigner;
import com.ixneren.ads.view.AdRelativeLayout;
import com.ixneren.ads.view.GifView;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.reader.ui.NightModeOverlay;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.util.AdClickReporter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.util.EarnMoneyUtil.EarnStatusProvider;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.elvenor.advlib.core.AdRequest;
import com.elvenor.advlib.core.ICliBundle;
import com.elvenor.advlib.core.ICliFactory;
import com.elvenor.advlib.core.ICliUtils;
import com.ly.adpoymer.interfaces.NativeListener;
import com.ly.adpoymer.manager.NativeManager;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertAdHelper {
    private static final String logTag = InsertAdHelper.class.getSimpleName();
    /**
     * Handles of the request or view currently owned by this helper, one per source. releaseAds
     * destroys or drops them before each new showAd, so at most one source's ad is live in the
     * slot at a time.
     */
    private NativeAD gdtNativeAd;
    private NativeExpressAD gdtExpressAd;
    private NativeExpressADView expressAdView;
    private TTAdNative ttAdNative;
    private View lyAdView;
    /**
     * adLayout is the outer slot that is shown or hidden, adContainer receives the inflated ad
     * view, and closeView is the close button handed to BannerAdManager. All three come from the
     * constructor's targetView and stay null when it is null, which makes every showAd call return
     * at once.
     */
    private RelativeLayout adLayout;
    private AdRelativeLayout adContainer;
    private ImageView closeView;
    private Activity activity;
    /**
     * adId and pageId are kept from the current request so scheduleRetry can ask AdManager to
     * fetch the same page and advert again.
     */
    private int adId;
    private String pageId;
    private com.baidu.mobad.feeds.BaiduNative baiduNativeAd;
    /**
     * Number of retries issued in a row. Each successful load sets it back to 0, and scheduleRetry
     * stops and resets it once it has gone past 2.
     */
    private int failCount = 0;
    private TorchNativeAdLoader nativeAdLoader;
    private NativeManager lyNativeManager;
    /**
     * Width in pixels that fillTaggedImage gives each content image. showAd resets it to the
     * screen width, and the multi-image layouts divide it by maxImageCount, e.g. (1080 - 60) / 3 =
     * 340, which then holds until the next showAd.
     */
    private int imageWidth;
    /**
     * Upper bound on images placed side by side in a group-image row, and the divisor for their
     * width.
     */
    private int maxImageCount = 3;

    /**
     * Static, so one map is shared by every helper instance; it caches players by torch ad key.
     * getVideoPlayer fills it lazily and releaseVideoPlayers destroys and clears all entries.
     */
    private static Map<String, TorchVideoAdPlayer> videoPlayers = new HashMap<>();
    /**
     * Player of the torch ad currently shown; pauseVideo, resumeVideo and isVideoReady act on it.
     */
    private TorchVideoAdPlayer videoPlayer;
    /**
     * Last touch-down and touch-up positions on the torch ad view, recorded by its touch listener
     * and passed to TorchNativeAd.onAdClick so the click carries the gesture coordinates.
     */
    private Point touchDownPoint;
    private Point touchUpPoint;

    /**
     * Looks the slot views up once inside targetView and takes the initial image width from the
     * screen size. The key parameter is not used here.
     */
    public InsertAdHelper(Activity activity, View targetView, String pid, String key) {
        this.activity = activity;
        pageId = pid;
        imageWidth = DeviceUtils.getScreenSize().first;
        if (targetView != null) {
            adLayout = (RelativeLayout) targetView.findViewById(R.id.adv_plaque_layout);
            adContainer = (AdRelativeLayout) targetView.findViewById(R.id.adv_plaque_view);
            closeView = (ImageView) targetView.findViewById(R.id.adv_plaque_closed_view);
        }
        failCount = 0;
    }

    /**
     * Entry point for each new advert. The guards return quietly without reporting: missing slot
     * views, a finishing or destroyed activity, null or invisible data, or an empty page id all
     * leave the current ad in place.
     */
    public void showAd(AdvertData data, final SimpleAdListener listener) {
        if (adLayout == null || adContainer == null) {
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (data == null || !data.isVisiable()) {
            return;
        }
        if (TextUtils.isEmpty(pageId)) {
            return;
        }
        // Runs before any request so the old SDK objects are destroyed and the slot is hidden;
        // each show path makes adLayout visible again only once it has something to display.
        releaseAds();

        adId = data.getId();
        WvLogger.i3(logTag, "showInsertPage  data: " + data);
        // Reset on every call because the group-image paths overwrite this field with the divided
        // column width.
        imageWidth = DeviceUtils.getScreenSize().first;
        if (data.isVisiable()) {
            // Ad type 4 means a third-party source picked by the prefix of the SDK id; an SDK id
            // that matches none of the branches shows nothing and reports nothing. Every other ad
            // type goes to the app's own creative.
            if (data.getAdType() == 4) {
                if (data.getSdkId().startsWith("JUXIAO")) {
                        showTorchAd(data, listener);
                } else if (data.getSdkId().equals("GDT") || data.getSdkId().startsWith("GDT_SDK")) {
                    showGdtFeedAd(data, listener);
                } else if (data.getSdkId().startsWith("TT_API")) {
                    showTtApiAd(data,listener);
                } else if (data.getSdkId().startsWith("DIAN_GUAN")) {
                    showDianGuanAd(data, listener);
                } else if (data.getSdkId().startsWith("TT_SDK")) {
                    showTtSdkAd(data, listener);
                } else if (data.getSdkId().startsWith("GDT_MD")) {
                    showGdtExpressAd(data, listener);
                } else if (data.getSdkId().startsWith("BAI_DU")) {
                    showBaiduAd(data, listener);
                } else if ("LY_SDK".equals(data.getSdkId())) {
                    showLyAd(data, listener);
                }

            } else {
                showSelfAd(data, listener);
            }
        }

    }

    /**
     * Requests views from NativeManager and puts the first returned view into the container. Load
     * failures and empty results both report state 0 and schedule a retry; a delivered view
     * reports state 1 straight away.
     */
    private void showLyAd(final AdvertData data, final SimpleAdListener listener) {
        // A placement id configured in AdManager wins; an empty one falls back to the string
        // resource bundled with the app.
        String cid = AdManager.getAdField(data.getSdkId(), data.getAdvId());
        if (cid.isEmpty()) {
            cid = activity.getString(R.string.lysdk_read_insert_id);
        }
        AdvertTracker.reportLoadResult(data,cid,"默认");
        lyNativeManager = NativeManager.getInstance(activity);
        lyNativeManager.requestAd(activity, cid, 3, new NativeListener() {
            @Override
            public void onAdFailed(String error) {
                reportViewResult(null,pageId,data,0,"errortype:1","sdkre:"+error);
                scheduleRetry();
                AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),1,error);
            }

            @Override
            public void onAdReceived(ArrayList array) {
            }

            @Override
            public void OnAdViewReceived(List<? extends View> lis) {
                // The view from an earlier delivery is destroyed through NativeManager before it
                // is replaced, so only the newest view remains registered.
                if (lyAdView != null) {
                    lyNativeManager.NativeDestory(lyAdView);
                }
                if (lis != null && !lis.isEmpty()) {
                    failCount = 0;
                    adLayout.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    adContainer.setLayoutParams(lp);
                    if (adContainer.getChildCount() > 0) {
                        adContainer.removeAllViews();
                    }
                    // Only the first view of the list is shown; the rest are ignored. The
                    // reference is stored so releaseAds and the next delivery can destroy it.
                    lyAdView = lis.get(0);
                    adContainer.addView(lyAdView);
                    // Passes the view itself so a ReadActivity host receives it together with the
                    // state.
                    reportViewResult(lyAdView,pageId,data,1);
                } else {
                    scheduleRetry();
                    reportViewResult(null,pageId,data,0,"errortype:2","sdkre:0");
                }
            }


            @Override
            public void onADClosed(View v) {

            }

            @Override
            public void onAdClick() {
                // A click is reported, then the listener is notified through onAdClosed; the same
                // pair follows a click in the other sources too.
                AdvertTracker.reportClickEvent(activity, pageId, data);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdDisplay() {
                // Display events are only logged in debug builds.
                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),3,null);
                }
            }
        });
    }

    /**
     * Creates a BaiduNative request for the resolved placement and hands the first response to
     * showBaiduFeed. An id containing BIG selects the large-layout fallback placement and, later,
     * the large layout.
     */
    private void showBaiduAd(final AdvertData data, final SimpleAdListener listener) {
        String cid = AdManager.getAdField(data.getSdkId(), data.getAdvId());
        if (cid.isEmpty()) {
            if (data.getSdkId().contains("BIG")) {
                cid = activity.getString(R.string.baidu_read_large_Insert_id);
            } else {
                cid = activity.getString(R.string.baidu_read_Insert_id);
            }
        }
        AdvertTracker.reportLoadResult(data, cid,"默认");

        // Any instance left from an earlier call is dropped before a new one is built, so a single
        // listener is bound to this helper.
        if (baiduNativeAd != null) {
            baiduNativeAd.a();
            baiduNativeAd = null;
        }
        baiduNativeAd = new com.baidu.mobad.feeds.BaiduNative(activity, cid, new com.baidu.mobad.feeds.BaiduNative.BaiduNativeNetworkListener() {
            @Override
            public void onNativeLoad(List<NativeResponse> lis) {
                // A response that arrives after the activity started finishing is ignored without
                // reporting or retrying.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (lis != null && !lis.isEmpty()) {
                    failCount = 0;
                    showBaiduFeed(lis.get(0), data, listener);
                } else {
                    // showReport is true here but the response is null; reportBaiduResult skips
                    // the exposure call when its response is null, so only the failure state is
                    // logged.
                    reportBaiduResult((NativeResponse) null, (RelativeLayout) null, true, data,0,"errortype:2","sdkre:0");
                    AdvertTracker.logSdkResponse(pageId,data.getSdkId(),2,"");
                    scheduleRetry();
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode nativeErrorCode) {
                reportBaiduResult((NativeResponse) null, (RelativeLayout) null, false, data,0,"errortype:1","sdkre:" + nativeErrorCode.name());
                scheduleRetry();
                AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),1,nativeErrorCode.name());
            }
        });
        com.baidu.mobad.feeds.RequestParameters requestParams = new com.baidu.mobad.feeds.RequestParameters.Builder().c(1).a();
        baiduNativeAd.makeRequest(requestParams);
    }

    /**
     * Inflates the shared feed layout, fills it from the response and loads the main image. The
     * result is reported only when the image loads: state 1 when fillTaggedImage finds the tagged
     * view, state 0 otherwise.
     */
    private void showBaiduFeed(final NativeResponse response, final AdvertData data, final SimpleAdListener listener) {
        final RelativeLayout layout2 = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
        adLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adContainer.setLayoutParams(lp);
        adContainer.removeAllViews();
        adContainer.addView(layout2);
        adContainer.postInvalidate();

        // The promotion label is hidden for this source.
        layout2.findViewById(R.id.promotion_text).setVisibility(View.GONE);

        ImageView icon = (ImageView) layout2.findViewById(R.id.adlogo_image);


        final ImageView imgv = (ImageView) layout2.findViewById(R.id.adimg);

        LinearLayout adv_title_layout = (LinearLayout) layout2.findViewById(R.id.adv_title_layout);


        // Large layouts drop the title block padding and the image margins so the picture spans
        // the full container width.
        if (data.getSdkId().contains("BIG")) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adv_title_layout.setPadding(0, 0, 0, 0);
            adv_title_layout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgv.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }
        // The ad logo view is only shown when the response provides a URL for it; otherwise it
        // keeps the layout's own visibility.
        if(!TextUtils.isEmpty(response.i())){
            icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(response.i(),icon);
        }

        TextView text1 = (TextView) layout2.findViewById(com.ly.adpoymer.R.id.desc);
        // For BIG placements the description, title and small icon are hidden whatever the
        // response contains; in the normal layout each is hidden only when its value is empty.
        if (!TextUtils.isEmpty(response.b())&&!data.getSdkId().contains("BIG")) {
            text1.setText(response.b());
        }else{
            text1.setVisibility(View.GONE);
        }

            TextView text = (TextView) layout2.findViewById(R.id.adtitle);
        if (!TextUtils.isEmpty(response.a())&&!data.getSdkId().contains("BIG")) {
            text.setText(response.a());
        }else{
            text.setVisibility(View.GONE);
        }

        ImageView icon2 = (ImageView) layout2.findViewById(com.ly.adpoymer.R.id.icon);
        if (!TextUtils.isEmpty(response.c()) && !data.getSdkId().contains("BIG")) {
            ImageLoader.getInstance().displayImage(response.c(),icon2);
        }else{
            icon2.setVisibility(View.GONE);
        }
        // The image URL doubles as the view tag so fillTaggedImage can find this view again
        // through adLayout when the bitmap arrives.
        imgv.setTag(response.d());
        ImageLoader.getInstance().loadImage(response.d(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {}

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Even on failure the report goes out with showReport true, so a non-ReadActivity
                // host still runs the exposure step; only the state and ext fields differ.
                reportBaiduResult(response,layout2,true,data,0,"errortype:1","sdkre:0");
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (fillTaggedImage(s, view, bitmap)) {
                    reportBaiduResult(response,layout2,true,data,1);
                }else{
                    reportBaiduResult(response,layout2,true,data,0,"errortype:1","sdkre:0");
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {}
        });

        // The whole layout is clickable; the response handles the click before the click event is
        // reported.
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                response.handleClick(view);

                AdvertTracker.reportClickEvent(activity, pageId, data);

                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }

    /**
     * Loads a template ad through NativeExpressAD. Unlike the feed sources, success is not
     * reported on load: the view is rendered and state 1 is reported from onADExposure, while
     * render failures report state 0 and retry.
     */
    private void showGdtExpressAd(final AdvertData data, final SimpleAdListener listener) {
        String cid = AdManager.getAdField(data.getSdkId(), data.getAdvId());
        String sdkId = data.getSdkId();
        String appid = AdManager.getAdAppKey(data.getSdkId());
        if (appid.isEmpty()) {
            appid = activity.getString(R.string.gdt_app_id);
        }

        // Stays 0 when AdManager supplies the placement id. The WT and BIG fallbacks use -2, the
        // value of ViewGroup.LayoutParams.WRAP_CONTENT; the plain fallback uses a fixed 400.
        int expressHeight = 0;
        if (cid.isEmpty()) {
            if (data.getSdkId().contains("WT")) {
                cid = activity.getString(R.string.gdt_mdwt_pagecontent_id);
                expressHeight = -2;
            } else if (data.getSdkId().contains("BIG")) {
                cid = activity.getString(R.string.gdt_mdlarge_pagecontent_id);
                expressHeight = -2;
            } else {
                cid = activity.getString(R.string.gdt_md_pagecontent_id);
                expressHeight = 400;
            }
        }

        WvLogger.i3(logTag, "appid = " + appid + "; adId = " + cid + "; sdkId = " + data.getSdkId() +
                "; advId = " + data.getAdvId());

        // The app id is recorded with the load attempt here, where most other sources record a
        // fixed label.
        AdvertTracker.reportLoadResult(data, cid,appid);

        gdtExpressAd = new NativeExpressAD(activity, new ADSize(ViewGroup.LayoutParams.MATCH_PARENT,
                expressHeight), appid, cid, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                if (adError != null) {
                    // Error code 5004 is reported as errortype 3; every other code as errortype 1.
                    // A null error still reports errortype 1 with sdkre 0 and still retries.
                    if (5004 == adError.getErrorCode()) {
                        reportStringResult(pageId, data, 0, "errortype:3", "sdkre:" + adError.getErrorCode());
                    } else {
                        reportStringResult(pageId, data, 0, "errortype:1", "sdkre:" + adError.getErrorCode());
                    }
                    AdvertTracker.logSdkResponse(data.getAdvId(),sdkId,2,adError.getErrorCode()+", "+adError.getErrorMsg());
                } else {
                    reportStringResult(pageId, data, 0, "errortype:1", "sdkre:0");
                }
                scheduleRetry();
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                // A view from an earlier load is destroyed before the list is checked, so even an
                // empty result clears it.
                if (expressAdView != null) {
                    expressAdView.destroy();
                }
                if (list == null || list.size() == 0) {
                    scheduleRetry();
                    reportStringResult(pageId, data, 0, "errortype:2", "sdkre:0");
                    return;
                }
                failCount = 0;
                adLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                adContainer.setLayoutParams(lp);
                if (adContainer.getChildCount() > 0) {
                    adContainer.removeAllViews();
                }
                expressAdView = list.get(0);
                // Only ads whose bound data has pattern type 2 get videoListener attached, and
                // that listener only logs.
                if (expressAdView.getBoundData().getAdPatternType() == 2) {
                    expressAdView.setMediaListener(videoListener);
                }
                adContainer.addView(expressAdView);
                // render runs after the view is attached; its outcome arrives in onRenderFail, and
                // exposure in onADExposure.
                expressAdView.render();
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                reportStringResult(pageId, data, 0, "errortype:1", "sdkre:0");
                scheduleRetry();
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
                // pageId is passed as the id, so reportStringResult reports the show under the
                // page id rather than the advert id.
                reportStringResult(pageId, data, 1);
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                AdvertTracker.reportClickEvent(activity, pageId, data);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

            }

        });

        // Video ads use auto-play policy 1 and start muted.
        gdtExpressAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(1)
                .setAutoPlayMuted(true).build());
        gdtExpressAd.loadAD(1);
    }

    /**
     * Loads feed ads through TTAdNative and picks a layout by the first ad's image mode. An empty
     * placement id returns silently, with no report and no retry.
     */
    private void showTtSdkAd(final AdvertData data, final SimpleAdListener listener) {
        String cid = AdManager.getAdField(data.getSdkId(), data.getAdvId());
        if (cid.isEmpty()) {
            if (data.getSdkId().contains("BIG")) {
                cid = activity.getString(R.string.ttsdk_read_large_page_id);
            } else {
                cid = activity.getString(R.string.ttsdk_read_page_id);
            }
        }
        if (TextUtils.isEmpty(cid)) {
            return;
        }

        // Asks for up to three ads with images sized to the screen width and 0.8 of it, e.g. 1080
        // by 864.
        AdSlot adSlot = new AdSlot.Builder()
                .setAdCount(3)
                .setCodeId(cid)
                .setImageAcceptedSize(imageWidth, (int)(imageWidth * 0.8f))
                .build();
        // 获取广告组件
        if (ttAdNative == null) {
            // Created once per helper and reused; releaseAds does not clear it.
            ttAdNative = TTAdHelper.getAdManager().createAdNative(activity);
        }

        AdvertTracker.reportLoadResult(data, cid,"默认");
        // 获取广告
        ttAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int i, String s) {
                WvLogger.e(logTag, "tt sdk ad error:" + i + ", " + s);
                // Error 20001 is reported as errortype 3 and other codes as errortype 1; both log
                // the code with its message and retry.
                if (20001 == i) {
                    reportDataResult(data, 0, "errortype:3", "sdkre:" + i);
                } else {
                    reportDataResult(data, 0, "errortype:1", "sdkre:" + i);
                }
                AdvertTracker.logSdkResponse(pageId,data.getSdkId(),1,i+", "+s);

                scheduleRetry();
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                // Late results for a finishing activity are dropped without any report.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (list == null || list.isEmpty()) {
                    reportDataResult(data, 0, "errortype:2", "sdkre:0");
                    AdvertTracker.logSdkResponse(pageId,data.getSdkId(),2,"");
                    scheduleRetry();
                    return;
                }
                failCount = 0;
                // Only the first ad is displayed even though up to three may be delivered.
                TTFeedAd ttAd = list.get(0);
                WvLogger.e("tester","------:"+ttAd.getImageMode());
                if (ttAd != null) {
                    // Group-image ads get the multi-image row; large, small and any other mode use
                    // the single-image layout.
                    if (ttAd.getImageMode() == TTAdConstant.IMAGE_MODE_LARGE_IMG
                            || ttAd.getImageMode() == TTAdConstant.IMAGE_MODE_SMALL_IMG) {
                        showTtFeed(ttAd, data, listener);
                    } else if (ttAd.getImageMode() == TTAdConstant.IMAGE_MODE_GROUP_IMG) { // 组图
                        showTtFeedImages(ttAd, data, listener);
                    } else {
                        showTtFeed(ttAd, data, listener);
                    }
                } else {
                    reportDataResult(data, 0, "errortype:1", "sdkre:0");
                }

            }
        });

    }

    /**
     * Builds the single-image layout for a TT feed ad. The result is reported through
     * reportDataResult once the first valid image loads, or immediately as a failure when there is
     * no valid image, in which case the layout stays visible without a picture.
     */
    private void showTtFeed(TTFeedAd ttAd, final AdvertData data, final SimpleAdListener listener) {
        final ViewGroup feedView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
        adLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adContainer.setLayoutParams(lp);
        adContainer.removeAllViews();
        adContainer.addView(feedView);
        adContainer.postInvalidate();
        TextView textView1 = (TextView) feedView.findViewById(com.ly.adpoymer.R.id.desc);
        TextView textView = (TextView) feedView.findViewById(R.id.adtitle);
        textView1.setText(ttAd.getDescription());
        textView.setText(ttAd.getTitle());

        ImageView imageView1 = (ImageView) feedView.findViewById(com.ly.adpoymer.R.id.icon);
        if (ttAd.getIcon() != null && ttAd.getIcon().isValid()) {
            ImageLoader.getInstance().displayImage(ttAd.getIcon().getImageUrl(),imageView1);
        }

        final ImageView imageView = (ImageView) feedView.findViewById(R.id.adimg);
        // Only the first image of the list is used, and only if isValid() is true.
        if (ttAd.getImageList() != null && !ttAd.getImageList().isEmpty()) {
            TTImage image = ttAd.getImageList().get(0);
            if (image != null && image.isValid()) {
                imageView.setTag(image.getImageUrl());
                ImageLoader.getInstance().loadImage(image.getImageUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {}

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        reportDataResult(data,0,"errortype:1","sdkre:0");
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (fillTaggedImage(s, view, bitmap)) {
                            reportDataResult(data,1);
                        } else {
                            reportDataResult(data,0,"errortype:1","sdkre:0");
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {}
                });
            } else {
                reportDataResult(data,0,"errortype:1","sdkre:0");
            }
        } else {
            reportDataResult(data,0,"errortype:1","sdkre:0");
        }


        // The whole view is registered as the normal click area, and the image as the creative
        // area whose clicks arrive in onAdCreativeClick.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(feedView);
        // 触发创意广告的view（点击下载或拨打电话）
        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(imageView);

        ttAd.registerViewForInteraction(feedView, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                AdvertTracker.reportClickEvent(activity, pageId, data);

                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                AdvertTracker.reportClickEvent(activity, pageId, data);

                if (listener != null) {
                    listener.onAdClosed();
                }

                // For download ads each creative click toggles downloadPaused: the first click
                // shows the start toast, the second the pause toast, and so on.
                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    if (!downloadPaused) {
                        ToastUtil.show("开始下载 ");
                    } else {
                        ToastUtil.show("已暂停下载 ");
                    }
                    downloadPaused = !downloadPaused;
                }
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(pageId,data.getSdkId(),3,null);
                }

            }

            // Belongs to this listener instance and starts false, so toggling starts fresh for
            // every ad shown.
            boolean downloadPaused = false;
        });

        // Download ads get the activity and a download listener built for this page id after
        // interaction is registered.
        if (ttAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) { //如果广告是下载类型
            ttAd.setActivityForDownloadApp(activity);
            ttAd.setDownloadListener(TTAdHelper.createDownloadListener(pageId,activity));
        }
    }

    /**
     * Shows up to maxImageCount images of a group ad side by side. An ImageLoadTracker shared by
     * the image callbacks makes the ad report a single result: state 1 on the first successful
     * load, or state 0 once the tracked count is reached with no success.
     */
    private void showTtFeedImages(TTFeedAd ttAd, final AdvertData data, final SimpleAdListener listener) {
        final ViewGroup feedView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
        adLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adContainer.setLayoutParams(lp);
        adContainer.removeAllViews();
        adContainer.addView(feedView);
        adContainer.postInvalidate();

        TextView textView1 = (TextView) feedView.findViewById(com.ly.adpoymer.R.id.desc);
        TextView textView = (TextView) feedView.findViewById(R.id.adtitle);
        textView1.setText(ttAd.getDescription());
        textView.setText(ttAd.getTitle());

        ImageView imageView1 = (ImageView) feedView.findViewById(com.ly.adpoymer.R.id.icon);
        if (ttAd.getIcon() != null && ttAd.getIcon().isValid()) {
            ImageLoader.getInstance().displayImage(ttAd.getIcon().getImageUrl(),imageView1);
        }

        final ImageView imageView = (ImageView) feedView.findViewById(R.id.adimg);
        // The single image view is swapped for a horizontal row that reuses its layout params, so
        // the row sits where the image was.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(imageView.getLayoutParams());
        feedView.removeView(imageView);
        feedView.addView(layout);
        // Each column gets a third of the screen width minus 30 pixels on each side, e.g. (1080 -
        // 60) / 3 = 340; this overwrites imageWidth until the next showAd.
        imageWidth = (imageWidth - 30 * 2) / maxImageCount;
        int loadedCount = 0;
        final ImageLoadTracker tracker = new ImageLoadTracker();
        // The target count is the list size capped at maxImageCount, e.g. five images give 3 and
        // two images give 2.
        tracker.setMaxCount(ttAd.getImageList().size() > maxImageCount ?
                maxImageCount : ttAd.getImageList().size());
        // Invalid or null images are skipped without using a slot; loadedCount counts only the
        // views actually added and ends the loop at maxImageCount.
        for (int i = 0; i < ttAd.getImageList().size(); i++) {
            if (loadedCount >= maxImageCount) {
                break;
            }
            TTImage image = ttAd.getImageList().get(i);
            if (image != null && image.isValid()) {
                ImageView imgView = new ImageView(activity);
                imgView.setTag(image.getImageUrl());
                // Each column is imageWidth wide with 10 pixels on either side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                params.rightMargin = 10;
                imgView.setLayoutParams(params);
                layout.addView(imgView);
                // displayImage puts the bitmap straight into imgView, so this path does not resize
                // the view through fillTaggedImage.
                ImageLoader.getInstance().displayImage(image.getImageUrl(), imgView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {}

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        synchronized (tracker) {
                            // A failed image reports failure only once the count reaches the
                            // tracker's maxCount and nothing has been reported yet. A single earlier
                            // success has already set finished, so failures after it are dropped.
                            if (tracker.recordLoaded(0) >= tracker.maxCount && !tracker.isFinished()) {
                                tracker.setFinished(true);
                                reportDataResult(data,0,"errortype:1","sdkre:0");
                            }
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // Every success is counted, but only the first one reports, because
                        // finished is set under the tracker lock before the report.
                        synchronized (tracker) {
                            tracker.recordLoaded(1);
                            if (!tracker.isFinished()) {
                                tracker.setFinished(true);
                                reportDataResult(data,1);
                            }
                        }

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {}
                });
                loadedCount++;
            }
        }
        // loadedCount is still at its starting value 0 when no valid image was added to the row,
        // and that case reports failure at once.
        if (loadedCount == 0) {
            reportDataResult(data,0,"errortype:1","sdkre:0");
        }

        List<View> clickViews = new ArrayList<>();
        clickViews.add(feedView);
        // 触发创意广告的view（点击下载或拨打电话）
        List<View> creativeViews = new ArrayList<>();
        // The image row, not a single image, is registered as the creative area.
        creativeViews.add(layout);

        ttAd.registerViewForInteraction(feedView, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                AdvertTracker.reportClickEvent(activity, pageId, data);

                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                AdvertTracker.reportClickEvent(activity, pageId, data);

                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(pageId,data.getSdkId(),3,null);
                }
            }

        });

        if (ttAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) { //如果广告是下载类型
            ttAd.setActivityForDownloadApp(activity);
            ttAd.setDownloadListener(TTAdHelper.createDownloadListener(pageId,activity));
        }
    }

    /**
     * Requests an ad through the AdRequest from AdClickHandler's factory; without a factory or
     * placement id it returns silently. Delivery is logged first, then a bundle with no error is
     * shown on the UI thread, while a bundle with an error or a null bundle retries and reports
     * state 0.
     */
    private void showDianGuanAd(final AdvertData data, final SimpleAdListener listener) {
        ICliFactory iCliFactory = com.ixneren.ads.click.AdClickHandler.getFactory(activity);
        if (iCliFactory == null) {
            return;
        }
        String cid = AdManager.getAdField(data.getSdkId(), data.getAdvId());
        if (cid.isEmpty()) {
            cid = activity.getString(R.string.dg_pagecontent_id);
        }

        if (TextUtils.isEmpty(cid)) {
            return;
        }
        AdvertTracker.reportLoadResult(data, cid,"默认");
        final AdRequest adRequest = iCliFactory.getADRequest();

        adRequest.bindAdContentListener(new ICliUtils.AdContentListener() {
            @Override
            public void onContentDelivered(ICliBundle iCliBundle) {
                // The log result is 0 only when a bundle arrives with an empty lastError, and 1
                // otherwise, including a null bundle.
                AdvertTracker.logSdkResponse(pageId,data.getSdkId(),iCliBundle != null && TextUtils.isEmpty(iCliBundle.lastError) ? 0 : 1,
                        iCliBundle == null ? "null" : iCliBundle.lastError);
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (null != iCliBundle) {
                    WvLogger.w(logTag, "DianGuan Delivered:" + iCliBundle.lastError);
                    if (activity != null && TextUtils.isEmpty(iCliBundle.lastError)) {
                        // Views are built inside runOnUiThread, and the Runnable checks the
                        // activity again because it may have started finishing between posting and
                        // running.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                showDianGuanContent(data, listener, adRequest, iCliBundle);
                            }
                        });
                    } else {
                        scheduleRetry();
                        if (!TextUtils.isEmpty(iCliBundle.lastError)) {
                            // The bundle's error text goes into the sdkre field; the other branch
                            // covers a bundle with no error that still reached here because the
                            // activity was null.
                            reportDianGuanResult(adRequest, false, data, 0,"errortype:1","sdkre:" + iCliBundle.lastError);
                        } else {
                            reportDianGuanResult(adRequest, false, data, 0,"errortype:1","sdkre:0");
                        }
                    }
                } else {
                    scheduleRetry();
                    reportDianGuanResult(adRequest, false, data, 0,"errortype:2","sdkre:0");
                }

            }
        });

        // Passes the placement id, 1, then 0.8 of the image width and the width itself, e.g. 864
        // and 1080.
        adRequest.InvokeADV(cid, 1, (int) (imageWidth * 0.8), imageWidth);
    }

    /**
     * Lays out a delivered bundle by its DataContent value: 1 is a single image with the title, 3
     * a row of up to maxImageCount images, and 2 a single image with the extra title. Any other
     * value leaves the view in place and reports failure.
     */
    private void showDianGuanContent(final AdvertData data, final SimpleAdListener listener, final AdRequest request, final ICliBundle impl) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Only DataType 1 with at least one image URL is shown; anything else retries and reports
        // state 0 with showReport false.
        if (impl.DataType != 1 || impl.bmpurlarr == null || impl.bmpurlarr.length < 1) {
            scheduleRetry();
            reportDianGuanResult(request, false, data, 0,"errortype:1","sdkre:0");
            return;
        }
        failCount = 0;
        final RelativeLayout feedView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);

        // Set by each recognised DataContent branch; still false at the end means no branch
        // handled the content.
        boolean isShow = false;
        TextView descText = (TextView) feedView.findViewById(com.ly.adpoymer.R.id.desc);
        TextView adtitle = (TextView) feedView.findViewById(R.id.adtitle);

        // Lets the title wrap over several lines instead of the single line the layout may set.
        adtitle.setSingleLine(false);

        adLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adContainer.setLayoutParams(lp);
        adContainer.removeAllViews();
        adContainer.addView(feedView);

        // Registered before the content branches, so the view is clickable even when no branch
        // matches.
        feedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.ixneren.ads.click.AdClickHandler.handleClick(activity, request, impl);

                AdvertTracker.reportClickEvent(activity, pageId, data);

                // The earn-money report keys this ad by a source prefix plus its first image URL.
                reportEarnMoney("DIANGUAN_" + impl.bmpurlarr[0]);

                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });

        if (impl.DataContent == 1) { // image adtitle
            isShow = true;
            adtitle.setText(impl.title);
            descText.setText(impl.img_extra_desc);
            final ImageView imageView = (ImageView) feedView.findViewById(R.id.adimg);
            // In day mode the title uses the grey colour.
            if (NightModeOverlay.isDayMode()) {
                adtitle.setTextColor(activity.getResources().getColor(R.color.gray_888888));
            }
            ImageView icon2 = (ImageView) feedView.findViewById(com.ly.adpoymer.R.id.icon);
            icon2.setVisibility(View.GONE);
            imageView.setTag(impl.bmpurlarr[0]);
            ImageLoader.getInstance().loadImage(impl.bmpurlarr[0], new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {}

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    reportDianGuanResult(request, true, data, 0,"errortype:1","sdkre:0");
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (fillTaggedImage(s, view, bitmap)) {
                        reportDianGuanResult(request, true, data, 1);
                    } else {
                        reportDianGuanResult(request, true, data, 0,"errortype:1","sdkre:0");
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {}
            });
        } else if (impl.DataContent == 3) { // mulity image
            // The extra title is preferred and the plain title is used when the extra title is
            // empty.
            isShow = true;
            String realTitle = impl.img_extra_title;
            adtitle.setText(TextUtils.isEmpty(realTitle) ? impl.title : realTitle);
            descText.setText(impl.img_extra_desc);
            ImageView icon2 = (ImageView) feedView.findViewById(com.ly.adpoymer.R.id.icon);
            icon2.setVisibility(View.GONE);

            final ImageView imageView = (ImageView) feedView.findViewById(R.id.adimg);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(imageView.getLayoutParams());
            feedView.removeView(imageView);
            feedView.addView(layout);
            // Same column width as the TT group layout, e.g. (1080 - 60) / 3 = 340.
            imageWidth = (imageWidth - 30 * 2) / maxImageCount;

            final ImageLoadTracker tracker = new ImageLoadTracker();
            tracker.setMaxCount(impl.bmpurlarr.length > maxImageCount ?
                    maxImageCount : impl.bmpurlarr.length);

            // The index is the cap here, so at most the first three URLs become views, including
            // any whose load later fails.
            for (int i = 0; i < impl.bmpurlarr.length; i++) {
                if (i >= maxImageCount) {
                    break;
                }
                String urlStr = impl.bmpurlarr[i];
                ImageView imgView = new ImageView(activity);
                imgView.setTag(urlStr);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                params.rightMargin = 10;
                imgView.setLayoutParams(params);
                layout.addView(imgView);
                ImageLoader.getInstance().loadImage(urlStr, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {}

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        synchronized (tracker) {
                            // Counting example with three URLs that all fail: recordLoaded returns
                            // 1, 2, then 3, and only the third failure reports. If one of them
                            // succeeds first, finished is already set and later failures report
                            // nothing.
                            if (tracker.recordLoaded(0) >= tracker.maxCount && !tracker.isFinished()) {
                                tracker.setFinished(true);
                                reportDianGuanResult(request, true, data, 0,"errortype:1","sdkre:0");
                            }
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        synchronized (tracker) {
                            // A load whose tagged view cannot be found is counted as a failure,
                            // not a success.
                            if (fillTaggedImage(s, view, bitmap)) {
                                tracker.recordLoaded(1);
                                if (!tracker.isFinished()) {
                                    tracker.setFinished(true);
                                    reportDianGuanResult(request, true, data, 1);
                                }
                            } else {
                                if (tracker.recordLoaded(0) >= tracker.maxCount && !tracker.isFinished()) {
                                    tracker.setFinished(true);
                                    reportDianGuanResult(request, true, data, 0,"errortype:1","sdkre:0");
                                }
                            }
                        }

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {}
                });
            }
        } else if (impl.DataContent == 2) {
            // This branch shows the extra title and extra description without touching the icon.
            isShow = true;
            adtitle.setText(impl.img_extra_title);
            descText.setText(impl.img_extra_desc);

            ImageView imageView = (ImageView) feedView.findViewById(R.id.adimg);
            imageView.setTag(impl.bmpurlarr[0]);
            ImageLoader.getInstance().loadImage(impl.bmpurlarr[0], new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {}

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    reportDianGuanResult(request, true, data, 0,"errortype:1","sdkre:0");
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (fillTaggedImage(s, view, bitmap)) {
                        reportDianGuanResult(request, true, data, 1);
                    } else {
                        reportDianGuanResult(request, true, data, 0,"errortype:1","sdkre:0");
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {}
            });
        }

        // Reached when DataContent matched none of the three branches.
        if(!isShow){
            reportDianGuanResult(request, false, data, 0,"errortype:1","sdkre:0");
        }
    }

    /**
     * Public, unlike the other show methods. Loads through TTApiClient, builds the feed layout in
     * the callback and reports through reportTtApiResult, passing the ad's show URLs so a
     * non-ReadActivity host can call them on exposure.
     */
    public void showTtApiAd(final AdvertData data, final SimpleAdListener listener) {
        String cid = AdManager.getAdField(data.getSdkId(), data.getAdvId());
        String appId = AdManager.getAdAppKey(data.getSdkId());
        if (appId.isEmpty()) {
            appId = activity.getString(R.string.tt_app_id);
        }
        if (cid.isEmpty()) {
            // Without a configured placement, ids containing 02 or 03 pick their own fallback
            // resource; every other id uses the plain one.
            if (data.getSdkId().contains("02")) {
                cid = activity.getString(R.string.tt02_pagecontent_id);
            } else if (data.getSdkId().contains("03")) {
                cid = activity.getString(R.string.tt03_pagecontent_id);
            } else {
                cid = activity.getString(R.string.tt_pagecontent_id);
            }
        }

        // Returns silently, without report or retry, when either id is still empty after the
        // fallbacks.
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(appId)) {
            return;
        }
        AdvertTracker.reportLoadResult(data, cid,appId);
        TTApiClient.loadInsert(cid, appId, new TtApiCallback() {
            @Override
            public void onResult(final TtApiAd ttApiAd, final int errorCode) {

                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // The ad must exist and carry a non-null image URL and a non-empty image list;
                // otherwise it retries and reports, using errortype 3 for code 20001 and errortype
                // 1 for the rest.
                if (ttApiAd == null || ttApiAd.getImageUrl() == null || ttApiAd.getImageList().isEmpty()) {
                    scheduleRetry();
                    if (20001 == errorCode) {
                        reportTtApiResult(null,false,data,0,"errortype:3","sdkre:"+errorCode);
                    }else{
                        reportTtApiResult(null,false,data,0,"errortype:1","sdkre:"+errorCode);
                    }
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),1,errorCode + "");
                    return;
                }
                failCount = 0;

                final RelativeLayout feedView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
                adLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                adContainer.setLayoutParams(lp);
                adContainer.removeAllViews();
                adContainer.addView(feedView);

                TextView adtitle = (TextView) feedView.findViewById(R.id.adtitle);

                adtitle.setText(ttApiAd.getTitle());
                if (NightModeOverlay.isDayMode()) {
                    adtitle.setTextColor(activity.getResources().getColor(R.color.gray_888888));
                }
                // The promotion label's text is cleared and its background set to the sign
                // drawable.
                TextView tv = (TextView) feedView.findViewById(R.id.promotion_text);
                tv.setText("");
                tv.setBackgroundResource(R.drawable.ad_tt_sign);
                TextView descText = (TextView) feedView.findViewById(com.ly.adpoymer.R.id.desc);
                descText.setText(ttApiAd.getDescription());

                final ImageView imageView = (ImageView) feedView.findViewById(R.id.adimg);
                final ImageView iconView = (ImageView) feedView.findViewById(com.ly.adpoymer.R.id.icon);
                if (!TextUtils.isEmpty(ttApiAd.getIconUrl())) {
                        ImageLoader.getInstance().displayImage(ttApiAd.getIconUrl(), iconView, GlobalApp.getInstance().getDefaultOptions(), null);
                }

                // Image mode 4 uses the side-by-side row, built like the other group layouts;
                // other modes load the single image URL.
                if (ttApiAd.getImageMode() == 4) {//大小图
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setLayoutParams(imageView.getLayoutParams());
                    feedView.removeView(imageView);
                    feedView.addView(layout);
                    imageWidth = (imageWidth - 30 * 2) / maxImageCount;


                    if (ttApiAd.getImageList().size() > 0) {

                    // Shared by the row's callbacks so that only one result is reported for the
                    // whole ad, following the same counting as the other group rows.
                    final ImageLoadTracker tracker = new ImageLoadTracker();
                    tracker.setMaxCount(ttApiAd.getImageList().size() > maxImageCount ?
                            maxImageCount : ttApiAd.getImageList().size());

                    for (int i = 0; i < ttApiAd.getImageList().size(); i++) {
                        if (i >= maxImageCount) {
                            break;
                        }
                        String urlStr = null;
                        urlStr = ttApiAd.getImageList().get(i);
                        ImageView imgView = new ImageView(activity);
                        imgView.setTag(urlStr);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = 10;
                        params.rightMargin = 10;
                        imgView.setLayoutParams(params);
                        layout.addView(imgView);
                        ImageLoader.getInstance().loadImage(urlStr, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {}

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                synchronized (tracker) {
                                    if (tracker.recordLoaded(0) >= tracker.maxCount && !tracker.isFinished()) {
                                        tracker.setFinished(true);
                                        // The callback's errorCode is carried into sdkre even for
                                        // image failures after a successful API response.
                                        reportTtApiResult(ttApiAd.getShowUrls(), true, data,0,"errortype:1","sdkre:"+errorCode);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                synchronized (tracker) {
                                    if (fillTaggedImage(s, view, bitmap)) {
                                        tracker.recordLoaded(1);
                                        if (!tracker.isFinished()) {
                                            tracker.setFinished(true);
                                            reportTtApiResult(ttApiAd.getShowUrls(), true, data, 1);
                                        }
                                    } else {
                                        if (tracker.recordLoaded(0) >= tracker.maxCount && !tracker.isFinished()) {
                                            tracker.setFinished(true);
                                            reportTtApiResult(ttApiAd.getShowUrls(), true, data, 0,"errortype:1","sdkre:"+errorCode);
                                        }
                                    }
                                }

                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {}
                        });
                    }
                    }else{
                        if (20001 == errorCode) {
                            reportTtApiResult(ttApiAd.getShowUrls(), true, data, 0,"errortype:3","sdkre:"+errorCode);
                        } else {
                            reportTtApiResult(ttApiAd.getShowUrls(), true, data, 0,"errortype:1","sdkre:"+errorCode);
                        }
                    }

                }else{

                // An empty single-image URL reports failure at once, since the earlier check only
                // rejects null.
                if (ttApiAd.getImageUrl() == null || ttApiAd.getImageUrl().isEmpty()) {
                    if (20001 == errorCode) {
                        reportTtApiResult(ttApiAd.getShowUrls(), true, data, 0,"errortype:3","sdkre:"+errorCode);
                    } else {
                        reportTtApiResult(ttApiAd.getShowUrls(), true, data, 0,"errortype:1","sdkre:"+errorCode);
                    }
                } else {

                    imageView.setTag(ttApiAd.getImageUrl());

                    ImageLoader.getInstance().loadImage(ttApiAd.getImageUrl(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {}

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            reportTtApiResult(ttApiAd.getShowUrls(), true, data, 0,"errortype:1","sdkre:"+errorCode);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (fillTaggedImage(imageUri, view, loadedImage)) {
                                reportTtApiResult(ttApiAd.getShowUrls(), true, data, 1);
                            } else {
                                reportTtApiResult(ttApiAd.getShowUrls(), true, data, 0,"errortype:1","sdkre:"+errorCode);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {}
                    });
                }
                }


                // A click is handled by TTApiClient, reported, counted for earn money under the ad
                // id, then the listener is notified.
                feedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TTApiClient.handleAdClick(activity, ttApiAd);

                        AdvertTracker.reportClickEvent(activity, pageId, data);

                        reportEarnMoney("TT_Api_" + ttApiAd.getId());

                        if (listener != null) {
                            listener.onAdClosed();
                        }
                    }
                });

            }
        });
    }

    /**
     * Shows the app's own creative from AdvertData without any SDK. A successful show is reported
     * through reportStringShow under the page id; the close button is set up and failCount reset,
     * since nothing has to load remotely.
     */
    private void showSelfAd(final AdvertData data, final SimpleAdListener listener) {
        final RelativeLayout feedView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
        adLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adContainer.setLayoutParams(lp);
        adContainer.removeAllViews();
        adContainer.addView(feedView, lp);
        adContainer.postInvalidate();
        failCount = 0;
        // Ad type 1 shows title, description and icon from the data; other types hide the whole
        // title block.
        if (data.getAdType() == 1) {
            TextView adtitle = (TextView) feedView.findViewById(R.id.adtitle);
            adtitle.setText(data.getAdName());
            if (NightModeOverlay.isDayMode()) {
                adtitle.setTextColor(activity.getResources().getColor(R.color.gray_888888));
            }
            TextView desctv = (TextView) feedView.findViewById(com.ly.adpoymer.R.id.desc);
            desctv.setText(data.getAdText());
            final ImageView iconView = (ImageView) feedView.findViewById(com.ly.adpoymer.R.id.icon);
            ImageLoader.getInstance().displayImage(data.getIconUrl(), iconView,
                    GlobalApp.getInstance().getDefaultOptions(), null);
        } else {
            feedView.findViewById(R.id.adv_title_layout).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(data.getImageUrl())) {
        // GIF images go to the GifView and the plain image view is hidden; other images use the
        // plain view and the GifView is hidden.
        if (FileUtils.isGifFile(data.getImageUrl())) {
            final GifView gifView = (GifView) feedView.findViewById(R.id.ad_gif_img);
            feedView.findViewById(R.id.adimg).setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            // A GIF already in the file cache plays at once and reports state 1.
            if (FileUtils.isCached(data.getImageUrl())) {
                gifView.setMovie(FileUtils.buildCachePath(data.getImageUrl()));
                reportStringShow(pageId,data, 1);
            } else {
                gifView.setTag(data.getImageUrl());

                // Otherwise the download is queued and the GifView is tagged with the URL so the
                // callback can find it.
                AdManager.queueAdDownload(data.getImageUrl(), new AdManager.DownloadCallback() {
                    @Override
                    public void onDownloadComplete(String url, boolean success) {
                        // The callback checks the URL, that the tagged view is still a GifView and
                        // that the download succeeded; only then is the slot shown and state 1
                        // reported.
                        if (data.getImageUrl().equals(url)) {
                            View targetView = feedView.findViewWithTag(url);
                            if (targetView != null && targetView instanceof GifView && success) {
                                adLayout.setVisibility(View.VISIBLE);
                                ((GifView) targetView).setMovie(FileUtils.buildCachePath(data.getImageUrl()));
                                reportStringShow(pageId,data, 1);
                            }
                        }
                    }
                });
            }
        } else {
            feedView.findViewById(R.id.ad_gif_img).setVisibility(View.GONE);
            final ImageView imageView = (ImageView) feedView.findViewById(R.id.adimg);
            imageView.setVisibility(View.VISIBLE);
            imageView.setTag(data.getImageUrl());
            // Loads the plain image and sizes it like fillTaggedImage, but inline, so it does not
            // depend on that method's return value.
            ImageLoader.getInstance().loadImage(data.getImageUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {}

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    reportStringShow(pageId,data, 0);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (activity != null && !activity.isFinishing() && adLayout != null
                            && !TextUtils.isEmpty(s) && bitmap != null && !bitmap.isRecycled()) {
                        View targetView = adLayout.findViewWithTag(s);
                        if (targetView != null && targetView instanceof ImageView) {
                            targetView.getLayoutParams().width = imageWidth;
                            targetView.getLayoutParams().height = (int) (imageWidth *
                                    1.0f / bitmap.getWidth() * bitmap.getHeight());
                            targetView.setLayoutParams(targetView.getLayoutParams());
                            ((ImageView) targetView).setImageBitmap(bitmap);
                        }
                    }
                    // State 1 is reported after every completed load, whether or not the tagged
                    // view was found.
                    reportStringShow(pageId,data, 1);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {}
            });
        }
        }

        // The click listener sits on the container rather than the inflated view.
        adContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quote URL ending in &md= is replaced by its signed form; the signed URL no
                // longer ends that way, so a second click does not sign it again.
                if (data != null && !TextUtils.isEmpty(data.getQuoteUrl())
                        && data.getQuoteUrl().endsWith("&md=")) {
                    data.setQuoteUrl(AdRequestSigner.buildSignedUrl(activity, data.getQuoteUrl()));
                }
                AdClickHandler.handleAdExposure(activity, data, null);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });

        // The close button is only set up by this path, the GDT feed path and the torch path.
        BannerAdManager.getInstance().showCloseButton(listener, closeView,pageId);
    }

    /**
     * Loads a torch native ad, builds the feed layout from its JSON content, and shows a video
     * player when the ad has video or the content image otherwise. While loading, the container is
     * collapsed to 0 by 0 so nothing old shows through.
     */
    private void showTorchAd(final AdvertData data, final SimpleAdListener listener) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
        adContainer.setLayoutParams(lp);
        String cid = AdManager.getAdField(data.getSdkId(), data.getAdvId());
        if (cid.isEmpty()) {
            cid = activity.getResources().getString(R.string.jx_page_id);
        }

        AdvertTracker.reportLoadResult(data, cid,"默认");

        TorchAdSpace adSpace = new TorchAdSpace(cid);

        // Nothing is requested, and nothing is reported, when the device is offline or a loader
        // already exists; releaseAds clears the loader, so each showAd normally gets a new one.
        if (DeviceUtils.isOnline() && nativeAdLoader == null) {
            nativeAdLoader = TorchAd.getNativeAdLoader(activity, new TorchAdLoaderListener<TorchNativeAd>() {
                @Override
                public void onAdLoadSuccess(List<TorchNativeAd> list) {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    //list为空，也认为是加载失败
                    if (list == null || list.isEmpty()) {
                        scheduleRetry();
                        reportTorchResult(null, null, false, data,0, "errortype:2","sdkre:0");
                        return;
                    }

                    failCount = 0;

                    final TorchNativeAd torchAd = list.get(0);

                    // optString yields an empty string for missing keys, so absent fields leave
                    // the views blank rather than failing.
                    final JSONObject obj = torchAd.getContent();
                    final NativeAdContent content = new NativeAdContent();
                    content.title = obj.optString("title");
                    content.desc = obj.optString("desc");
                    content.logoUrl = obj.optString("logo");
                    content.buttonText = obj.optString("btntext");
                    content.contentImgUrl = obj.optString("contentimg");

                    content.torchAd = torchAd;

                    final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
                    TextView titleView = (TextView) layout.findViewById(R.id.adtitle);
                    TextView descTextView = (TextView) layout.findViewById(com.ly.adpoymer.R.id.desc);
                    ImageView logoImageView = (ImageView) layout.findViewById(com.ly.adpoymer.R.id.icon);
                    ImageView contentImageView = (ImageView) layout.findViewById(R.id.adimg);
                    RelativeLayout videoContainer = (RelativeLayout) layout.findViewById(R.id.ad_video_play_layout);

                    adLayout.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    adContainer.setLayoutParams(lp);
                    adContainer.removeAllViews();
                    adContainer.addView(layout);
                    adContainer.postInvalidate();
                    if (NightModeOverlay.isDayMode()) {
                        titleView.setTextColor(activity.getResources().getColor(R.color.gray_888888));
                    }
                    titleView.setText(content.title);
                    descTextView.setText(content.desc);

                    if (!TextUtils.isEmpty(content.logoUrl)) {
                        ImageLoader.getInstance().displayImage(content.logoUrl, logoImageView,
                                GlobalApp.getInstance().getDefaultOptions(), null);
                    }

                    // A video ad takes precedence over the content image; its player comes from
                    // the shared static cache keyed by the ad key.
                    if (torchAd.hasVideo()) {
                        videoPlayer = getVideoPlayer(activity, torchAd.getKey());
                        if (videoPlayer != null) {
                            View uiView = videoPlayer.getUI();
                            if (uiView != null) {
                                // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT, so
                                // the player UI spans the width at its own height.
                                videoContainer.addView(uiView, new RelativeLayout.LayoutParams(-1, -2));
                                videoPlayer.setSound(false);//禁音
                                videoPlayer.buffer();//缓冲视频
                                // State 1 is reported as soon as the player UI is attached,
                                // without waiting for buffering.
                                reportTorchResult(torchAd,layout,true,data,1);
                            } else {
                                reportTorchResult(torchAd,layout,true,data,0,"errortype:1","sdkre:0");
                            }
                        }
                    }else if (!TextUtils.isEmpty(content.contentImgUrl)) {
                        contentImageView.setTag(content.contentImgUrl);
                        ImageLoader.getInstance().loadImage(content.contentImgUrl, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {}

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                reportTorchResult(content.torchAd,layout,true,data,0,"errortype:1","sdkre:0");
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                if (fillTaggedImage(s, view, bitmap)) {
                                    reportTorchResult(content.torchAd,layout,true,data,1);
                                } else {
                                    reportTorchResult(content.torchAd,layout,true,data,0,"errortype:1","sdkre:0");
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {}
                        });
                    }else{
                        //都沒有opt傳下0
                        reportTorchResult(content.torchAd,layout,true,data,0,"errortype:1","sdkre:0");
                    }

                    BannerAdManager.getInstance().showCloseButton(listener, closeView,pageId);

                    // Records the touch-down and touch-up positions and returns false so the click
                    // listener below still receives the gesture.
                    layout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                touchUpPoint = new Point((int) event.getX(), (int) event.getY());
                            }
                            return false;
                        }
                    });
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The torch ad handles the click with the recorded points; when its
                            // callback reports action 1, the path field of the returned JSON opens
                            // in StartNewWebActivity, and a missing path only prints the
                            // exception.
                            content.torchAd.onAdClick(activity, layout, 1, new ActionCallBack() {
                                @Override
                                public void onAction(int action, JSONObject obj) {
                                    if (action == 1) {
                                        Intent i = new Intent(activity, StartNewWebActivity.class);
                                        try {
                                            i.putExtra("url", obj.getString("path"));
                                            activity.startActivity(i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }, touchDownPoint, touchUpPoint);

                            AdvertTracker.reportClickEvent(activity, pageId, data);

                            // The content image URL is the earn-money key here, which is an empty
                            // string when the ad had none.
                            reportEarnMoney(content.contentImgUrl);

                            if (listener != null) {
                                listener.onAdClosed();
                            }
                        }
                    });


                }

                @Override
                public void onAdLoadFailed(int errorcode, String errormsg) {
                    // A failed load collapses the container again, reports the error code, retries
                    // and logs.
                    WvLogger.w(logTag, "JxUtils load NativeAd ode:"
                            + errorcode + ",fail msg:" + errormsg);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
                    adContainer.setLayoutParams(lp);
                    reportTorchResult(null, null, false, data,0, "errortype:1","sdkre:"+errorcode);
                    scheduleRetry();
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),1,errorcode+"");
                }
            }, adSpace);
            if (nativeAdLoader != null) {
                nativeAdLoader.loadAds();
            }
        }
    }

    /**
     * Loads one GDT feed ad through NativeAD and builds the layout from the first item. Exposure
     * and the result are reported after the content image loads, or as failure at once when the
     * item has no image URL.
     */
    private void showGdtFeedAd(final AdvertData data, final SimpleAdListener listener) {
        String appid = AdManager.getAdAppKey(data.getSdkId());
        if (appid.isEmpty()) {
            appid = activity.getString(R.string.gdt_app_id);
        }

        String cid = AdManager.getAdField(data.getSdkId(), data.getAdvId());
        if (cid.isEmpty()) {
            cid = activity.getString(R.string.gdt_pagecontent_id);
        }

        AdvertTracker.reportLoadResult(data, cid,appid);

        gdtNativeAd = new NativeAD(activity, appid, cid, new NativeAD.NativeAdListener() {
            @Override
            public void onADLoaded(List<NativeADDataRef> adDataRefs) {
                WvLogger.d(logTag, "GDT getH5Ads NativeAD initFeedData onADLoaded" + (adDataRefs == null ? 0 : adDataRefs.size()));
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (adDataRefs == null || adDataRefs.isEmpty()) {
                    scheduleRetry();
                    reportGdtResult(null, null, false, data, 0,"errortype:2","sdkre:0");
                    return;
                }
                failCount = 0;
                final NativeADDataRef adItem = adDataRefs.get(0);

                // This layout is inflated with the application context from GlobalApp instead of
                // the activity.
                final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(GlobalApp.getInstance()).
                        inflate(R.layout.adv_jx_feed_view, null);
                adLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                adContainer.setLayoutParams(lp);
                adContainer.removeAllViews();
                adContainer.addView(layout);
                adContainer.postInvalidate();
                TextView titleView = (TextView) layout.findViewById(R.id.adtitle);
                TextView descTextView = (TextView) layout.findViewById(com.ly.adpoymer.R.id.desc);
                ImageView iconImageView = (ImageView) layout.findViewById(com.ly.adpoymer.R.id.icon);

                final ImageView imageView = (ImageView) layout.findViewById(R.id.adimg);
                if (NightModeOverlay.isDayMode()) {
                    titleView.setTextColor(activity.getResources().getColor(R.color.gray_888888));
                }

                titleView.setText(adItem.getTitle());
                descTextView.setText(adItem.getDesc());

                if (!TextUtils.isEmpty(adItem.getIconUrl())) {
                    ImageLoader.getInstance().displayImage(adItem.getIconUrl(), iconImageView,
                            GlobalApp.getInstance().getDefaultOptions(), null);
                }

                // Without an image URL the ad is reported as failed at once, although its title
                // and texts stay visible.
                if (!TextUtils.isEmpty(adItem.getImgUrl())) {
                    imageView.setTag(adItem.getImgUrl());
                    ImageLoader.getInstance().loadImage(adItem.getImgUrl(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {}

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            reportGdtResult(adItem,layout,true,data,0,"errortype:1","sdkre:0");
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (fillTaggedImage(imageUri, view, loadedImage)) {
                                reportGdtResult(adItem,layout,true,data,1);
                            } else {
                                reportGdtResult(adItem,layout,true,data,0,"errortype:1","sdkre:0");
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {}
                    });
                } else {
                    reportGdtResult(adItem,layout,true,data,0,"errortype:1","sdkre:0");
                }
                TextView gdtSignmpv = (TextView) layout.findViewById(R.id.promotion_text);
                Drawable signDrawable = activity.getResources().getDrawable(R.drawable.ad_gdt_sign);
                // The sign drawable is drawn at two thirds of its size with integer maths, e.g. 60
                // by 30 becomes 40 by 20.
                signDrawable.setBounds(0, 0, signDrawable.getIntrinsicWidth() / 3 * 2
                        , signDrawable.getIntrinsicHeight() / 3 * 2);
                gdtSignmpv.setCompoundDrawables(null, null, signDrawable, null);
                BannerAdManager.getInstance().showCloseButton(listener, closeView,pageId);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is told about the click first so it can handle its own landing
                        // action before the report.
                        adItem.onClicked(view);

                        AdvertTracker.reportClickEvent(activity, pageId, data);

                        reportEarnMoney(adItem.getImgUrl());

                        if (listener != null) {
                            listener.onAdClosed();
                        }
                    }
                });
            }

            @Override
            public void onNoAD(AdError adError) {
                WvLogger.w(logTag, "GDT getH5Ads NativeAD initFeedData onNoAD i:" + adError);
                if (adError != null) {
                    // As with the express ad, code 5004 maps to errortype 3 and other codes to
                    // errortype 1.
                    if (5004 == adError.getErrorCode()) {
                        reportGdtResult(null, null, false, data, 0,"errortype:3","sdkre:" + adError.getErrorCode());
                    } else {
                        reportGdtResult(null, null, false, data, 0,"errortype:1","sdkre:" + adError.getErrorCode());
                    }
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),2,adError.getErrorCode() + ", " + adError.getErrorMsg());
                } else {
                    reportGdtResult(null, null, false, data, 0,"errortype:1","sdkre:0");
                }

                scheduleRetry();
            }

            @Override
            public void onADStatusChanged(NativeADDataRef adItem) {
                WvLogger.i3(logTag, "GDT getH5Ads NativeAD initFeedData onADStatusChanged");
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onADError(NativeADDataRef adItem, AdError adError) {
                if (adError != null) {
                    reportGdtResult(null, null, false, data, 0,"errortype:1","sdkre:" + adError.getErrorCode());
                    WvLogger.e(logTag,
                            String.format("showGDT, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),1,adError.getErrorCode()+", "+adError.getErrorMsg());
                } else {
                    reportGdtResult(null, null, false, data, 0,"errortype:1","sdkre:0");
                }
                scheduleRetry();
            }
        });
        gdtNativeAd.loadAD(1);
    }

    /**
     * Re-requests the same page and advert through AdManager after a failure. Starting from 0,
     * calls fetch with failCount at 0, 1 and 2; the next call sees 3, resets to 0 and fetches
     * nothing. Any successful load resets the counter in between.
     */
    private void scheduleRetry() {
        if (failCount > 2) {
            failCount = 0;
            return;
        }

        // The flag is set on AdManager before each refetch.
        AdManager.slot31FirstLoad = true;
        AdManager.fetchAdvert(pageId, adId, null, 1);

        failCount++;
    }

    /**
     * Attached only to express ad views with pattern type 2; each callback only logs.
     */
    private NativeExpressMediaListener videoListener = new NativeExpressMediaListener() {
        @Override
        public void onVideoInit(NativeExpressADView nativeExpressADView) {
            WvLogger.i3(logTag, "onVideoInit: ");
        }

        @Override
        public void onVideoLoading(NativeExpressADView nativeExpressADView) {
            WvLogger.i3(logTag, "onVideoLoading");
        }

        @Override
        public void onVideoReady(NativeExpressADView nativeExpressADView, long l) {
            WvLogger.i3(logTag, "onVideoReady");
        }

        @Override
        public void onVideoStart(NativeExpressADView nativeExpressADView) {
            WvLogger.i3(logTag, "onVideoStart: ");
        }

        @Override
        public void onVideoPause(NativeExpressADView nativeExpressADView) {
            WvLogger.i3(logTag, "onVideoPause: ");
        }

        @Override
        public void onVideoComplete(NativeExpressADView nativeExpressADView) {
            WvLogger.i3(logTag, "onVideoComplete: ");
        }

        @Override
        public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
            WvLogger.i3(logTag, "onVideoError");
        }

        @Override
        public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
            WvLogger.i3(logTag, "onVideoPageOpen");
        }

        @Override
        public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
            WvLogger.i3(logTag, "onVideoPageClose");
        }

    };

    /**
     * Reports a click for the earn-money task only when the host activity provides an earn status
     * and its integral equals SOURCE_EARN_MONEY_TASK; a null material URL is sent as an empty
     * string.
     */
    private void reportEarnMoney(String materialUrl) {
        if (activity instanceof EarnStatusProvider) {
            if (((EarnStatusProvider) activity).getIntegral() == AdClickHandler.SOURCE_EARN_MONEY_TASK) {
                AdClickReporter.report(
                        ((EarnStatusProvider) activity).getStatus(), 0,
                        9,
                        materialUrl == null ? "" : materialUrl);
            }
        }
    }

    /**
     * Clears every source this helper may have used, since it does not track which one is live,
     * and hides the slot. It also destroys all cached video players, including those in the static
     * map shared with other instances.
     */
    private void releaseAds() {
        if (expressAdView != null) {
            expressAdView.destroy();
            expressAdView = null;
        }

        // The express loader is only dropped; the view it produced was destroyed above.
        if (gdtExpressAd != null) {
            gdtExpressAd = null;
        }

        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
            nativeAdLoader = null;
        }
        if (gdtNativeAd != null) {
            gdtNativeAd = null;
        }
        if (baiduNativeAd != null) {
            baiduNativeAd.a();
            baiduNativeAd = null;
        }
        // The ly view is destroyed through the NativeManager singleton.
        if (lyAdView != null) {
            NativeManager.getInstance(activity).NativeDestory(lyAdView);
        }
        releaseVideoPlayers();
    }

    /**
     * Final teardown; after it the activity is null, so showAd returns early and the report
     * methods no longer hand results to a ReadActivity.
     */
    public void destroy() {
        releaseAds();

        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
        activity = null;
    }

    /**
     * Each report method has the same shape: null data is ignored, an ext JSON is built from the
     * ad id and the errortype and sdkre strings, a ReadActivity host receives everything through
     * its own setter, and other hosts report directly, state 1 as a show and anything else as a
     * track event.
     */
    private void reportViewResult(View v, String aid, AdvertData data, int state, String... params) {
        if (data == null) {
            return;
        }
        String expJson = AdvertTracker.buildExtJson(data.getAdId(), params);
        // ReadActivity gets the view, page id and state and handles reporting itself.
        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setLyAd(v, aid, data, state, expJson);
        } else {
            if (1 == state) {
                AdvertTracker.reportShow(activity, aid, data);
            } else {
                AdvertTracker.logTrackEvent(data, expJson);
            }
        }
    }

    /**
     * For other hosts, a true showReport with a response runs the response's exposure call on the
     * container before the state is reported; the state report uses the advert id.
     */
    private void reportBaiduResult(NativeResponse nrAd, RelativeLayout container, boolean showReport,
                                   AdvertData data, int state, String... params) {
        if (data == null) {
            return;
        }
        String expJson = AdvertTracker.buildExtJson(data.getAdId(), params);

        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setBaiduAd(nrAd, container, showReport, data.getAdvId(),data, state, expJson);
        } else {
            // The null check lets callers pass showReport true with no response, as the
            // empty-result path does.
            if (showReport && nrAd != null) {
                nrAd.a(container);

                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),3,null);
                }
            }
            if (1 == state) {
                AdvertTracker.reportShow(activity, data.getAdvId(), data);
            } else {
                AdvertTracker.logTrackEvent(data, expJson);
            }
        }

    }

    /**
     * For other hosts, the exposure also starts the cached video player on Wi-Fi when the ad has
     * video; without Wi-Fi the video stays buffered and silent.
     */
    private void reportTorchResult(TorchNativeAd torchAd, RelativeLayout container, boolean showReport,
                                   AdvertData data, int state, String... params) {
        if (data == null) {
            return;
        }
        String expJson = AdvertTracker.buildExtJson(data.getAdId(), params);

        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setJuxiaoAd(torchAd, container, showReport, data.getAdvId(),data, state, expJson);
        } else {
            if (showReport && torchAd != null) {
                torchAd.onAdShowed(container);

                if (torchAd.hasVideo() && DeviceUtils.isWifiConnected()) {
                    getVideoPlayer(activity, torchAd.getKey()).play(false);
                }

                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),3,null);
                }
            }
            if (1 == state) {
                AdvertTracker.reportShow(activity, data.getAdvId(), data);
            } else {
                AdvertTracker.logTrackEvent(data, expJson);
            }
        }

    }

    /**
     * For other hosts, a true showReport calls onExposured on adItem without a null check, so
     * callers only pair it with an item; every null-item call passes false.
     */
    private void reportGdtResult(NativeADDataRef adItem, RelativeLayout container, boolean showReport,
                                 AdvertData data, int state, String... params) {
        if (data == null) {
            return;
        }
        String expJson = AdvertTracker.buildExtJson(data.getAdId(), params);
        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setGdtAd(adItem, container, showReport, data.getAdvId(), data, state, expJson);
        } else {
            if (showReport) {
                adItem.onExposured(container);
                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),3,null);
                }
            }
            if (1 == state) {
                AdvertTracker.reportShow(activity, data.getAdvId(), data);
            } else {
                AdvertTracker.logTrackEvent(data, expJson);
            }
        }
    }

    /**
     * The callers pass the page id as cid, so shows from the express ad are reported under the
     * page id.
     */
    private void reportStringResult(String cid, AdvertData data,int state, String... params) {
        if (data == null) {
            return;
        }
        String expJson = AdvertTracker.buildExtJson(data.getAdId(), params);
        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setGdtMdAd(cid, data, state, expJson);
        } else {
            if (1 == state) {
                AdvertTracker.reportShow(activity, cid, data);
            } else {
                AdvertTracker.logTrackEvent(data, expJson);
            }
        }
    }

    /**
     * For other hosts, the ad's show URLs are reported through TTApiClient on exposure.
     */
    private void reportTtApiResult(List<String> urls, boolean showReport, AdvertData data, int state,
                                String... params) {
        if (data == null) {
            return;
        }
        String expJson = AdvertTracker.buildExtJson(data.getAdId(), params);

        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setTtApiAd(urls, showReport, data.getAdvId(),data, state, expJson);
        } else {
            if (showReport) {
                TTApiClient.reportUrls(urls);

                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),3,null);
                }
            }
            if (1 == state) {
                AdvertTracker.reportShow(activity, data.getAdvId(), data);
            } else {
                AdvertTracker.logTrackEvent(data, expJson);
            }
        }

    }

    /**
     * Used by the TT SDK paths; it has no exposure step because the SDK tracks it after
     * registerViewForInteraction.
     */
    private void reportDataResult(AdvertData data, int state, String... params) {
        if (data == null) {
            return;
        }
        String expJson = AdvertTracker.buildExtJson(data.getAdId(), params);
        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setTtSdkAd(data.getAdvId(),data, state, expJson);
        } else {
            if (1 == state) {
                AdvertTracker.reportShow(activity, data.getAdvId(), data);
            } else {
                AdvertTracker.logTrackEvent(data, expJson);
            }
        }
    }

    /**
     * For other hosts, the exposure is reported through the AdRequest itself.
     */
    private void reportDianGuanResult(AdRequest request, boolean showReport, AdvertData data, int state, String... params) {
        if (data == null) {
            return;
        }
        String expJson = AdvertTracker.buildExtJson(data.getAdId(), params);
        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setDianGuanAd(request, showReport, data.getAdvId(), data, state, expJson);
        } else {
            if (showReport) {
                request.onShowedReport();

                if (GlobalApp.getInstance().isDebug()) {
                    AdvertTracker.logSdkResponse(data.getAdvId(),data.getSdkId(),3,null);
                }
            }
            if (1 == state) {
                AdvertTracker.reportShow(activity, data.getAdvId(), data);
            } else {
                AdvertTracker.logTrackEvent(data, expJson);
            }
        }
    }

    /**
     * Used by the app's own creatives; no ext JSON is built, and failures go to reportFail instead
     * of a track event.
     */
    private void reportStringShow(String cid, AdvertData data, int state) {
        if (activity instanceof ReadActivity) {
            ((ReadActivity) activity).setZtAd(cid, data, state);
        } else {
            if (1 == state) {
                AdvertTracker.reportShow(activity, cid, data);
            } else {
                AdvertTracker.reportFail(cid, data);
            }
        }
    }

    /**
     * Puts a loaded bitmap into the ImageView tagged with its URL and scales the view to
     * imageWidth. Returns false when the activity is gone, the input is unusable, or no ImageView
     * with that tag is under adLayout, e.g. because a newer ad replaced the layout; callers treat
     * false as a failed show.
     */
    public boolean fillTaggedImage(String url, View label, Bitmap bitmap) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (adLayout == null || TextUtils.isEmpty(url) || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        View targetView = adLayout.findViewWithTag(url);
        if (targetView != null && targetView instanceof ImageView) {
            targetView.getLayoutParams().width = imageWidth;
            // Height keeps the bitmap's aspect ratio: 1080 / 600 * 400 = 720 for a 600 by 400
            // bitmap, or 340 / 300 * 200 truncated to 226 in a group row.
            targetView.getLayoutParams().height = (int) (imageWidth * 1.0f /
                    bitmap.getWidth() * bitmap.getHeight());
            targetView.setLayoutParams(targetView.getLayoutParams());
            ((ImageView) targetView).setImageBitmap(bitmap);
            return true;
        }
        return false;
    }


    /**
     * Returns the cached player for the key and creates and caches one on first use, so the show
     * path and the exposure report share the same player for an ad.
     */
    public static TorchVideoAdPlayer getVideoPlayer(Activity context, String key) {
        TorchVideoAdPlayer player = videoPlayers.get(key);
        if (player == null) {
            player = TorchPlayer.getVideoAdPlayer(context, key);
            videoPlayers.put(key, player);
        }
        return player;
    }

    /**
     * Destroys and forgets every player in the static map, not only the one shown by this
     * instance.
     */
    public void releaseVideoPlayers() {
        for (TorchVideoAdPlayer player : videoPlayers.values()) {
            if (player != null) {
                player.destroy();
            }
        }
        videoPlayers.clear();
    }

    public void pauseVideo() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    /**
     * Playback only continues when the player reports status 1.
     */
    public void resumeVideo() {
        if (videoPlayer != null && videoPlayer.getStatus() == 1) {
            videoPlayer.continuePlay(false);
        }
    }

    /**
     * True only while a player was picked for the current torch ad and its loader still exists;
     * releaseAds clears the loader.
     */
    public boolean isVideoReady() {
        return videoPlayer != null && nativeAdLoader != null;
    }

    /**
     * Fields read from a torch ad's JSON content, plus the ad itself, shared by the image
     * callbacks and the click listener.
     */
    final class NativeAdContent {
        public String logoUrl;
        public String title;
        public String desc;
        public String extraText;
        public String contentImgUrl;
        public String buttonText;
        public TorchNativeAd torchAd = null;
    }

    /**
     * Counts image outcomes for one multi-image ad so its callbacks report a single result.
     * Callers synchronise on the tracker, since each image callback reads and updates it.
     */
    private class ImageLoadTracker {
        int loadedCount = 0;
        int maxCount = maxImageCount;
        boolean finished = false;
        /**
         * Maps each recorded slot to its flag, 1 for a success and 0 for a failure, in arrival
         * order.
         */
        Map<Integer, Integer> loadedIndexes = new HashMap<>();

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        /**
         * Records the flag in the next slot and returns the new count, stopping at maxCount; with
         * maxCount 3, successive calls return 1, 2, 3 and then 3 again.
         */
        public int recordLoaded(int flag) {
            if (loadedCount < maxCount) {
                loadedIndexes.put(loadedCount, flag);
                loadedCount++;
            }
            return loadedCount;
        }

        /**
         * Called with the list size capped at maxImageCount before any image is requested.
         */
        public void setMaxCount(int max) {
            maxCount = max;
        }

        public boolean isFull() {
            return loadedCount >= maxCount;
        }
    }
}
