// Stand-in for the Torch (360) ad SDK: loadAds answers on the main thread with one plain ad made from the
// slot; no network.
package com.ak.torch.shell.nati;

import android.os.Handler;
import android.os.Looper;

import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;

import java.util.ArrayList;
import java.util.List;

public class TorchNativeAdLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TorchAdLoaderListener<TorchNativeAd> listener;
    private final TorchAdSpace space;

    public TorchNativeAdLoader(TorchAdLoaderListener<TorchNativeAd> listener, TorchAdSpace space) {
        this.listener = listener;
        this.space = space;
    }

    public void loadAds() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<TorchNativeAd> ads = new ArrayList<>();
                ads.add(new TorchNativeAd(space.getSlotId()));
                listener.onAdLoadSuccess(ads);
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
