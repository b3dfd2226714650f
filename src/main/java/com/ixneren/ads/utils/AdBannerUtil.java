/*
 * Shows one rotating banner advert inside a host layout, picking among several ad networks or a
 * self-served image according to the AdvertData it is given. showBanner tears down the previous
 * banner, restores the layout sizes, works out the rotation interval and hands off to a
 * per-network loader. Most loaders report their outcome through doShowSuccess or doShowFail, and
 * both of those schedule the next request through doLoadAd. doLoadAd keeps at most one pending
 * loadAdRunnable on a main-looper Handler, and that runnable asks AdManager.dispatchAdvert for a
 * fresh advert. The isPaused flag, the shared mImageLayout and mAdLp, and the per-network ad
 * objects are state shared by every path, and destroyBanner resets them.
 */
package com.ixneren.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.ttapi.TTApiClient;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiCallback;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.ads.view.AdRelativeLayout;
import com.ixneren.ads.view.FeedsBannerView;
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
import com.ly.adpoymer.interfaces.BannerListener;
import com.ly.adpoymer.manager.BannerManager;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * The DefaultLocale suppression silences the lint warning for the String.format calls in the GDT
 * error logging, which pass no Locale.
 */
@SuppressLint("DefaultLocale")
public class AdBannerUtil {

    static final String TAG = AdBannerUtil.class.getSimpleName();
    // 轮播时间
    private long mRecyleTime = 30000;
    /**
     * Host activity. destroy() sets it to null, which is why several asynchronous callbacks check
     * it before touching views or starting activities.
     */
    Activity mActivity;
    // 广告ID
    String mAdvId;
    private String mPageId;
    private RelativeLayout mMainLayout; // 根布局
    /**
     * Container that every network's view is added to. destroyBanner empties it, so each show
     * starts from an empty container.
     */
    AdRelativeLayout mImageLayout; // 图片布局
    private ImageView mClosedLayout; // 关闭按钮的布局
    /**
     * Shared MATCH_PARENT params reused for most ad views. A rule added to this object, such as
     * the ALIGN_PARENT_BOTTOM that showBaidu adds, stays in place for every later view added with
     * it.
     */
    RelativeLayout.LayoutParams mAdLp;
    /**
     * Feed-style view built by the TT feed, GDT feed and DianGuan paths. destroyBanner calls its
     * onAttach before dropping the reference.
     */
    FeedsBannerView mFeedsBannerView;

    private BannerView mGdtBannerView; // 广点通广告信息
    private NativeAD mGdtNativeAd; // 广点通信息流广告信息

    private TTAdNative mTTAdNative; // 穿山甲广告管理器

    /**
     * Consecutive failures since the last success or resume. doShowFail uses it to pick the
     * backoff step.
     */
    private int mFailCount = 0; // 失败次数
    /**
     * Last backoff delay in milliseconds. It is seeded on the first two failures and doubled after
     * that.
     */
    private long mRetryTime = 0; // 重试时间
    // 是否暂停广告
    private boolean isPaused = false;

    /**
     * Screen width in pixels. It is also passed as the accepted image width to the TT slots and to
     * the DianGuan request.
     */
    private int mBannerWidth;
    private int mBannerHeight;

    /**
     * Id of the advert being shown. It is sent back with every reload request to
     * AdManager.dispatchAdvert.
     */
    private int mCurrId; // 当前banner ID

    private com.baidu.mobads.AdView baiduAdView;

    /**
     * Created fresh for each Baidu URL advert and destroyed in destroyBanner. Its tag serves as a
     * one-click guard during a page load.
     */
    private WebView mBaiduUrlWebView;
    private BannerManager bannerManager;

    private AdStatusListener mListener; // 广告状态监听器

    /**
     * Main-looper handler that holds the single pending reload. destroy() sets it to null, after
     * which doLoadAd does nothing.
     */
    private Handler mHandler;

    /**
     * Reads the banner height from resources and the width from the screen size. When root is null
     * the layouts stay null, so every later showBanner call returns before showing anything. The
     * main layout starts GONE and only becomes visible in doShowSuccess.
     */
    public AdBannerUtil(Activity activity, View root, String advId, String pageId, AdStatusListener listener) {
        mActivity = activity;
        mListener = listener;
        mAdvId = advId;
        mPageId = pageId;

        mBannerHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.banner_ad_height);
        mBannerWidth = DeviceUtils.getScreenSize().first;

        if (root != null) {
            mMainLayout = root.findViewById(R.id.adv_plaque_layout);
            mMainLayout.setVisibility(View.GONE);
            mImageLayout = root.findViewById(R.id.adv_plaque_view);
            mClosedLayout = root.findViewById(R.id.adv_plaque_closed_view);
        }
        mAdLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The handler is bound to the main looper, so loadAdRunnable, and the dispatchAdvert call
        // inside it, run on the UI thread no matter which thread calls doLoadAd.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Replaces the listener that doShowSuccess notifies with onAdShown and destroyBanner(true)
     * notifies with onAdClosed.
     */
    public void setAdViewListener(AdStatusListener listener) {
        mListener = listener;
    }

    /**
     * Puts the default banner size back on both layouts. showBaidu enlarges them to the Baidu
     * height, and without this reset that height would carry over to the next network. The image
     * layout's width is left unchanged.
     */
    private void resetView() {
        ViewGroup.LayoutParams lp = mMainLayout.getLayoutParams();
        lp.width = mBannerWidth;
        lp.height = mBannerHeight;
        mMainLayout.requestLayout();

        ViewGroup.LayoutParams lpImage = mImageLayout.getLayoutParams();
        lpImage.height = mBannerHeight;
        mImageLayout.requestLayout();
    }

    /**
     * 显示第三方广告
     */
    public void showBanner(final AdvertData advert) {
        // A paused instance ignores new adverts entirely and schedules nothing. The next request
        // comes from onResume.
        if (isPaused) {
            return;
        }

        // Tears down the previous banner and cancels any pending reload before anything else,
        // without hiding the main layout or notifying the listener (removeAll false). This also
        // sets mTTAdNative and the Baidu WebView to null, so the loaders below always build them
        // anew.
        destroyBanner(false);

        // These early returns leave the banner empty with no reload scheduled, because the handler
        // was just cleared.
        if (mMainLayout == null || mImageLayout == null || mActivity == null || mActivity.isFinishing()
                || advert == null || TextUtils.isEmpty(mAdvId)) {
            return;
        }

        resetView();

        // A hidden or error advert hides the banner, then enters the backoff retry through
        // doShowFail.
        if (!advert.isVisiable() || advert.isError()) {
            destroyBanner(true);
            doShowFail();
            return;
        }

        // Carousel seconds become milliseconds and are clamped to at least 30 s. For example, 10
        // becomes 10000 and is raised to 30000, 60 becomes 60000 and is kept, and 0 or a negative
        // value gives 86400000, one day.
        mRecyleTime = advert.getCarouselTime() * 1000; // 刷新时间
        if (mRecyleTime <= 0) {
            mRecyleTime = 24 * 60 * 60 * 1000;
        } else {
            if (mRecyleTime < 30 * 1000) {
                mRecyleTime = 30 * 1000;
            }
        }
        mCurrId = advert.getId();

        WvLogger.i3(TAG, "showBanner AdvertData : " + advert.toString());
        // Type 4 is routed by sdk id prefix, and the test order matters. For example, an id
        // starting with BAI_DU_URL under type 4 still matches BAI_DU and goes to showBaidu. Any
        // unmatched id only hides the banner, with no retry scheduled.
        if (advert.getAdType() == 4) { // 第三方广告
            if ("GDT".equals(advert.getSdkId()) || advert.getSdkId().startsWith("GDT_SDK")) {
                showGDT(advert);
            } else if (advert.getSdkId().startsWith("GDT_FEED")) {
                showGDTFeeds(advert);
            } else if (advert.getSdkId().startsWith("TT_API")) {
                showTTApi(advert);
            } else if (advert.getSdkId().startsWith("DIAN_GUAN")) {
                showDianGuan(advert);
            } else if (advert.getSdkId().startsWith("TT_SDK")) {
                showTTSdk(advert);
            } else if (advert.getSdkId().startsWith("TT_FEED")) {
                showTTSdkFeeds(advert);
            } else if (advert.getSdkId().startsWith("BAI_DU")) {
                showBaidu(advert);
            } else if (advert.getSdkId().startsWith("LY_SDK")) {
                showLYSdk(advert);
            } else {
                destroyBanner(true);
            }
        } else if (advert.getAdType() == 9) {
            if (advert.getSdkId().startsWith("BAI_DU_URL")) {
                showBaiduUrl(advert);
            } else {
                destroyBanner(true);
            }
        } else { // 自投广告
            // Every other ad type is a self-served image or gif.
            showZT(advert);
        }
    }

    /**
     * Uses the configured key, or falls back to the bundled LY read-banner id. The BannerManager
     * renders into mImageLayout itself. Ready leads to doShowSuccess, failure to doShowFail, a
     * click to a replacement after 2 s, and close hides the banner and reloads after 30 s.
     */
    private void showLYSdk(AdvertData advert) {
        String sdkKey = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (sdkKey.isEmpty()) {
            sdkKey = mActivity.getString(R.string.lysdk_read_banner_id);
        }
        if (!TextUtils.isEmpty(sdkKey)) {
            // Networks without a separate app key pass the literal 默认 in the position where
            // showGDT and showTTApi pass their app key.
            AdvertTracker.reportLoadResult(advert, sdkKey, "默认");
            bannerManager = BannerManager.getInstance(mActivity);
            bannerManager.requestAd(mActivity, sdkKey, new BannerListener() {
                @Override
                public void onAdClick(String s) {
                    AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                    // A click schedules a replacement advert 2 s later, which cancels the carousel
                    // reload set by doShowSuccess. The other networks use the same pattern.
                    doLoadAd(2000);
                }

                @Override
                public void onAdDisplay(String s) {
                    // Action 1 makes sendReportEvent record a show through
                    // AdvertTracker.reportShow. Debug builds also log the SDK response.
                    sendReportEvent(advert, 1);
                    if (GlobalApp.getInstance().isDebug()) {
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 3, null);
                    }
                }

                @Override
                public void onAdFailed(String s) {
                    // Failure reports pass key:value strings that sendReportEvent folds into the
                    // ext JSON together with the advert's ad id.
                    sendReportEvent(advert, 0, "errortype:1", "sdkre:" + s);
                    AdvertTracker.logSdkResponse(mAdvId, advert.getSdkId(), 1, s);
                    doShowFail();
                }

                @Override
                public void onAdClose(String s) {
                    // destroyBanner(true) hides the layout and tells the listener the ad closed.
                    // It also clears the handler, so the 30 s reload below is the only pending
                    // request.
                    destroyBanner(true);
                    doLoadAd(30 * 1000);
                }

                @Override
                public void onAdReady(String s) {
                    doShowSuccess();
                }
            }, mImageLayout, 1);
        }
    }

    /**
     * GG-14 falls back to the book-detail key and every other slot to the read-banner key.
     */
    private void showBaidu(AdvertData advert) {
        String sdkKey = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (sdkKey.isEmpty()) {
            if ("GG-14".equals(mAdvId)) {
                sdkKey = mActivity.getString(R.string.baidu_book_detail_banner_id);
            } else {
                sdkKey = mActivity.getString(R.string.baidu_read_banner_id);
            }
        }

        if (!TextUtils.isEmpty(sdkKey)) {
            // Baidu banners get a taller height on both layouts. resetView restores the default at
            // the next showBanner.
            ViewGroup.LayoutParams lp = mMainLayout.getLayoutParams();
            lp.width = DeviceUtils.getScreenSize().first;
            lp.height = mActivity.getResources().getDimensionPixelSize(R.dimen.banner_ad_baidu_height);
            mMainLayout.requestLayout();
            ViewGroup.LayoutParams lpImage = mImageLayout.getLayoutParams();
            lpImage.height = mActivity.getResources().getDimensionPixelSize(R.dimen.banner_ad_baidu_height);
            mImageLayout.requestLayout();

            AdvertTracker.reportLoadResult(advert, sdkKey, "默认");
            // Only onAdShow counts as success here. onAdReady and onAdSwitch are ignored.
            baiduAdView = new AdView(mActivity, sdkKey);
            baiduAdView.setListener(new com.baidu.mobads.b_2() {
                @Override
                public void onAdReady(AdView adView) {

                }

                @Override
                public void onAdShow(JSONObject jsonObject) {
                    doShowSuccess();
                    sendReportEvent(advert, 1);
                    if (GlobalApp.getInstance().isDebug()) {
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 3, null);
                    }
                }

                @Override
                public void onAdClick(JSONObject jsonObject) {
                    AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                    doLoadAd(2000);
                }

                @Override
                public void onAdFailed(String s) {
                    sendReportEvent(advert, 0, "errortype:1", "sdkre:" + s);
                    AdvertTracker.logSdkResponse(mAdvId, advert.getSdkId(), 1, s);
                    doShowFail();
                }

                @Override
                public void onAdSwitch() {

                }

                @Override
                public void onAdClose(JSONObject jsonObject) {
                    destroyBanner(true);
                    doLoadAd(30 * 1000);
                }
            });
            // This rule stays on the shared mAdLp, so views added later with mAdLp are
            // bottom-aligned as well.
            mAdLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mImageLayout.removeAllViews();
            // invalidate repaints the reader widget when the host is a ReadActivity. It is called
            // around each view change so the reader page picks up the banner.
            invalidate();
            mImageLayout.addView(baiduAdView, mAdLp);
            mImageLayout.postInvalidate();
        }
    }

    /**
     * A fallback key exists only for the GG-30 slot. Other slots without a configured key show
     * nothing and schedule nothing.
     */
    private void showBaiduUrl(AdvertData advert) {
        String sdkKey = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (TextUtils.isEmpty(sdkKey) && TextUtils.equals("GG-30", mAdvId)) {
            sdkKey = mActivity.getString(R.string.baidu_url_read_banner_id);
        }

        if (!TextUtils.isEmpty(sdkKey)) {
            AdvertTracker.reportLoadResult(advert, sdkKey, "默认");
            // This is always true here, because destroyBanner at the start of showBanner sets the
            // WebView to null.
            if (mBaiduUrlWebView == null) {
                mBaiduUrlWebView = new WebView(mActivity);
                mBaiduUrlWebView.getSettings().setJavaScriptEnabled(true);
                mBaiduUrlWebView.setBackgroundColor(Color.parseColor("#ffffff"));
                mBaiduUrlWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                        if (mActivity == null || mActivity.isFinishing()) {
                            return super.shouldOverrideUrlLoading(view, url);
                        }

                        if (mBaiduUrlWebView.getTag() == null) {
                            mBaiduUrlWebView.setTag(true);
                            WvLogger.i3(TAG, "BaiduUrl 广告被点击");
                            // 跳转链接通过webview跳转
                            AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                            doLoadAd(2000);

                            Intent intent = new Intent(mActivity, StartNewWebActivity.class);
                            intent.putExtra("url", url);
                            mActivity.startActivity(intent);
                        }
                        return false;
                    }
                });
            }
            mImageLayout.removeAllViews();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                    , RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            invalidate();
            mImageLayout.addView(mBaiduUrlWebView, lp);
            // The URL is the advert's quote URL plus &source_id=<key>. In day mode the font colour
            // parameters are appended as well, which is why handleNightStyleChanged reloads this
            // advert.
            String baiduUrl = advert.getQuoteUrl() + "&source_id=" + sdkKey;
            if (NightModeOverlay.isDayMode()) {
                baiduUrl += "&fc=$888888&fontcolor=$888888";
            }
            mBaiduUrlWebView.loadUrl(baiduUrl);
            // The tag is cleared after each loadUrl so the next navigation is treated as a fresh
            // click.
            mBaiduUrlWebView.setTag(null);

            // Success and the show are reported as soon as loading starts, without waiting for the
            // page to finish.
            doShowSuccess();
            sendReportEvent(advert, 1);
            if (GlobalApp.getInstance().isDebug()) {
                AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 3, null);
            }
        }
    }

    /**
     * 穿山甲信息流广告
     */
    private void showTTSdkFeeds(final AdvertData advert) {

        WvLogger.i3(TAG, "请求头条信息流");

        String sdkKey = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (sdkKey.isEmpty()) {
            if ("GG-14".equals(mAdvId)) {
                sdkKey = mActivity.getString(R.string.ttsdk_feed_book_detail_banner_id);
            } else {
                sdkKey = mActivity.getString(R.string.ttsdk_feed_read_banner_id);
            }
        }

        if (!TextUtils.isEmpty(sdkKey)) {
            // Requests a single ad whose image matches the banner's pixel size.
            AdSlot adSlot = new AdSlot.Builder().setAdCount(1).setCodeId(sdkKey)
                    .setImageAcceptedSize(mBannerWidth, mBannerHeight).build();
            // This is always true after showBanner's destroyBanner call, so a new TTAdNative is
            // created for each request.
            if (mTTAdNative == null) {
                mTTAdNative = TTAdHelper.getAdManager().createAdNative(mActivity);
            }
            AdvertTracker.reportLoadResult(advert, sdkKey, "默认");
            mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {

                @Override
                public void onError(int i, String s) {
                    WvLogger.e(TAG, "load TT feed ad error:" + i + ", " + s);
                    // Code 20001 is reported as errortype:3 and every other code as errortype:1.
                    // The TT banner and TT API paths follow the same rule.
                    if (20001 == i) {
                        sendReportEvent(advert, 0, "errortype:3", "sdkre:" + i);
                    } else {
                        sendReportEvent(advert, 0, "errortype:1", "sdkre:" + i);
                    }
                    AdvertTracker.logSdkResponse(mAdvId, advert.getSdkId(), 1, s);
                    doShowFail();
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> adList) {
                    // An empty result counts as a failure with errortype:2 and enters the backoff
                    // retry.
                    if (adList == null || adList.isEmpty()) {
                        sendReportEvent(advert, 0, "errortype:2", "sdkre:0");
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 2, "");
                        doShowFail();
                        return;
                    }
                    // 加载成功后进行广告展示，传递广告数据并且获取view
                    TTFeedAd ad = adList.get(0);

                    mFeedsBannerView = new FeedsBannerView(ad, mAdvId);
                    doShowSuccess();

                    mImageLayout.removeAllViews();
                    invalidate();
                    mImageLayout.addView(mFeedsBannerView, mAdLp);
                    mImageLayout.postInvalidate();

                    //可以被点击的view, 也可以把convertView放进去意味item可被点击
                    List<View> clickViewList = new ArrayList<>();
                    // The whole image layout is registered as both the clickable area and the
                    // creative area, so any tap on the banner reaches the listener below.
                    clickViewList.add(mImageLayout);
                    //触发创意广告的view（点击下载或拨打电话）
                    List<View> creativeViewList = new ArrayList<>();
                    creativeViewList.add(mImageLayout);
                    ad.registerViewForInteraction(mImageLayout, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                        // Listener-local toggle that only drives the toast text. For a download
                        // ad, the first creative click shows 开始下载, the second 已暂停下载, and the third
                        // 开始下载 again.
                        boolean paused = false; // 模拟暂停下载

                        @Override
                        public void onAdClicked(View view, TTNativeAd ad) {
                            if (ad != null) {
                                WvLogger.i3(TAG, "onAdClicked_广告被点击");
                                AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                                doLoadAd(2000);
                            }
                        }

                        @Override
                        public void onAdCreativeClick(View view, TTNativeAd ad) {
                            if (ad != null) {
                                WvLogger.i3(TAG, "onAdCreativeClick_创意按钮被点击");
                                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                                    if (!paused) {
                                        ToastUtil.show("开始下载 ");
                                    } else {
                                        ToastUtil.show("已暂停下载 ");
                                    }
                                    paused = !paused;
                                }
                                AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                                doLoadAd(2000);
                            }
                        }

                        @Override
                        public void onAdShow(TTNativeAd ad) {
                            if (ad != null) {
                                WvLogger.i3(TAG, "onAdShow_展示广告");
                                if (GlobalApp.getInstance().isDebug()) {
                                    AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 3, null);
                                }
                            }
                        }
                    });
                    // Download ads get the activity and the shared download listener. Other
                    // interaction types need no extra setup.
                    switch (ad.getInteractionType()) {
                        case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                            //如果初始化ttAdManager.createAdNative(getApplicationContext())没有传入activity则需要在此传activity，否则影响使用Dialog方式下载
                            ad.setActivityForDownloadApp(mActivity);
                            ad.setDownloadListener(TTAdHelper.createDownloadListener(mAdvId, mActivity));
                            break;
                    }
                    // The show is reported right after the view is registered, independent of the
                    // SDK's later onAdShow callback.
                    sendReportEvent(advert, 1);
                }
            });
        }
    }


    /**
     * 穿山甲 banner 广告
     */
    private void showTTSdk(final AdvertData advert) {
        // A fallback key exists only when the advert's own adv id is GG-30. Note that this checks
        // the advert's id rather than mAdvId.
        String sdkKey = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (sdkKey.isEmpty()) {
            if ("GG-30".equals(advert.getAdvId())) {
                sdkKey = mActivity.getString(R.string.ttsdk_read_banner_id);
            }
        }
        if (sdkKey != null && !TextUtils.isEmpty(sdkKey)) {
            AdSlot adSlot = new AdSlot.Builder().setAdCount(1).setCodeId(sdkKey)
                    .setImageAcceptedSize(mBannerWidth, mBannerHeight).build();
            if (mTTAdNative == null) {
                mTTAdNative = TTAdHelper.getAdManager().createAdNative(mActivity);
            }
            AdvertTracker.reportLoadResult(advert, sdkKey, "默认");
            mTTAdNative.loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {

                @Override
                public void onError(int i, String s) {
                    WvLogger.e(TAG, "load banner ad error:" + i + ", " + s);
                    if (20001 == i) {
                        sendReportEvent(advert, 0, "errortype:3", "sdkre:" + i);
                    } else {
                        sendReportEvent(advert, 0, "errortype:1", "sdkre:" + i);
                    }
                    AdvertTracker.logSdkResponse(mAdvId, advert.getSdkId(), 1, s);
                    doShowFail();
                }

                @Override
                public void onBannerAdLoad(TTBannerAd ad) {
                    // Success is signalled before the SDK's banner view is attached. This starts
                    // the carousel timer and makes the main layout visible.
                    doShowSuccess();

                    mImageLayout.removeAllViews();
                    invalidate();
                    mImageLayout.addView(ad.getBannerView(), mAdLp);

                    if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        ad.setDownloadListener(TTAdHelper.createDownloadListener(mAdvId, mActivity));
                    }
                    ad.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int i) {
                            AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                            doLoadAd(2000);
                        }

                        @Override
                        public void onAdShow(View view, int i) {
                            WvLogger.i3(TAG, "TTSDK ad Show:" + i);
                            if (GlobalApp.getInstance().isDebug()) {
                                AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 3, null);
                            }
                        }
                    });
                    // Picking a dislike reason removes the banner and asks for a replacement after
                    // 2 s. Cancelling leaves the banner in place.
                    ad.setShowDislikeIcon(new TTAdDislike.DislikeInteractionCallback() {
                        @Override
                        public void onSelected(int position, String value) {
                            //用户选择不喜欢原因后，移除广告展示
                            destroyBanner(true);
                            doLoadAd(2000);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });

                    sendReportEvent(advert, 1);
                }
            });
        }
    }

    /**
     * 点点开获取
     */
    private void showDianGuan(final AdvertData advert) {
        // Without a factory the method returns without showing anything or scheduling a reload.
        ICliFactory adFactory = com.ixneren.ads.click.AdClickHandler.getFactory(mActivity);
        if (adFactory == null) {
            return;
        }
        String sdkKey = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        // For GG-30 the key depends on the DIAN_GUAN variant. Unknown variants fall back to the
        // first key, and other slots use the generic banner key.
        if (sdkKey.isEmpty()) {
            if ("GG-30".equals(mAdvId)) {
                if ("DIAN_GUAN".equals(advert.getSdkId())) {
                    sdkKey = mActivity.getString(R.string.dg_read_banner_new_id);
                } else if ("DIAN_GUAN_2".equals(advert.getSdkId())) {
                    sdkKey = mActivity.getString(R.string.dg_read_banner_new_id_2);
                } else if ("DIAN_GUAN_3".equals(advert.getSdkId())) {
                    sdkKey = mActivity.getString(R.string.dg_read_banner_new_id_3);
                } else {
                    sdkKey = mActivity.getString(R.string.dg_read_banner_new_id);
                }
            } else {
                sdkKey = mActivity.getString(R.string.dg_banner_id);
            }
        }

        if (!TextUtils.isEmpty(sdkKey)) {
            AdvertTracker.reportLoadResult(advert, sdkKey, "默认");
            final AdRequest request = adFactory.getADRequest();
            request.bindAdContentListener(new ICliUtils.AdContentListener() {
                @Override
                public void onContentDelivered(final ICliBundle bundle) {
                    // Content may be delivered after the activity has gone. In that case the
                    // result is dropped, and otherwise the view work is moved to the UI thread.
                    if (mActivity == null || mActivity.isFinishing()) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bundle != null) {
                                WvLogger.w(TAG, "DianGuan Delivered:" + bundle.lastError + "     " + bundle.DataContent);

                                // An empty lastError means usable content. A non-empty one is
                                // reported as errortype:1, and a null bundle as errortype:2.
                                if (TextUtils.isEmpty(bundle.lastError)) {
                                    addDianGuanView(advert, request, bundle);
                                } else {
                                    doShowFail();
                                    sendReportEvent(advert, 0, "errortype:1", "sdkre:" + bundle.lastError);
                                    AdvertTracker.logSdkResponse(mAdvId, advert.getSdkId(), 1, bundle.lastError);
                                }
                            } else {
                                doShowFail();
                                AdvertTracker.logSdkResponse(mAdvId, advert.getSdkId(), 1, null);
                                sendReportEvent(advert, 0, "errortype:2", "sdkre:0");
                            }
                        }
                    });
                }
            });
            // The content listener is bound before the request is invoked, so it is already in
            // place when the request delivers content.
            request.InvokeADV(sdkKey, 1, mBannerHeight, mBannerWidth);
        }
    }

    /**
     * Builds the view for delivered DianGuan content and wires the click. It runs on the UI thread
     * because of the runOnUiThread in showDianGuan.
     */
    private void addDianGuanView(final AdvertData advert, final AdRequest request, final ICliBundle bundle) {
        View dgView = null;
        // Only DataType 1 with at least one bitmap URL is displayable. Anything else is reported
        // as errortype:3 and counted with reportFail.
        if (bundle.DataType == 1 && bundle.bmpurlarr != null
                && bundle.bmpurlarr.length >= 1) {

            // DataContent 1 or 3 uses the feed view, and 2 uses a plain stretched image of the
            // first URL. Any other value leaves dgView null, which falls through to doShowFail
            // without a report.
            if (bundle.DataContent == 1 ||
                    bundle.DataContent == 3) {
                mFeedsBannerView = new FeedsBannerView(bundle, mAdvId);
                dgView = mFeedsBannerView;
            } else if (bundle.DataContent == 2) {
                ImageView giView = new ImageView(mActivity);
                dgView = giView;
                giView.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.getInstance().displayImage(bundle.bmpurlarr[0], giView);
            }
            if (dgView != null) {
                // The network's own show report and the app's show event are both sent before the
                // view is attached.
                request.onShowedReport();
                sendReportEvent(advert, 1);

                mImageLayout.removeAllViews();
                invalidate();
                mImageLayout.addView(dgView, mAdLp);
                // The click listener goes on the container, so a tap anywhere on the banner is
                // handled. It reports the click, credits the earn-money task with a DIANGUAN_
                // source built from the first image URL, and reloads after 2 s.
                mImageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.ixneren.ads.click.AdClickHandler.handleClick(mActivity, request, bundle);
                        AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                        doEarnIntegral("DIANGUAN_" + bundle.bmpurlarr[0]);
                        doLoadAd(2000);
                    }
                });
                doShowSuccess();
            } else {
                doShowFail();
            }
        } else {
            doShowFail();
            sendReportEvent(advert, 0, "errortype:3", "sdkre:0");
            AdvertTracker.reportFail(mAdvId, advert);
        }
    }

    /**
     * Style depends on the slot: GG-30, GG-40 and GG-56 use 2, GG-45 and GG-57 through GG-61 use
     * 3, and every other slot uses 1. For example, GG-58 requests style 3.
     */
    private void showTTApi(final AdvertData advert) {
        int style = 1;

        if ("GG-30".equals(mAdvId)
                || "GG-40".equals(mAdvId)
                || "GG-56".equals(mAdvId)) {
            style = 2;
        } else if ("GG-45".equals(mAdvId)
                || "GG-57".equals(mAdvId)
                || "GG-58".equals(mAdvId)
                || "GG-59".equals(mAdvId)
                || "GG-60".equals(mAdvId)
                || "GG-61".equals(mAdvId)) {
            style = 3;
        }

        String sdkKey = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        // An empty configured app key falls back to the bundled TT app id.
        String appKey = AdManager.getAdAppKey(advert.getSdkId());
        if (appKey.isEmpty()) {
            appKey = mActivity.getString(R.string.tt_app_id);
        }
        // TT_API has fallbacks for GG-3, GG-30 and every other slot. TT_API_02 and TT_API_03 have
        // fallbacks only for GG-30, so on other slots the key stays empty and nothing is
        // requested.
        if (sdkKey.isEmpty()) {
            if ("TT_API".equals(advert.getSdkId())) {
                if ("GG-3".equals(mAdvId)) {
                    sdkKey = mActivity.getString(R.string.tt_shelf_banner_id);
                } else if ("GG-30".equals(mAdvId)) {
                    sdkKey = mActivity.getString(R.string.tt_read_banner_id);
                } else {
                    sdkKey = mActivity.getString(R.string.tt_banner_id);
                }
            } else if ("TT_API_02".equals(advert.getSdkId())) {
                if ("GG-30".equals(mAdvId)) {
                    sdkKey = mActivity.getString(R.string.tt02_read_banner_id);
                }
            } else if ("TT_API_03".equals(advert.getSdkId())) {
                if ("GG-30".equals(mAdvId)) {
                    sdkKey = mActivity.getString(R.string.tt03_read_banner_id);
                }
            }
        }
        if (!TextUtils.isEmpty(sdkKey) && !TextUtils.isEmpty(appKey)) {
            AdvertTracker.reportLoadResult(advert, sdkKey, appKey);
            TTApiClient.loadBanner(sdkKey, appKey, style, new TtApiCallback() {
                @Override
                public void onResult(final TtApiAd ttAd, int error) {
                    // Results that arrive after the activity has gone are dropped.
                    if (mActivity == null || mActivity.isFinishing()) {
                        return;
                    }
                    // A missing ad or an empty image list is a failure, classified by the returned
                    // error code.
                    if (ttAd == null || ttAd.getImageList() == null || ttAd.getImageList().isEmpty()) {
                        doShowFail();
                        if (20001 == error) {
                            sendReportEvent(advert, 0, "errortype:3", "sdkre:" + error);
                        } else {
                            sendReportEvent(advert, 0, "errortype:1", "sdkre:" + error);
                        }
                        AdvertTracker.logSdkResponse(mAdvId, advert.getSdkId(),
                                1, (error + ""));
                        return;
                    }
                    // Reuses an image view with the banner image id if the layout already has one.
                    // Otherwise it creates a stretched image view and adds it.
                    ImageView imageView = (ImageView) mImageLayout.findViewById(R.id.banner_ad_image_view);
                    if (imageView == null) {
                        imageView = new ImageView(mActivity);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        invalidate();
                        mImageLayout.addView(imageView, mAdLp);
                    }
                    final String imagePath = ttAd.getImageUrl();
                    if (!TextUtils.isEmpty(imagePath)) {
                        // The show tracking URLs are hit as soon as a non-empty image URL exists,
                        // before the image has finished loading.
                        TTApiClient.reportUrls(ttAd.getShowUrls());
                        if (GlobalApp.getInstance().isDebug()) {
                            AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 3, null);
                        }
                        ImageLoader.getInstance().displayImage(
                                imagePath, imageView,
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view,
                                                                FailReason failReason) {
                                        // An image download failure is reported with the API's
                                        // error code from the original request, not the loader's
                                        // failure reason.
                                        sendReportEvent(advert, 0, "errortype:1", "sdkre:" + error);
                                        doShowFail();
                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view,
                                                                  Bitmap bitmap) {
                                        sendReportEvent(advert, 1);
                                        doShowSuccess();
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s,
                                                                   View view) {

                                    }
                                });
                        imageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // A click hands the ad to TTApiClient, reports it, credits the
                                // earn task with a TT_Api_ source built from the ad id, and
                                // reloads after 2 s.
                                TTApiClient.handleAdClick(mActivity, ttAd);
                                AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                                doEarnIntegral("TT_Api_" + ttAd.getId());
                                doLoadAd(2000);
                            }
                        });
                    } else {
                        doShowFail();
                        if (20001 == error) {
                            sendReportEvent(advert, 0, "errortype:3", "sdkre:" + error);
                        } else {
                            sendReportEvent(advert, 0, "errortype:1", "sdkre:" + error);
                        }
                    }
                }
            });
        }
    }

    /**
     * 腾讯信息流广告
     */
    private void showGDTFeeds(final AdvertData advert) {
        String appKey = AdManager.getAdAppKey(advert.getSdkId());
        // An empty configured app key falls back to the bundled GDT app id. The slot then picks
        // the feed key: GG-3 and GG-4 share the shelf key, GG-30 and GG-14 have their own, and
        // other slots use the generic key.
        if (appKey.isEmpty()) {
            appKey = mActivity.getString(R.string.gdt_app_id);
        }
        String sdkKey = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (sdkKey.isEmpty()) {
            if ("GG-3".equals(mAdvId)
                    || "GG-4".equals(mAdvId)) {
                sdkKey = mActivity.getString(R.string.gdt_shelf_feeds_banner_id);
            } else if ("GG-30".equals(mAdvId)) {
                sdkKey = mActivity.getString(R.string.gdt_read_feeds_banner_id);
            } else if ("GG-14".equals(mAdvId)) {
                sdkKey = mActivity.getString(R.string.gdt_book_detail_feeds_banner_id);
            } else {
                sdkKey = mActivity.getString(R.string.gdt_feeds_banner_id);
            }
        }
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(sdkKey)) {
            AdvertTracker.reportLoadResult(advert, sdkKey, appKey);
            mGdtNativeAd = new NativeAD(mActivity, appKey, sdkKey, new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    if (list == null || list.isEmpty()) {
                        WvLogger.e(TAG, "GDT NativeAD initFeedsBanner onADLoaded empty");
                        doShowFail();
                        sendReportEvent(advert, 0, "errortype:2", "sdkre:0");
                        return;
                    }
                    WvLogger.i3(TAG, "GDT NativeAD initFeedsBanner onADLoaded:" + list.size());
                    // Only the first native ad is used.
                    final NativeADDataRef ad = list.get(0);

                    doShowSuccess();
                    mImageLayout.removeAllViews();
                    WvLogger.d3("AdBannerUtil", "url: " + ad.getIconUrl());
                    WvLogger.d3("AdBannerUtil", "title: " + ad.getTitle());
                    WvLogger.d3("AdBannerUtil", "des: " + ad.getDesc());

                    mFeedsBannerView = new FeedsBannerView(ad, mAdvId);
                    invalidate();
                    mImageLayout.addView(mFeedsBannerView, mAdLp);
                    mImageLayout.postInvalidate();
                    // Exposure is reported to the SDK with the container as soon as the feed view
                    // is attached.
                    ad.onExposured(mImageLayout);
                    sendReportEvent(advert, 1);

                    mImageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ad.onClicked(v);
                            AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                            doEarnIntegral(ad.getIconUrl());
                            doLoadAd(2000);
                        }
                    });
                }

                @Override
                public void onNoAD(AdError error) {
                    if (error != null) {
                        // Code 5004 is reported as errortype:3 and other codes as errortype:1. A
                        // null error counts as errortype:1 with code 0.
                        if (5004 == error.getErrorCode()) {
                            sendReportEvent(advert, 0, "errortype:3", "sdkre:" + error.getErrorCode());
                        } else {
                            sendReportEvent(advert, 0, "errortype:1", "sdkre:" + error.getErrorCode());
                        }
                        WvLogger.e(TAG, String.format(mAdvId + " showGDTFeeds, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 2,
                                (error.getErrorCode() + ", " + error.getErrorMsg()));
                    } else {
                        sendReportEvent(advert, 0, "errortype:1", "sdkre:0");
                    }
                    doShowFail();
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                    WvLogger.i3(TAG, "GDT NativeAD initFeedsBanner onADStatusChanged");
                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError error) {
                    if (error != null) {
                        WvLogger.e(TAG, String.format(mAdvId + " showGDTFeeds, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(),
                                1, (error.getErrorCode() + ", " + error.getErrorMsg()));
                    }
                    doShowFail();
                    // Per-ad errors after loading also end the banner and enter the backoff retry.
                    sendReportEvent(advert, 0, "errortype:1", "sdkre:" + (error != null ? error.getErrorCode() : 0));
                }
            });
            mGdtNativeAd.loadAD(1);
        }
    }

    /**
     * 腾讯广告
     */
    private void showGDT(final AdvertData advert) {
        // Both the app key and the banner key fall back to bundled GDT ids when nothing is
        // configured.
        String appKey = AdManager.getAdAppKey(advert.getSdkId());
        if (appKey.isEmpty()) {
            appKey = mActivity.getString(R.string.gdt_app_id);
        }
        String sdkKey = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (sdkKey.isEmpty()) {
            sdkKey = mActivity.getString(R.string.gdt_banner_id);
        }
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(sdkKey)) {
            AdvertTracker.reportLoadResult(advert, sdkKey, appKey);
            mGdtBannerView = new BannerView(mActivity, ADSize.BANNER, appKey, sdkKey);
            // 未配置轮播时间时由广告自身每 30 秒刷新，否则关闭自身刷新
            mGdtBannerView.setRefresh(advert.getCarouselTime() <= 0 ? 30 : 0);
            mGdtBannerView.setADListener(new BannerADListener() {
                @Override
                public void onNoAD(AdError error) {
                    if (error != null) {
                        if (5004 == error.getErrorCode()) {
                            sendReportEvent(advert, 0, "errortype:3", "sdkre:" + error.getErrorCode());
                        } else {
                            sendReportEvent(advert, 0, "errortype:1", "sdkre:" + error.getErrorCode());
                        }
                        WvLogger.e(TAG, String.format(mAdvId + " showGDT, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(),
                                2, (error.getErrorCode() + ", " + error.getErrorMsg()));
                    } else {
                        sendReportEvent(advert, 0, "errortype:1", "sdkre:0");
                    }
                    doShowFail();
                }

                @Override
                public void onADReceiv() {
                    WvLogger.i3(TAG, "GDTUtils initBanner onADReceiv ");
                    doShowSuccess();

                    // onADReceiv only finds the view null if the banner was torn down in the
                    // meantime. In that case the show is reported as failed with errortype:2, yet
                    // doShowSuccess has already run.
                    if (mGdtBannerView != null) {
                        BannerAdManager.getInstance().showBanner(mImageLayout, mClosedLayout, mGdtBannerView, false);
                        sendReportEvent(advert, 1);
                    } else {
                        sendReportEvent(advert, 0, "errortype:2", "sdkre:0");
                    }
                }

                /**
                 * 广告曝光
                 */
                @Override
                public void onADExposure() {
                    WvLogger.i3(TAG, "GDTUtils initBanner onADExposure ");
                    if (GlobalApp.getInstance().isDebug()) {
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 3, null);
                    }
                }

                @Override
                public void onADClosed() {
                    WvLogger.i3(TAG, "GDTUtils initBanner onADClosed ");
                }

                @Override
                public void onADClicked() {
                    WvLogger.i3(TAG, "GDTUtils initBanner onADClicked ");
                    if (mActivity != null) {
                        AdvertTracker.reportClickEvent(mActivity, mAdvId, advert);
                        // The click source is the sdk id plus a random digit from 0 to 4. For
                        // example, GDT plus 3 gives GDT3.
                        doEarnIntegral(advert.getSdkId() + new Random().nextInt(5));
                        doLoadAd(2000);
                    }
                }

                @Override
                public void onADLeftApplication() {
                    WvLogger.i3(TAG, "GDTUtils initBanner onADLeftApplication ");
                }

                @Override
                public void onADOpenOverlay() {
                    WvLogger.i3(TAG, "GDTUtils initBanner onADOpenOverlay ");
                }

                @Override
                public void onADCloseOverlay() {
                    WvLogger.i3(TAG, "GDTUtils initBanner onADCloseOverlay ");
                }
            });

            /* 发起广告请求，收到广告数据后会展示数据 */
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            invalidate();
            // The banner view is attached before loadAD is called. No removeAllViews is needed
            // because destroyBanner at the start of showBanner already emptied the layout.
            mImageLayout.addView(mGdtBannerView, lp);
            mGdtBannerView.loadAD();
        }
    }

    /**
     * 自投广告
     */
    private void showZT(final AdvertData advert) {
        // An advert without an image URL shows nothing and schedules no reload.
        if (!TextUtils.isEmpty(advert.getImageUrl())) {
            View advView;
            // Gif files are played by GifView from the local cache, so they have to be downloaded
            // first. Other images go through ImageLoader.
            if (FileUtils.isGifFile(advert.getImageUrl())) { // gif
                GifView gifView = new GifView(mActivity);
                advView = gifView;

                invalidate();
                mImageLayout.addView(advView, mAdLp);
                mImageLayout.postInvalidate();
                // A cached gif is shown and reported immediately.
                if (FileUtils.isCached(advert.getImageUrl())) {
                    doShowSuccess();
                    AdvertTracker.reportShow(mActivity, mAdvId, advert);
                    gifView.setMovie(FileUtils.buildCachePath(advert.getImageUrl()));
                } else {
                    // The URL tag lets the download callback find this exact view later.
                    gifView.setTag(advert.getImageUrl());
                    AdManager.queueAdDownload(advert.getImageUrl(), new AdManager.DownloadCallback() {
                        @Override
                        public void onDownloadComplete(String url, boolean succ) {
                            // The result is applied only if the finished URL matches this advert
                            // and a GifView with that tag is still in the layout. If the banner
                            // has been replaced in the meantime, the lookup fails and the result
                            // is ignored.
                            if (advert.getImageUrl().equals(url)) {
                                View childView = mImageLayout.findViewWithTag(url);
                                if (childView != null && childView instanceof GifView) {
                                    if (succ) {
                                        AdvertTracker.reportShow(mActivity, mAdvId, advert);
                                        doShowSuccess();
                                        ((GifView) childView).setMovie(FileUtils.buildCachePath(advert.getImageUrl()));
                                    } else {
                                        // A failed gif download hides the banner without
                                        // scheduling a retry.
                                        destroyBanner(true);
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                ImageView imageView = new ImageView(mActivity);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                advView = imageView;
                ImageLoader.getInstance().displayImage(advert.getImageUrl(), imageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // A failed image load is counted as a failure and hides the banner. No
                        // retry is scheduled.
                        AdvertTracker.reportFail(mAdvId, advert);
                        destroyBanner(true);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        AdvertTracker.reportShow(mActivity, mAdvId, advert);
                        doShowSuccess();
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
                invalidate();
                mImageLayout.addView(advView, mAdLp);
                mImageLayout.postInvalidate();
            }
            // A click on a self-served advert is handed to AdClickHandler.handleAdExposure with
            // the advert, then a replacement is requested after 2 s.
            advView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdClickHandler.handleAdExposure(mActivity, advert, null);
                    doLoadAd(2000);
                }
            });
        }
    }

    /**
     * Reports a click to the earn-money task only when the host activity implements
     * EarnStatusProvider and its integral index equals the earn-money task source. A null source
     * is sent as an empty string.
     */
    private void doEarnIntegral(String source) {
        if (mActivity != null && mActivity instanceof EarnStatusProvider) {
            int integralExcIdx = ((EarnStatusProvider) mActivity).getIntegral();
            int readOrDownload = ((EarnStatusProvider) mActivity).getStatus();
            if (integralExcIdx == AdClickHandler.SOURCE_EARN_MONEY_TASK) {
                AdClickReporter.reportClick(readOrDownload, 0, 9, source == null ? "" : source);
            }
        }
    }

    /**
     * Pausing hides the banner and cancels the pending reload, so nothing runs until onResume.
     */
    public void onPause() {
        isPaused = true;
        destroyBanner(true);
    }

    /**
     * Only sets the flag and leaves the current banner and any pending reload in place.
     * loadAdRunnable checks the flag, so a reload that fires while paused does not dispatch.
     */
    public void onPauseInList() {
        isPaused = true;
    }

    /**
     * Acts only after a pause. It clears the failure count so backoff restarts at 100 ms, then
     * requests an advert immediately through doLoadAd(0).
     */
    public void onResume() {
        if (isPaused) {
            isPaused = false;
            mFailCount = 0;
            doLoadAd(0);
        }
    }

    /**
     * Releases every network object and empties the container. With removeAll true it also hides
     * the main layout and calls onAdClosed. showBanner calls it with false so a swap does not fire
     * onAdClosed.
     */
    private void destroyBanner(boolean removeAll) {
        if (mGdtBannerView != null) {
            mGdtBannerView.setADListener(null);
            mGdtBannerView.destroy();
            mGdtBannerView = null;
        }
        if (mFeedsBannerView != null) {
            // The feed view's onAttach is called before the reference is dropped.
            mFeedsBannerView.onAttach();
            mFeedsBannerView = null;
        }
        if (mGdtNativeAd != null) {
            mGdtNativeAd = null;
        }
        if (baiduAdView != null) {
            baiduAdView.a();
            baiduAdView = null;
        }
        if (mTTAdNative != null) {
            mTTAdNative = null;
        }
        if (mBaiduUrlWebView != null) {
            // The WebView is detached from its parent before it is stopped, cleared and destroyed.
            ViewParent parent = mBaiduUrlWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mBaiduUrlWebView);
            }
            mBaiduUrlWebView.stopLoading();
            mBaiduUrlWebView.getSettings().setJavaScriptEnabled(false);
            mBaiduUrlWebView.clearHistory();
            mBaiduUrlWebView.clearView();
            mBaiduUrlWebView.removeAllViews();
            mBaiduUrlWebView.destroy();
            mBaiduUrlWebView = null;
        }
        if (mHandler != null) {
            // Cancels any pending reload. Every path that wants another request after tearing down
            // has to call doLoadAd afterwards.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mImageLayout != null) {
            mImageLayout.removeAllViews();
            mImageLayout.setClipEnabled(false);
        }
        // Only a full removal hides the layout and notifies the listener.
        if (removeAll && mMainLayout != null) {
            mMainLayout.setVisibility(View.GONE);
            if (mListener != null) {
                mListener.onAdClosed();
            }
        }
    }

    /**
     * 显示失败
     */
    final void doShowFail() {
        // Backoff sequence: the first failure retries after 100 ms, the second after 10000 ms,
        // then 20000, 40000, 80000 and so on, doubling each time until a success or onResume
        // resets the count.
        destroyBanner(true);
        if (mFailCount == 0) {
            mRetryTime = 100;
        } else if (mFailCount == 1) {
            mRetryTime = 10000;
        } else {
            mRetryTime *= 2;
        }
        mFailCount++;
        WvLogger.d3(TAG, "fail times:" + mFailCount + ", next request:" + mRetryTime);
        doLoadAd(mRetryTime);
    }

    /**
     * 显示成功
     */
    final void doShowSuccess() {
        // Resets the backoff, shows the layout and schedules the carousel reload after
        // mRecyleTime. Several loaders call this before their view is attached.
        mFailCount = 0;
        mMainLayout.setVisibility(View.VISIBLE);
        doLoadAd(mRecyleTime);
        if (mListener != null) {
            mListener.onAdShown();
        }
    }

    /**
     * Sets the pause flag first so no callback schedules a new request. It then tears down,
     * releases the click handler and sets the activity and handler to null, which makes later
     * doLoadAd calls no-ops.
     */
    public void destroy() {
        isPaused = true;
        destroyBanner(true);
        com.ixneren.ads.click.AdClickHandler.release(mActivity);
        mActivity = null;
        mHandler = null;
    }

    /**
     * Always cancels the previous pending request first, so only the most recent schedule
     * survives. A zero or negative delay dispatches synchronously. Nothing happens while paused or
     * after destroy.
     */
    final void doLoadAd(long delayMills) {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            if (!isPaused) {
                if (delayMills <= 0) {
                    AdManager.dispatchAdvert(mAdvId, mCurrId);
                } else {
                    mHandler.postDelayed(loadAdRunnable, delayMills);
                }
            }
        }
    }

    private Runnable loadAdRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks the flag again at run time, because onPauseInList sets it without cancelling
            // the posted runnable.
            if (!isPaused) {
                AdManager.dispatchAdvert(mAdvId, mCurrId);
            }
        }
    };

    /**
     * Action 1 records a show through reportShow. Any other action logs a tracking event whose ext
     * JSON combines the ad id with the given key:value strings. A null advert is ignored.
     */
    final void sendReportEvent(AdvertData advert, int requestAction, String... kv) {
        if (advert != null) {
            String ext = AdvertTracker.buildExtJson(advert.getAdId(), kv);
            if (1 == requestAction) {
                AdvertTracker.reportShow(mActivity, advert.getAdvId(), advert);
            } else {
                AdvertTracker.logTrackEvent(advert, ext);
            }
        }
    }

    /**
     * 日夜间切换
     */
    public void handleNightStyleChanged() {
        // Only the Baidu URL advert depends on day or night mode, through its font parameters, so
        // only that advert is reloaded immediately.
        if (mBaiduUrlWebView != null) {
            doLoadAd(0);
        }
    }

    /**
     * 刷新广点通头条
     */
    final void invalidate() {
        // Repaints the reader's widget when the host is a ReadActivity. For any other host
        // activity it does nothing.
        if (mActivity != null) {
            if (mActivity instanceof ReadActivity) {
                ((ReadActivity) mActivity).getZLWidget().repaint();
            }
        }
    }
}
