// Stand-in for the ByteDance (Pangle) ad SDK: a splash ad, a plain view with its title; it reports its show
// at once and its time over after the time asked for; a click on it reaches the listener.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class TTSplashAd {

    private final TextView view;
    private final int showMillis;
    private AdInteractionListener listener;

    TTSplashAd(Context context, String title, int showMillis) {
        this.view = new TextView(context);
        this.view.setText(title);
        this.showMillis = showMillis;
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(v, TTAdConstant.INTERACTION_TYPE_BROWSER);
                }
            }
        });
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(final AdInteractionListener listener) {
        this.listener = listener;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(view, TTAdConstant.INTERACTION_TYPE_BROWSER);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdTimeOver();
            }
        }, showMillis);
    }

    public void setNotAllowSdkCountdown() {
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
