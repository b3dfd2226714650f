/*
 * Signs a user in through WeChat or QQ by way of the UMeng social SDK and reports the outcome
 * through AuthCallback with one of the four RESULT_ codes. login first confirms that the matching
 * app is installed, then oauthVerify asks the SDK for the platform's user data with a listener.
 * onComplete hands the returned key-value map to toUserInfo, which builds a UserInfo. The context
 * must be an Activity, because the SDK request casts it.
 */
package com.ixneren.readerapi.utils;

import android.app.Activity;
import android.content.Context;

import com.common.libraries.util.WvLogger;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 第三方认证（支持qq和微信认证）
 * 先检查是否安装相应的app，再进行认证
 */
public class ThirdPartyAuth {
    private static final String TAG = ThirdPartyAuth.class.getSimpleName();
    /**
     * 登录成功
     */
    public static final int RESULT_SUCCESS = 0;
    /**
     * 登录失败
     */
    public static final int RESULT_FAILURE = 1;
    /**
     * 取消操作
     */
    public static final int RESULT_CANCEL = 2;
    /**
     * app未安装
     */
    public static final int RESULT_NOT_INSTALLED = 3;

    /**
     * These are the scheme strings login accepts; WEIXIN is also copied into UserInfo's platform
     * for WeChat results.
     */
    public static final String WEIXIN = "weixin";
    public static final String QQ = "qq";

    /**
     * 验证结果回调接口
     */
    public interface AuthCallback {
        /**
         * 验证结果回调
         *
         * @param resultCode 验证结果代号
         * @param userInfo   认证结果用户信息
         */
        void onResult(int resultCode, UserInfo userInfo);
    }

    /**
     * 认证登录
     *
     * @param context        上下文，必须是Activity
     * @param platformScheme 平台
     * @param authCallback   验证结果回调接口
     */
    public static void login(Context context, String platformScheme, AuthCallback authCallback) {
        // Stays null for any scheme other than WEIXIN or QQ, and then login returns without ever
        // calling authCallback.
        SHARE_MEDIA mediaType = null;
        if (WEIXIN.equals(platformScheme)) {
            // WeChat is detected by its package name through DeviceUtils, while QQ below is
            // detected by the SDK itself; a missing app ends the call with RESULT_NOT_INSTALLED
            // and a null user.
            if (!DeviceUtils.isAppInstalled("com.tencent.mm")) {
                authCallback.onResult(RESULT_NOT_INSTALLED, null);
                return;
            }
            mediaType = SHARE_MEDIA.WEIXIN;
        } else if (QQ.equals(platformScheme)) {
            boolean isInstallQQ = UMShareAPI.get(context).isInstall((Activity) context, SHARE_MEDIA.QQ);
            if (!isInstallQQ) {
                authCallback.onResult(RESULT_NOT_INSTALLED, null);
                return;
            }
            mediaType = SHARE_MEDIA.QQ;
        }
        if (mediaType != null) {
            oauthVerify(context, mediaType, authCallback);
        }
    }

    /**
     * Each listener outcome except onStart leads to exactly one onResult call: a non-null data map
     * gives RESULT_SUCCESS with the converted user, null data or an SDK error gives
     * RESULT_FAILURE, and cancellation gives RESULT_CANCEL.
     */
    private static void oauthVerify(Context context, final SHARE_MEDIA platform, final AuthCallback authCallback) {
        UMShareAPI.get(context).getPlatformInfo((Activity) context, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int state, Map<String, String> data) {
                WvLogger.i(TAG, "doOauthVerify onComplete");
                if (data != null) {
                    UserInfo userInfo = toUserInfo(data);
                    // Only WeChat results get a platform label here; a QQ result leaves platform
                    // null, which toJson writes as an empty string.
                    if (platform == SHARE_MEDIA.WEIXIN) {
                        userInfo.setPlatform(WEIXIN);
                    }
                    if (userInfo == null) {
                        authCallback.onResult(RESULT_FAILURE, null);
                    } else {
                        authCallback.onResult(RESULT_SUCCESS, userInfo);
                    }
                } else {
                    WvLogger.e(TAG, "发生错误：" + state);
                    authCallback.onResult(RESULT_FAILURE, null);
                }
            }

            // The SDK's error code and Throwable are dropped, so callers cannot tell error kinds
            // apart.
            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                WvLogger.e(TAG, "doOauthVerify onError");
                authCallback.onResult(RESULT_FAILURE, null);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                WvLogger.i(TAG, "doOauthVerify onCancel");
                authCallback.onResult(RESULT_CANCEL, null);
            }
        });
    }

    /**
     * Copies the known SDK keys into a new UserInfo and leaves a field null when its key is
     * absent; it returns null only for a null map. Example: gender "1" gives sex 男, any other
     * present value such as "0" gives 女, and no gender key leaves sex null.
     */
    private static UserInfo toUserInfo(Map<String, String> bundle) {
        UserInfo userInfo = null;
        if (bundle != null) {
            userInfo = new UserInfo();
            if (bundle.containsKey("openid")) {
                userInfo.setOpenId(bundle.get("openid"));
            }

            if (bundle.containsKey("screen_name")) {
                userInfo.setNickname(bundle.get("screen_name"));
            }

            if (bundle.containsKey("gender")) {
                userInfo.setSex("1".equals(bundle.get("gender")) ? "男" : "女");
            }

            if (bundle.containsKey("province")) {
                userInfo.setProvince(bundle.get("province"));
            }
            if (bundle.containsKey("city")) {
                userInfo.setCity(bundle.get("city"));
            }
            if (bundle.containsKey("country")) {
                userInfo.setCountry(bundle.get("country"));
            }

            if (bundle.containsKey("profile_image_url")) {
                userInfo.setHeadImgUrl(bundle.get("profile_image_url"));
            }

            if (bundle.containsKey("unionid")) {
                userInfo.setUnionId(bundle.get("unionid"));
            }
        }
        return userInfo;
    }
}
