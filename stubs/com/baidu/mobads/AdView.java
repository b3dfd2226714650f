// Stand-in for the Baidu ad SDK: a banner, a plain view with its code id; setting the listener reports it
// ready and shown, and a click on it reaches the listener; no network.
package com.baidu.mobads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private b_2 listener;

    public AdView(Activity activity, String codeId) {
        super(activity);
        TextView view = new TextView(activity);
        view.setText("Baidu banner " + codeId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick(new JSONObject());
                }
            }
        });
        addView(view);
    }

    public void setListener(final b_2 listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdReady(AdView.this);
                listener.onAdShow(new JSONObject());
            }
        });
    }

    /** Destroys the banner. */
    public void a() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        removeAllViews();
    }
}
