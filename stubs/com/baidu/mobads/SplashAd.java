// Stand-in for the Baidu ad SDK: a splash ad shown at once in the container as a plain view with its code id;
// it dismisses after 5 s, and a click on it reaches the listener; no network.
package com.baidu.mobads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SplashAd {

    private static final long SHOW_MILLIS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public SplashAd(Activity activity, ViewGroup container, final SplashAdListener listener, String codeId, boolean canClick) {
        TextView view = new TextView(activity);
        view.setText("Baidu splash " + codeId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
            }
        });
        container.addView(view);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdPresent();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed();
            }
        }, SHOW_MILLIS);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
