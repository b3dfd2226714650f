// Stand-in for the DianGuan (elvenor) ad SDK: InvokeADV delivers, on the main thread, one plain image ad made
// from the request (position id in the title, image and landing page on the local server); no network.
package com.elvenor.advlib.core;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ICliUtils.AdContentListener listener;

    AdRequest() {
    }

    public void bindAdContentListener(ICliUtils.AdContentListener listener) {
        this.listener = listener;
    }

    public void InvokeADV(String posId, int count, int width, int height) {
        String server = System.getProperty("freebook.server", "http://127.0.0.1:8901");
        final ICliBundle bundle = new ICliBundle();
        bundle.title = "DianGuan " + posId;
        bundle.img_extra_title = bundle.title;
        bundle.img_extra_desc = bundle.title;
        bundle.onClickURL = server + "/";
        bundle.DataType = 1;
        bundle.DataContent = 1;
        bundle.bmpurlarr = new String[]{server + "/img/ad.png"};
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onContentDelivered(bundle);
                }
            }
        });
    }

    public void onShowedReport() {
    }

    public void onClickedReport() {
    }

    void cancel() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
