/*
 * Static helpers that decide whether a URL or class name belongs to the live feature, and that
 * start it either as an in-app web page or as a plugin activity.
 */
package com.ixneren.live;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.network.UrlManager;

/**
 * 打开直播：直播地址在装好直播插件时交给插件，否则在应用内的网页中打开。
 */
public class LiveLauncher {

    private LiveLauncher() {
    }

    /**
     * 直播域名下的地址。直播域名与主域名相同时，分不出直播地址，一律不算。
     */
    public static boolean isLiveUrl(String url) {
        String liveUrl = UrlManager.getLiveUrl();
        // Returns false for a null or empty URL, an empty live address, or whenever both addresses
        // are equal; otherwise it is a plain prefix test.
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(liveUrl)
                && !liveUrl.equals(UrlManager.getMainUrl()) && url.startsWith(liveUrl);
    }

    /**
     * 直播插件里的页面：给出的类名不在本应用中。
     */
    public static boolean isLiveActivity(String className) {
        if (TextUtils.isEmpty(className)) {
            return false;
        }
        try {
            // When the class is found, Class.forName also runs its static initializer.
            Class.forName(className);
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

    public static Intent buildIntent(Context context, String url) {
        Intent intent = new Intent(context, StartNewWebActivity.class);
        intent.putExtra("url", url);
        // NEW_TASK lets a non-Activity context start the web page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void open(Activity activity, String url) {
        if (activity != null && !TextUtils.isEmpty(url)) {
            activity.startActivity(buildIntent(activity, url));
        }
    }

    public static void openLive(Activity activity, String url) {
        // Same as open; it does not consult the plugin state.
        open(activity, url);
    }

    /**
     * 启动直播插件里的页面；插件未装好时不启动。
     */
    public static void launch(Activity activity, String className) {
        if (activity == null || !LivePluginManager.getInstance().isPluginInstalled()) {
            return;
        }
        Intent intent = new Intent();
        // With an empty class name the intent has no target; if nothing resolves it, the
        // ActivityNotFoundException below is printed and ignored.
        if (!TextUtils.isEmpty(className)) {
            intent.setClassName(activity, className);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
