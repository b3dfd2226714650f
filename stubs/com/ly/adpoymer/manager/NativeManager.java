// Stand-in for the LY (Falcon) ad SDK: a request answers on the main thread with one plain ad view made from
// the slot id and reports its display; a click on it reaches the listener; no network.
package com.ly.adpoymer.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ly.adpoymer.interfaces.NativeListener;

import java.util.Collections;

public class NativeManager {

    private static final NativeManager INSTANCE = new NativeManager();

    public static NativeManager getInstance(Context context) {
        return INSTANCE;
    }

    public void requestAd(final Activity activity, final String slotId, int count, final NativeListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View view = AdViews.create(activity, "LY native " + slotId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdClick();
                    }
                });
                listener.OnAdViewReceived(Collections.singletonList(view));
                listener.onAdDisplay();
            }
        });
    }

    public void NativeDestory(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
