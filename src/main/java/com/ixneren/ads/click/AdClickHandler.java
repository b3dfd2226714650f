/*
 * Keeps one ICliFactory per Activity in a static map and opens ad click targets. getFactory
 * creates or reuses an activity's factory, and release terminates it and removes it, so a factory
 * stays in the map until release is called for that activity. handleClick reports the click, then
 * tries the in-app browser and falls back to an external viewer.
 */
package com.ixneren.ads.click;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elvenor.advlib.core.AdRequest;
import com.elvenor.advlib.core.ICliBundle;
import com.elvenor.advlib.core.ICliFactory;
import com.elvenor.advlib.ui.front.ADBrowser;

import java.util.HashMap;

public class AdClickHandler {

    public static HashMap<String, ICliFactory> factories = new HashMap<>();
    private AdClickHandler() {
    }

    /**
     * 获取广告工厂
     */
    public static synchronized ICliFactory getFactory(Activity activity) {
        // Null or finishing activities get null, so callers must check the result before use.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // The key comes from the activity's hashCode, so repeated calls with the same instance
        // reuse one factory.
        String key = "key_" + activity.hashCode();
        ICliFactory factory;
        if (factories.containsKey(key)) {
            factory = factories.get(key);
        } else {
            factory = new ICliFactory(activity);

            factory.setImageAutoDownload(false);
            factory.useDebugServer(false);

            factories.put(key, factory);
        }
        return factory;
    }

    /**
     * 清除广告工厂
     */
    public static synchronized void release(Activity activity) {
        if (activity == null) {
            return;
        }

        String key = "key_" + activity.hashCode();
        if (factories.containsKey(key)) {
            ICliFactory factory = factories.get(key);

            factory.terminate();
            factories.remove(key);
        }
    }




    public static void handleClick(Activity activity, AdRequest adRequest, ICliBundle clickBundle) {
        // The click is reported before any launch, so it is counted even if both launches fail.
        adRequest.onClickedReport();

        Uri uri = null;
        String url = clickBundle.onClickURL;
        // With an empty URL the uri stays null for both launch attempts.
        if (!TextUtils.isEmpty(url)) {
            uri = Uri.parse(url);
        }

        try {
            Intent adIntent2 = new Intent(activity, ADBrowser.class); //内置浏览器
            adIntent2.setAction(uri + "");
            activity.startActivity(adIntent2);
        } catch (Exception e) {
            // Any exception from the in-app launch leads to this fallback; here only
            // ActivityNotFoundException is caught, and other exceptions reach the caller.
            e.printStackTrace();
            try {
                Intent adIntent = new Intent(Intent.ACTION_VIEW, uri);
                adIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(adIntent);//外部浏览器打开
            } catch (ActivityNotFoundException ane) {
                ane.printStackTrace();
            }
        }


    }
}
