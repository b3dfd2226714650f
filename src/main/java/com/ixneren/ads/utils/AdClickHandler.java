package com.ixneren.ads.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixneren.ads.AdApkDownLoadDialog;
import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.SimpleAdListener;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.live.LiveLauncher;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.util.AdClickReporter;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.RecommendWebActivity;
import com.ixneren.reader.util.EarnMoneyUtil.*;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.content.ReadLauncher;
import com.ixneren.readerapi.entity.ZTAdApkDwonBean;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.io.File;

import org.json.JSONObject;

/**
 * 广告点击 / 跳转处理
 */
public class AdClickHandler {

    /** 指定书籍 */
    public static final String SPECIFIC_BOOK = "specificBook";
    /** 最近阅读书籍 */
    public static final String RECENT_BOOK = "recentBook";
    /** 发表评论 */
    public static final String POST_COMMENT = "postComment";

    /** 页面来源标记 */
    public static final String EXTRA_SOURCE_SIGN = "EXTRA_SOURCE_SIGN";
    /**
     * Intent extra key that carries specificId to RecommendWebActivity next to the
     * EXTRA_SOURCE_SIGN extra.
     */
    public static final String EXTRA_AD_SPECIFIC_ID = "EXTRA_AD_SPECIFIC_ID";
    /**
     * Compared with the integral value an EarnStatusProvider activity returns in handleAdExposure;
     * when they are equal, the click is also reported for the earn-money task.
     */
    public static final int SOURCE_EARN_MONEY_TASK = 256;
    public static final int SOURCE_POST_COMMENT = 257;

    /**
     * Returns true only when it started an install. That needs a type 0 ad, a non-empty URL, an
     * existing file, and a file length equal to the size EarnMoneyCache recorded for that path. A
     * missing record or a mismatch, e.g. a 3 MB partial file against a recorded 5 MB, returns
     * false so the caller takes the normal download path.
     */
    private static boolean installCachedApk(Activity activity, String quoteUrl, int adUrlType) {
        // 已缓存的APK直接走安装流程，不走下载
        if (adUrlType == 0 && !TextUtils.isEmpty(quoteUrl)) {
            // The name comes from the URL's String hash, so the same quoteUrl always maps to the
            // same file; a negative hash gives a name such as -12345.apk.
            String downPath = GlobalConstants.APK_DIR + quoteUrl.hashCode() + ".apk";
            File file = new File(downPath);
            if (file.exists()) {
                ZTAdApkDwonBean apkDownBean = EarnMoneyCache.getApkDownBean(downPath);
                if (apkDownBean != null && file.getAbsoluteFile().length() == apkDownBean.getApkSize()) {
                    Intent install_app = new Intent(Intent.ACTION_VIEW);
                    install_app.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
                    install_app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(install_app);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理广告跳转
     *
     * @param activity Activity 上下文
     * @param ad       广告数据
     */
    public static void handleAdClick(Activity activity, AdvertData ad, SimpleAdListener listener) {
        String quoteUrl = ad.getQuoteUrl();
            int adUrlType = ad.getAdUrlType();

            // The cached-APK check runs before the online check, so an already downloaded package
            // can install while offline.
            if (!installCachedApk(activity, quoteUrl, adUrlType)) {
                boolean isOnline = DeviceUtils.isOnline();
                if (isOnline) {
                    // A null activity or empty URL is treated as bad server data: a toast shows
                    // and nothing opens.
                    if (activity == null || TextUtils.isEmpty(quoteUrl)) {
                        ToastUtil.showToast(R.string.txt_server_data_error);
                        return;
                    }
                    try {
                        // ${imei} is filled once here, so every branch below (download, live,
                        // class launch, web view) gets the filled URL.
                        String downUrl = replaceImeiPlaceholder(quoteUrl);
                        // adUrlType picks the action: 0 downloads an APK, 2 opens a live stream,
                        // and any other value goes through URL-based routing.
                        switch (adUrlType) {
                            case 0:
                                // On Wi-Fi the download starts at once through
                                // AdvertisementService, with the URL in the Down_App_Action extra.
                                // Otherwise a dialog asks first: only the right button starts the
                                // same download, and the left button does nothing.
                                if (DeviceUtils.isWifiConnected()) {
                                    Intent down_app = new Intent(activity, AdvertisementService.class);
                                    down_app.putExtra("Down_App_Action", downUrl);
                                    activity.startService(down_app);
                                    ToastUtil.showToast(R.string.txt_app_downing);
                                } else {
                                    AdApkDownLoadDialog.createInstance(new AdApkDownLoadDialog.DownloadDialogListener() {
                                        @Override
                                        public void onLeftClick() {
                                        }

                                        @Override
                                        public void onRightClick() {
                                            Intent down_app = new Intent(activity, AdvertisementService.class);
                                            down_app.putExtra("Down_App_Action", downUrl);
                                            activity.startService(down_app);
                                            ToastUtil.showToast(R.string.txt_app_downing);
                                        }
                                    }).showInActivity(activity);
                                }
                                break;
                            case 2:
                                LiveLauncher.open(activity, downUrl);
                                break;
                            default:
                                // The listener is told the ad closed before routing, even when
                                // downUrl is empty and nothing opens.
                                if (listener != null) {
                                    listener.onAdClosed();
                                }
                                if (!TextUtils.isEmpty(downUrl)) {
                                    //直播广告
                                    if (LiveLauncher.isLiveUrl(downUrl)) {
                                        LiveLauncher.open(activity, downUrl);
                                    } else if (downUrl.startsWith("FREEBOOK/EarnIntegral/")) {
                                        String className;
                                        if (downUrl.startsWith("FREEBOOK/EarnIntegral/")) {
                                            // The class name is the last path segment, e.g.
                                            // FREEBOOK/EarnIntegral/com.x.MainActivity gives
                                            // com.x.MainActivity; Class.forName needs the fully
                                            // qualified name.
                                            className = downUrl.substring(downUrl.lastIndexOf("/") + 1);
                                        } else {
                                            className = downUrl;
                                        }
                                        Class<?> clazz = null;
                                        // A failed lookup only logs and leaves clazz null; the
                                        // name-based FrameActivity check below does not depend on
                                        // it.
                                        try {
                                            clazz = Class.forName(className);
                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        // Names containing FrameActivity are not started directly
                                        // but are handed to FrameActivity as the other_activity
                                        // extra. Other classes that were found start as they are,
                                        // and unknown names open nothing.
                                        if (!TextUtils.isEmpty(className) && className.contains("FrameActivity")) {
                                            Intent intent = new Intent(activity, FrameActivity.class);
                                            intent.putExtra("other_activity", className);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(intent);
                                        } else if (clazz != null) {
                                            Intent intent = new Intent(activity, clazz);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(intent);
                                        }
                                    } else {
                                        // Only when openBookDetailFromUrl returns false do the VIP
                                        // check and the web view run.
                                        if (!ReaderNavigator.openBookDetailFromUrl(activity, downUrl)) {
                                            if (UrlManager.isMyVipUrl(downUrl)) {
                                                ReaderNavigator.openMonthly(activity);
                                            } else {
                                                //替换URL中含的IMEI号
                                                String webUrl = replaceImeiPlaceholder(downUrl);
                                                if (webUrl.contains("dbredirect")) {
                                                    webUrl = UrlManager.getUrlForMoreParams(webUrl);
                                                }
                                                Intent intent = new Intent(activity, WebViewActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.putExtra("url", webUrl);
                                                // ad_adid passes the ad id into WebViewActivity with
                                                // the url; the openUrl path sends no such extra.
                                                intent.putExtra("ad_adid", ad.getAdId());
                                                activity.startActivity(intent);
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        ToastUtil.showToast(R.string.txt_server_data_error);
                    }
                } else {
                    ToastUtil.showToast(R.string.txt_network_exception);
                }
            }
    }

    /**
     * 用广告链接打开网页
     *
     * @param activity  Activity 上下文
     * @param targetUrl 目标 URL
     */
    public static void openUrl(Activity activity, String targetUrl) {
        // -1 for both sourceSign and specificId means no source; these values reach the
        // RecommendWebActivity extras and the ReadLauncher calls unchanged.
        openUrlWithSource(activity, targetUrl, -1, -1);
    }

    /**
     * 用广告链接打开网页，并指定来源标记
     *
     * @param activity  Activity 上下文
     * @param targetUrl 目标 URL
     */
    public static void openUrlWithSource(Activity activity, String targetUrl, int sourceSign, int specificId) {
        boolean isOnline = DeviceUtils.isOnline();
        if (isOnline) {
            if (activity == null || TextUtils.isEmpty(targetUrl)) {
                ToastUtil.showToast(R.string.txt_server_data_error);
                return;
            }
            //直播广告
            if (LiveLauncher.isLiveUrl(targetUrl)) {
                LiveLauncher.open(activity, targetUrl);
            } else if (ReadLauncher.isReadUrl(targetUrl)) {
                targetUrl = targetUrl.substring("read://".length());
                try {
                    JSONObject data = new JSONObject(targetUrl);
                    String functionName = data.optString("fun");
                    // recentBook opens the default book, specificBook and postComment build a
                    // ShelfBook from data, and any other fun value does nothing.
                    if (RECENT_BOOK.equals(functionName)) {
                        ReadLauncher.openDefaultBook(activity, sourceSign, specificId);
                    } else if (SPECIFIC_BOOK.equals(functionName) || POST_COMMENT.equals(functionName)) {
                        // A missing or non-object data field throws here and ends in the
                        // data-error toast below.
                        data = data.getJSONObject("data");
                        ShelfBook book = new ShelfBook();
                        if (data != null) {
                            book.setBookId(data.optString("bookId"));
                            // The book type is fixed to Type_IxneRen and stored by its enum
                            // ordinal.
                            book.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                            book.setBookName(data.optString("bookName"));
                            book.setAuthorName(data.optString("authorName"));
                        }
                        // The chapter argument is an empty string; postComment replaces sourceSign
                        // with SOURCE_POST_COMMENT, while specificBook keeps the caller's value.
                        ReadLauncher.openBookAtChapter(activity, book, "", POST_COMMENT.equals(functionName) ? AdClickHandler.SOURCE_POST_COMMENT : sourceSign, specificId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(R.string.txt_server_data_error);
                }
            } else if (targetUrl.startsWith("FREEBOOK/EarnIntegral/")) {
                // Uses the same last-segment rule as handleAdClick but has no FrameActivity
                // special case; an unknown class only logs and opens nothing.
                targetUrl = targetUrl.substring(targetUrl.lastIndexOf("/") + 1);
                Class<?> clazz = null;
                try {
                    clazz = Class.forName(targetUrl);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (clazz != null) {
                    Intent intent = new Intent(activity, clazz);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            } else {
                // Any URL containing discover goes to RecommendWebActivity with the source sign
                // and specific id, and without ${imei} replacement.
                if (targetUrl.contains("discover")) {
                    Intent intent = new Intent(activity, RecommendWebActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", (targetUrl));
                    intent.putExtra(EXTRA_SOURCE_SIGN, sourceSign);
                    intent.putExtra(EXTRA_AD_SPECIFIC_ID, specificId);
                    activity.startActivity(intent);
                } else {
                    // VIP URLs return right after opening the monthly page, so no web view starts.
                    if (UrlManager.isMyVipUrl(targetUrl)) {
                        ReaderNavigator.openMonthly(activity);
                        return;
                    }
                    //替换URL中含的IMEI号
                    targetUrl = replaceImeiPlaceholder(targetUrl);
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", targetUrl);
                    activity.startActivity(intent);
                }
            }
        } else {
            ToastUtil.showToast(R.string.txt_network_exception);
        }
    }

    /**
     * 广告点击处理：handleAdClick + 书籍统计/广告点击统计 + 赚钱任务统计
     *
     * @param activity Activity 上下文
     * @param ad       广告数据
     */
    public static void handleAdExposure(Activity activity, AdvertData ad, SimpleAdListener listener) {
        // A null or finishing activity, or a null ad, stops here before any navigation or
        // reporting.
        if (activity == null || activity.isFinishing() || ad == null) {
            return;
        }
        // Navigation runs first and reporting after; reporting still happens when handleAdClick
        // only showed an error toast.
        handleAdClick(activity, ad, listener);
        // GG-1 ads whose quoteUrl gives a non-empty id from UrlManager.isBookDetailUrl log event
        // 2042 with that id; every other ad sends a normal click report.
        if (ad.getAdvId().equals("GG-1") && !TextUtils.isEmpty(UrlManager.isBookDetailUrl(ad.getQuoteUrl()))) {
            String doid = UrlManager.isBookDetailUrl(ad.getQuoteUrl());
            LogService.getInstance().logWithDid(doid, "2042", "1-1");
        } else {
            AdvertTracker.reportClickEvent(activity, ad.getAdvId(), ad);
        }

        // Only when integral equals SOURCE_EARN_MONEY_TASK is the click also reported, with the
        // activity's status as the task id.
        if (activity instanceof EarnStatusProvider) {
            int integral = ((EarnStatusProvider) activity).getIntegral();
            int mTaskId = ((EarnStatusProvider) activity).getStatus();
            if (integral == SOURCE_EARN_MONEY_TASK) {
                AdClickReporter.report(mTaskId, 0, 9, ad.getImageUrl());
            }
        }
    }

    /**
     * 替换 URL 中的 ${imei} 占位符
     */
    public static String replaceImeiPlaceholder(String url) {
        // Every occurrence of the exact ${imei} token is replaced, e.g. a?d=${imei} becomes a?d=
        // followed by DeviceUtils.getDeviceId(); url must not be null.
        if (url.contains("${imei}")) {
            url = url.replace("${imei}", DeviceUtils.getDeviceId());
        }
        return url;
    }
}
