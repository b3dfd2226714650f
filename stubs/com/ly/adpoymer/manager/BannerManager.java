// Stand-in for the LY (Falcon) ad SDK: a banner shown in the container as a plain view with its slot id; it
// reports ready and display, and a click on it reaches the listener; no network.
package com.ly.adpoymer.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ly.adpoymer.interfaces.BannerListener;

public class BannerManager {

    private static final BannerManager INSTANCE = new BannerManager();

    public static BannerManager getInstance(Context context) {
        return INSTANCE;
    }

    public void requestAd(Activity activity, final String slotId, final BannerListener listener, ViewGroup container, int count) {
        container.addView(AdViews.create(activity, "LY banner " + slotId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick(slotId);
            }
        }));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdReady(slotId);
                listener.onAdDisplay(slotId);
            }
        });
    }
}
