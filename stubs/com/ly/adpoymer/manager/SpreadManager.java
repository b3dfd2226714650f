// Stand-in for the LY (Falcon) ad SDK: a splash ad shown at once in the container as a plain view with its
// slot id; it closes after 5 s, and a click on it reaches the listener; no network.
package com.ly.adpoymer.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ly.adpoymer.interfaces.SpreadListener;

public class SpreadManager {

    private static final long SHOW_MILLIS = 5000;
    private static final SpreadManager INSTANCE = new SpreadManager();

    public static SpreadManager getInstance(Context context) {
        return INSTANCE;
    }

    public void request(Activity activity, final String slotId, ViewGroup container, final SpreadListener listener) {
        container.addView(AdViews.create(activity, "LY splash " + slotId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
            }
        }));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdReceived(slotId);
                listener.onAdDisplay(slotId);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdClose(slotId);
            }
        }, SHOW_MILLIS);
    }
}
