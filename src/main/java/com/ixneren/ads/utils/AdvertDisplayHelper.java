/*
 * Shows one pop-up advert for a single ad slot inside an activity, either as a bitmap in a
 * PlaqueAdPopup or as a GDT InterstitialAD. showAd first tears down any earlier ad through
 * resetAds and then gates the request: slot "GG-54" has a per-day flag, and every slot has a
 * minimum interval stored in AdDatePrefs under the slot name. Type 4 adverts with a GDT sdk id go
 * to showGdtAd, and every other type goes to showImageAd. The imageUrl and interstitialAD fields
 * mark the current request, so callbacks from a superseded request do nothing. Call release when
 * the host goes away so the activity and view references are dropped.
 */
package com.ixneren.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdLifecycleListener;
import com.ixneren.ads.view.PlaqueAdPopup;
import com.ixneren.reader.ui.util.AdClickReporter;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.util.EarnMoneyUtil.*;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AdvertDisplayHelper {
    private static final String tag = AdvertDisplayHelper.class.getSimpleName();

    private Activity activity;
    private String adPosition;
    private View anchorView;
    private PlaqueAdPopup adPopup;
    /**
     * Current interstitial. Its listener compares this field with the ad it was created for, so an
     * ad replaced by resetAds or a newer showAd is never shown.
     */
    private InterstitialAD interstitialAD;
    /**
     * URL of the latest image request. resetAds sets it to null, so a load that finishes after a
     * reset or a newer request fails the equals check in onLoadingComplete.
     */
    private String imageUrl;

    public AdvertDisplayHelper(Activity activity, View anchorView, String adPosition) {
        this.activity = activity;
        this.adPosition = adPosition;
        this.anchorView = anchorView;
    }

    @SuppressLint("SimpleDateFormat")
    public void showAd(final AdvertData data, final AdLifecycleListener listener) {
        // Runs before the checks, so even a rejected call closes whatever ad an earlier call left
        // on screen.
        resetAds();
        if (data == null || !data.isVisiable() || activity == null || activity.isFinishing() || TextUtils.isEmpty(adPosition)) {
            return;
        }

        if ("GG-54".equals(adPosition)) {
            // The key joins the slot name with today's date as yyyy-MM-dd, so the flag starts
            // fresh each calendar day. The default of true allows a show until one actually
            // happens and writes false.
            String key = "GG-54" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            boolean isCloseByUser = AdDatePrefs.getInstance().getBoolean(key, true); //当天是否还允许展示
            if (!isCloseByUser) {
                return;
            }
        }
        long lastShowTime = AdDatePrefs.getInstance().getLong(adPosition);
        // getShowTime is in hours and is converted to milliseconds. For example, 2 gives 7,200,000
        // ms, so an ad shown less than two hours ago blocks this one.
        long period = data.getShowTime() * 60 * 60 * 1000;
        long timeDelta = System.currentTimeMillis() - lastShowTime;
        if (timeDelta < period) {   //判断两次展示的素材间隔时间满足要求
            return;
        }
        // A type 4 advert with a non-GDT sdk id shows nothing at all.
        if (data.getAdType() == 4) {
            if ("GDT".equals(data.getSdkId()) || data.getSdkId().startsWith("GDT_SDK")) {
                showGdtAd(data, listener);
            }
        } else {
            showImageAd(data, listener);
        }
    }

    /**
     * An empty image URL does nothing. Unlike the GDT path, the show time is recorded only after
     * the bitmap has loaded and the popup is displayed.
     */
    private void showImageAd(final AdvertData data, final AdLifecycleListener listener) {
        if (!TextUtils.isEmpty(data.getImageUrl())) {
            imageUrl = data.getImageUrl();
            ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                @SuppressLint("SimpleDateFormat")
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    // These checks drop the result if the activity finished during loading, if the
                    // bitmap is missing or recycled, or if the URI no longer matches the current
                    // request.
                    if (activity != null && !activity.isFinishing() && loadedImage != null && !loadedImage.isRecycled()
                            && imageUrl != null && imageUrl.equals(imageUri)) {
                        AdDatePrefs.getInstance().putLong(adPosition, System.currentTimeMillis());  //记录显示时刻
                        // The listener's onAdClicked runs on every dismissal of the popup, however
                        // it is closed.
                        adPopup = new PlaqueAdPopup(activity, data, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                if (listener != null) {
                                    listener.onAdClicked();
                                }
                            }
                        });
                        adPopup.showAtCenter(anchorView);
                        // The daily flag for this slot is cleared only once the popup has actually
                        // been shown.
                        if ("GG-54".equals(adPosition)) {
                            String key = "GG-54" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                            AdDatePrefs.getInstance().put(key, false);
                        }
                        AdvertTracker.reportShow(null, adPosition, data);
                        if (listener != null) {
                            listener.onAdShown();
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * If AdManager returns an empty app key or position id, the values from string resources are
     * used instead. If either is still empty, nothing is loaded.
     */
    private void showGdtAd(final AdvertData data, final AdLifecycleListener listener) {
        String appKey = AdManager.getAdAppKey(data.getSdkId());
        if (appKey.isEmpty()) {
            appKey = activity.getString(R.string.gdt_app_id);
        }
        String posId = AdManager.getAdField(data.getSdkId(), data.getAdvId());
        if (posId.isEmpty()) {
            posId = activity.getString(R.string.gdt_inter_id);
        }
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(posId)) {
            return;
        }
        AdvertTracker.reportLoadResult(data, posId, appKey);
        // The time is recorded before loading, so a request that ends in onNoAD still starts the
        // interval for this slot.
        AdDatePrefs.getInstance().putLong(adPosition, System.currentTimeMillis());  //记录显示时刻
        final InterstitialAD ad = new InterstitialAD(activity, appKey, posId);
        interstitialAD = ad;
        interstitialAD.setADListener(new InterstitialADListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onADReceive() {
                if (listener != null) {
                    // This fires as soon as the ad is received, even if the check below then stops
                    // it from showing.
                    listener.onAdShown();   //提示上层弹窗广告就要弹出了~
                }
                if (activity != null && !activity.isFinishing() && interstitialAD == ad) {
                    interstitialAD.show();
                    if ("GG-54".equals(adPosition)) {
                        String key = "GG-54" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        AdDatePrefs.getInstance().put(key, false);
                    }
                }
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onNoAD(AdError adError) {
                AdvertTracker.reportFail(adPosition, data);
                if (adError != null) {
                    WvLogger.e(tag, String.format("showGDT, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                    AdvertTracker.logSdkResponse(data.getAdvId(), data.getSdkId(), 2, "" + adError.getErrorCode());
                }
            }

            @Override
            public void onADOpened() {

            }

            @Override
            public void onADExposure() {
                // For interstitials the show is reported on exposure, not on receipt.
                AdvertTracker.reportShow(null, adPosition, data);
            }

            @Override
            public void onADClicked() {
                AdvertTracker.reportClickEvent(null, adPosition, data);
                // The sdk id gets a random suffix from 0 to 4, for example "GDT" plus 3 gives
                // "GDT3".
                recordAdTask(data.getSdkId() + new Random().nextInt(5));
                if (interstitialAD != null) {
                    // The interstitial is closed right after a click.
                    interstitialAD.closePopupWindow();
                }
            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADClosed() {
                if (listener != null) {
                    // Closing the interstitial is reported through onAdClicked, the same callback
                    // the image popup uses on dismiss.
                    listener.onAdClicked();
                }
            }
        });
        interstitialAD.loadAD();
    }

    private void recordAdTask(String sdkId) {
        // Reports only when the activity implements EarnStatusProvider and its getIntegral value
        // equals SOURCE_EARN_MONEY_TASK.
        if (activity != null && (activity instanceof EarnStatusProvider) && (((EarnStatusProvider) activity).getIntegral() == AdClickHandler.SOURCE_EARN_MONEY_TASK)) {
            AdClickReporter.report(((EarnStatusProvider) activity).getStatus(), 0, 9, sdkId);
        }
    }

    /**
     * Closes the interstitial, dismisses the popup if it is showing, and clears imageUrl so that
     * pending image loads are ignored.
     */
    private void resetAds() {
        if (interstitialAD != null) {
            interstitialAD.closePopupWindow();
            interstitialAD = null;
        }

        if (adPopup != null) {
            if (adPopup.isShowing()) {
                adPopup.dismiss();
            }
            adPopup = null;
        }

        imageUrl = null;
    }

    /**
     * Once activity is null, later showAd calls return at the early check.
     */
    public void release() {
        resetAds();
        activity = null;
        anchorView = null;
    }
}
