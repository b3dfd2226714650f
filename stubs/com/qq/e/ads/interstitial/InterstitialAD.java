// Stand-in for the Tencent GDT ad SDK: an interstitial that loads at once and shows a plain dialog with its
// position id; clicks and the close reach the listener; no network.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class InterstitialAD {

    private final Activity activity;
    private final String posId;
    private InterstitialADListener listener;
    private Dialog dialog;

    public InterstitialAD(Activity activity, String appId, String posId) {
        this.activity = activity;
        this.posId = posId;
    }

    public void setADListener(InterstitialADListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub every load succeeds: onADReceive is always posted and onNoAD is never called,
     * unlike the real SDK, which fetches the ad over the network and can report that none is
     * available.
     */
    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onADReceive();
                }
            }
        });
    }

    /**
     * Here show() opens a plain Dialog with the position id and reports opened and exposure at
     * once, while the real SDK shows the ad it fetched.
     */
    public void show() {
        TextView view = new TextView(activity);
        view.setText("GDT interstitial " + posId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onADClicked();
                }
            }
        });
        dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onADClosed();
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onADOpened();
            listener.onADExposure();
        }
    }

    public void closePopupWindow() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
