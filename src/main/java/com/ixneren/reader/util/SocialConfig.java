/*
 * Initializes the Umeng share API for the application and registers app credentials for the Weixin
 * and QQ platforms. The credentials are read from the app's own manifest meta-data under the WX_
 * and QQ_ keys.
 */
package com.ixneren.reader.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixneren.reader.ui.util.GlobalApp;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

public class SocialConfig {

    public static void initSocialConfig() {
        // 获取友盟分享对象
        UMShareAPI.get(GlobalApp.getInstance());
        PackageManager pm = GlobalApp.getInstance().getPackageManager();
        // String.valueOf turns a missing meta-data entry into the text "null" rather than failing;
        // NameNotFoundException for the app's own package is only logged, leaving the platforms
        // unset.
        try {
            // 获取包对象信息
            ApplicationInfo applicationInfo = pm.getApplicationInfo(GlobalApp.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            //weixin
            PlatformConfig.setWeixin(String.valueOf(applicationInfo.metaData.get("WX_APP_ID")),String.valueOf(applicationInfo.metaData.get("WX_APP_SECRET")));
            //qq
            PlatformConfig.setQQZone(String.valueOf(applicationInfo.metaData.get("QQ_APP_ID")),String.valueOf(applicationInfo.metaData.get("QQ_APP_KEY")));

        } catch (PackageManager.NameNotFoundException e) {
            //获取友盟信息失败
            e.printStackTrace();
        }
    }

}
