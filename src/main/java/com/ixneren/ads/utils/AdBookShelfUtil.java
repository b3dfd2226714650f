/*
 * Loads one bookshelf native ad for an activity from the ad network that the AdvertData's sdk id
 * names. The outcome goes out through MessageCenter as what 1031 with the advert on success, or
 * 1032 with no payload on failure. Each loader method first resolves a placement id from
 * AdManager, falling back to a string resource, and records the attempt with AdvertTracker. It
 * then replaces any loader kept in a field and requests ads. The callback uses only the first
 * result, copying its image URL and raw ad object into the AdvertData before broadcasting it
 * locally. destroy() detaches the activity, so later calls to showAd return early.
 */
package com.ixneren.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ak.torch.shell.TorchAd;
import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;
import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.SimpleAdListener;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.reader.util.MessageCenter;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

import org.json.JSONException;

@SuppressLint({"DefaultLocale"})
public class AdBookShelfUtil {
    private static final String TAG = AdBookShelfUtil.class.getSimpleName();
    // Set in the constructor and cleared by destroy(). showAd refuses to start while it is null or
    // finishing, and the success callbacks of the BaiduNative, Torch and NativeAD loaders check it
    // again.
    private Activity mActivity;
    private NativeAD mGDTAd;
    // Kept so the next Torch request, or destroy(), can destroy this loader.
    private TorchNativeAdLoader mTorchNatriveloader;
    private BaiduNative mBaiduNative;
    // Created on the first TT request and reused afterwards, while the other three loaders are
    // rebuilt on every request.
    private TTAdNative mTTAdNative;

    public AdBookShelfUtil(Activity activity) {
        this.mActivity = activity;
    }

    // Routes a visible type-4 advert to a network loader by its sdk id prefix. Other visible
    // adverts are passed straight on, and invisible ones count as failures.
    public void showAd(final AdvertData advert) {
        // These guards return silently, with no 1032 message.
        if (mActivity == null || mActivity.isFinishing() || advert == null) return;
        if (advert.isVisiable()) {
            if (advert.getAdType() == 4) {
                // An exact "GDT" or any id starting with "GDT_SDK" goes to NativeAD. getSdkId must
                // be non-null here, because the later startsWith calls would throw on null. A
                // type-4 advert whose id matches no prefix sends no message at all.
                if ("GDT".equals(advert.getSdkId()) || advert.getSdkId().startsWith("GDT_SDK")) {
                    showGDT(advert);
                } else if (advert.getSdkId().startsWith("JUXIAO")) {
                    showJuxiao(advert);
                } else if (advert.getSdkId().startsWith("BAI_DU")) {
                    showBaidu(advert);
                } else if (advert.getSdkId().startsWith("TT_SDK")) {
                    // No listener is passed, so the TT path reports only through MessageCenter.
                    showTTSdk(advert, null);
                }
            } else {
                // Non-type-4 adverts skip every SDK and go out as 1031 at once. They use
                // dispatchMessage, while the SDK success paths use broadcastLocally.
                Message msg = Message.obtain();
                msg.obj = advert;
                msg.what = 1031;
                MessageCenter.dispatchMessage(msg);
            }
        } else {
            doAdFail();
        }
    }

    // Loads through BaiduNative. The listener is given to the constructor, so it is in place
    // before makeRequest starts.
    private void showBaidu(final AdvertData advert) {
        // The configured placement id is used unless AdManager returns an empty string; in that
        // case the bundled bookshelf id is used.
        String baiduId = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (baiduId.isEmpty()) {
            baiduId = mActivity.getString(R.string.baidu_book_shelf_id);
        }
        // The attempt is recorded before any request, so it is logged even when loading fails
        // later.
        AdvertTracker.reportLoadResult(advert, baiduId, "");
        // The previous BaiduNative gets a() called on it and is dropped before the new one is
        // made, so only one is held at a time.
        if (mBaiduNative != null) {
            mBaiduNative.a();
            mBaiduNative = null;
        }
        mBaiduNative = new BaiduNative(mActivity, baiduId,
                new BaiduNative.BaiduNativeNetworkListener() {
                    @Override
                    public void onNativeLoad(List<NativeResponse> list) {
                        if (mActivity == null || mActivity.isFinishing()) return;
                        // Success needs a non-empty list whose first element returns true from
                        // a(mActivity). Anything else is handled as a failure and reported to the
                        // tracker.
                        if (list != null && !list.isEmpty() && list.get(0).a(mActivity)) {
                            NativeResponse nrAd = list.get(0);
                            // Only the first response is used. Its d() value becomes the image
                            // URL, and the response itself is stored as extra so receivers of 1031
                            // can reach it.
                            advert.setImageUrl(nrAd.d());
                            advert.setExtra(nrAd);
                            Message msg = Message.obtain();
                            msg.what = 1031;
                            msg.obj = advert;
                            MessageCenter.broadcastLocally(msg);
                        } else {
                            doAdFail();
                            AdvertTracker.reportFail(advert.getAdvId(), advert);
                        }
                    }

                    @Override
                    public void onNativeFail(NativeErrorCode nativeErrorCode) {
                        // A failed load sends 1032, marks the advert failed, and logs the error
                        // code's enum name with the argument 1.
                        doAdFail();
                        AdvertTracker.reportFail(advert.getAdvId(), advert);
                        // 上报：加载失败。（某个SDK上报）
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(),
                                1, nativeErrorCode.name());
                    }
                });
        final RequestParameters instance = new RequestParameters.Builder()
                .c(1)
                .a();
        mBaiduNative.makeRequest(instance);
    }

    // Uses dispatchMessage with what 1032 and no obj, so receivers learn that a load failed but
    // not which advert it was.
    private void doAdFail() {
        Message msg = Message.obtain();
        msg.what = 1032;
        MessageCenter.dispatchMessage(msg);
    }

    // Loads through the Torch native loader. The same placement fallback and tracking come first,
    // then a network check decides whether a request is made at all.
    private void showJuxiao(final AdvertData advertData) {
        String jx_shelf_id = AdManager.getAdField(advertData.getSdkId(), advertData.getAdvId());
        if (jx_shelf_id.isEmpty()) {
            jx_shelf_id = mActivity.getString(R.string.jx_shelf_id);
        }
        // If both the configured id and the resource are empty, the method returns without sending
        // 1032.
        if (!TextUtils.isEmpty(jx_shelf_id)) {
            // 上报：加载广告
            AdvertTracker.reportLoadResult(advertData, jx_shelf_id, "");
            // Any earlier loader is destroyed before a new one is built for this placement.
            if (mTorchNatriveloader != null) {
                mTorchNatriveloader.destroy();
                mTorchNatriveloader = null;
            }
            TorchAdSpace torchAdSpace = new TorchAdSpace(jx_shelf_id);
            // With no network, no loader is created and 1032 is sent at once. The load attempt has
            // already been recorded above.
            if (com.ixneren.readerapi.utils.DeviceUtils.isNetworkAvailable() && mTorchNatriveloader == null) {
                mTorchNatriveloader = TorchAd.getNativeAdLoader(mActivity,
                        new TorchAdLoaderListener<TorchNativeAd>() {
                            @Override
                            public void onAdLoadSuccess(List<TorchNativeAd> list) {
                                if (mActivity == null || mActivity.isFinishing()) return;
                                if (list != null && !list.isEmpty()) {
                                    TorchNativeAd torchNativeAd = list.get(0);
                                    if (torchNativeAd != null) {
                                        // If "contentimg" is missing, the JSONException is
                                        // printed, the image URL is set to null, and the ad still
                                        // goes out as a success.
                                        String imgJso = null;
                                        try {
                                            imgJso = torchNativeAd.getContent().getString("contentimg");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        advertData.setImageUrl(imgJso);
                                        advertData.setExtra(torchNativeAd);

                                        Message msg = Message.obtain();
                                        msg.what = 1031;
                                        msg.obj = advertData;
                                        MessageCenter.broadcastLocally(msg);
                                    } else {
                                        // A null first element sends 1032 but skips reportFail. An
                                        // empty list calls both.
                                        doAdFail();
                                    }
                                } else {
                                    doAdFail();
                                    AdvertTracker.reportFail(advertData.getAdvId(), advertData);
                                }
                            }

                            @Override
                            public void onAdLoadFailed(int code, String msg) {
                                // Load failure sends 1032, marks the advert failed, and logs the
                                // numeric code as a string with the argument 1.
                                doAdFail();
                                AdvertTracker.reportFail(advertData.getAdvId(), advertData);
                                Log.e(TAG, "JX getShelf  initFeedData onADLoaded onNativeAdLoadFailed"
                                        + ",code:" + code + ",msg:" + msg);
                                // 上报：加载失败。（某个SDK上报）
                                AdvertTracker.logSdkResponse(advertData.getAdvId(), advertData.getSdkId(),
                                        1, code + "");
                            }
                        }, torchAdSpace);
                // Loading starts only after the listener and ad space are bound in
                // getNativeAdLoader.
                if (mTorchNatriveloader != null) {
                    mTorchNatriveloader.loadAds();
                }
            } else {
                doAdFail();
            }
        }
    }

    // Loads through NativeAD. This path needs both an app key and a placement id, and each has its
    // own resource fallback. If either is still empty, nothing is loaded and no 1032 is sent.
    private void showGDT(final AdvertData advertData) {
        String gdtAppId = AdManager.getAdAppKey(advertData.getSdkId());
        if (gdtAppId.isEmpty()) {
            gdtAppId = mActivity.getString(R.string.gdt_app_id);
        }
        String gdtPositionId = AdManager.getAdField(advertData.getSdkId(), advertData.getAdvId());
        if (gdtPositionId.isEmpty()) {
            gdtPositionId = mActivity.getString(R.string.gdt_feed_id);
        }
        if (!TextUtils.isEmpty(gdtAppId) && !TextUtils.isEmpty(gdtPositionId)) {
            // 上报：加载广告
            AdvertTracker.reportLoadResult(advertData, gdtPositionId, gdtAppId);
            if (mGDTAd != null) {
                // The old NativeAD is only dropped; no method is called on it before it is
                // replaced.
                mGDTAd = null;
            }
            mGDTAd = new NativeAD(mActivity, gdtAppId, gdtPositionId, new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    // After destroy() the activity is null, so a late load is ignored here.
                    if (mActivity == null || mActivity.isFinishing()) return;
                    if (list != null && !list.isEmpty()) {
                        WvLogger.i3(TAG, "GDT NativeAD initFeedData onADLoaded" + list.toString());
                        final NativeADDataRef adItem = list.get(0);
                        if (adItem != null) {
                            advertData.setImageUrl(adItem.getImgUrl());
                            advertData.setExtra(adItem);

                            Message msg = Message.obtain();
                            msg.what = 1031;
                            msg.obj = advertData;
                            MessageCenter.broadcastLocally(msg);
                        } else {
                            doAdFail();
                        }
                    } else {
                        doAdFail();
                        AdvertTracker.reportFail(advertData.getAdvId(), advertData);
                    }
                }

                @Override
                public void onNoAD(AdError error) {
                    // onNoAD always sends 1032 and marks the failure, but it logs the SDK response
                    // with argument 2 only when error is non-null.
                    doAdFail();
                    AdvertTracker.reportFail(advertData.getAdvId(), advertData);

                    if (error != null) {
                        WvLogger.e(TAG, String.format("showGDT, error code: %d, " +
                                "error msg: %s", error.getErrorCode(), error.getErrorMsg()));
                        // 上报：加载失败。（某个SDK上报）
                        AdvertTracker.logSdkResponse(advertData.getAdvId(), advertData.getSdkId(),
                                2, error.getErrorCode() + "");
                    }
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                    // Status changes are only logged and change nothing in the advert.
                    WvLogger.i3(TAG, "GDT NativeAD initFeedData onADStatusChanged");
                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    // onADError always fails and logs with argument 1. It reads adError without a
                    // null check.
                    doAdFail();
                    AdvertTracker.reportFail(advertData.getAdvId(), advertData);
                    WvLogger.e(TAG, "GDT NativeAD initFeedData onADError i:" + adError);
                    // 上报：加载失败。（某个SDK上报）
                    AdvertTracker.logSdkResponse(advertData.getAdvId(), advertData.getSdkId(),
                            1, adError.getErrorCode() + "");
                }
            });
            mGDTAd.loadAD(1);
        }
    }

    /**
     * 展示字节跳动 SDK 广告
     */
    private void showTTSdk(final AdvertData advertData, final SimpleAdListener listener) {
        // The placement id falls back to the bundled TT bookshelf id when AdManager returns empty.
        // An empty final id makes the method return without any message.
        String sdkId = AdManager.getAdField(advertData.getSdkId(), advertData.getAdvId());
        if (sdkId.isEmpty()) {
            sdkId = mActivity.getString(R.string.ttsdk_bookshelf_id);
        }
        if (!TextUtils.isEmpty(sdkId)) {
            // The request asks for up to 3 feed ads at a 690x388 image size, but only the first ad
            // returned is used.
            AdSlot adSlot = new AdSlot.Builder()
                    .setAdCount(3)
                    .setCodeId(sdkId)
                    .setImageAcceptedSize(690, 388)
                    .build();
            // The TTAdNative from the shared manager is built once per instance and kept for later
            // requests.
            if (mTTAdNative == null) {
                mTTAdNative = TTAdHelper.getAdManager().createAdNative(mActivity);
            }
            // 上报：加载广告
            AdvertTracker.reportLoadResult(advertData, sdkId, "");
            mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String s) {
                    WvLogger.e(TAG, "tt sdk ad error:" + code + ", " + s);
                    AdvertTracker.reportFail(advertData.getAdvId(), advertData);
                    // Code 20001 is logged with argument 3 and every other code with 1. All errors
                    // also call reportFail and end with 1032.
                    if (20001 == code) {
                        // 上报：加载失败。（某个SDK上报）
                        AdvertTracker.logSdkResponse(advertData.getAdvId(), advertData.getSdkId(),
                                3, code + "");
                    } else {
                        AdvertTracker.logSdkResponse(advertData.getAdvId(), advertData.getSdkId(),
                                1, code + "");
                    }
                    doAdFail();
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> adList) {
                    // This callback does not check mActivity, so a result that arrives after
                    // destroy() is still processed and broadcast.
                    if (adList != null && !adList.isEmpty()) {
                        TTFeedAd ttAd = adList.get(0);
                        if (ttAd != null) {
                            // Large, small and vertical image modes all take the first entry of
                            // getImageList(), which must be non-null and valid to succeed. Group
                            // image mode always fails.
                            if (ttAd.getImageMode() == com.bytedance.sdk.openadsdk.TTAdConstant.IMAGE_MODE_LARGE_IMG ||
                                    ttAd.getImageMode() == com.bytedance.sdk.openadsdk.TTAdConstant.IMAGE_MODE_SMALL_IMG) {
                                // 大图、小图广告
                                TTImage image = ttAd.getImageList().get(0);
                                if (image != null && image.isValid()) {
                                    advertData.setImageUrl(image.getImageUrl());
                                    advertData.setExtra(ttAd);
                                    Message msg = Message.obtain();
                                    msg.what = 1031;
                                    msg.obj = advertData;
                                    MessageCenter.broadcastLocally(msg);
                                } else {
                                    doAdFail();
                                }
                            } else if (ttAd.getImageMode() == com.bytedance.sdk.openadsdk.TTAdConstant.IMAGE_MODE_GROUP_IMG) {
                                // 三图广告不处理
                                doAdFail();
                            } else if (ttAd.getImageMode() == com.bytedance.sdk.openadsdk.TTAdConstant.IMAGE_MODE_VERTICAL_IMG) {
                                // 竖版图片广告
                                TTImage image = ttAd.getImageList().get(0);
                                if (image != null && image.isValid()) {
                                    advertData.setImageUrl(image.getImageUrl());
                                    advertData.setExtra(ttAd);
                                    Message msg = Message.obtain();
                                    msg.what = 1031;
                                    msg.obj = advertData;
                                    MessageCenter.broadcastLocally(msg);
                                } else {
                                    doAdFail();
                                }
                            } else {
                                // Unhandled image modes send 1032 without calling reportFail or
                                // logSdkResponse, unlike the null-ad and empty-list cases.
                                doAdFail();
                            }
                        } else {
                            // ttAd is null.
                            AdvertTracker.reportFail(advertData.getAdvId(), advertData);
                            // 上报：加载失败。（某个SDK上报）
                            AdvertTracker.logSdkResponse(advertData.getAdvId(), advertData.getSdkId(),
                                    1, "0");
                            // A null first ad is reported as failed and logged with argument 1 and
                            // code "0" before 1032 is sent.
                            doAdFail();
                        }
                    } else {
                        // adList is empty.
                        AdvertTracker.reportFail(advertData.getAdvId(), advertData);
                        // 上报：加载失败。（某个SDK上报）
                        AdvertTracker.logSdkResponse(advertData.getAdvId(), advertData.getSdkId(),
                                2, "0");
                        // A null or empty list is logged with argument 2 and code "0", which tells
                        // it apart from a null first ad.
                        doAdFail();
                    }

                }
            });
        }
    }

    // Clears the activity and the NativeAD and destroys the Torch loader. mBaiduNative and
    // mTTAdNative are left as they are. Any later showAd call returns early because mActivity is
    // null.
    public void destroy() {
        mActivity = null;
        mGDTAd = null;
        if (mTorchNatriveloader != null) {
            mTorchNatriveloader.destroy();
            mTorchNatriveloader = null;
        }
    }
}
