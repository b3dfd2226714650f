// Stand-in for the ByteDance (Pangle) ad SDK: each load answers on the main thread with one plain ad made
// from the request (its code id in the title, its image on the local server); no network.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Each load posts one ad named after the slot's code id to the main thread, never calling onError
 * or onTimeout, unlike the Pangle SDK, which fetches ads over the network and can fail.
 */
public class TTAdNative {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    static String imageUrl() {
        return System.getProperty("freebook.server", "http://127.0.0.1:8901") + "/img/ad.png";
    }

    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, final int timeoutMs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Here the load timeout becomes the splash's display time; in the Pangle SDK it
                // bounds loading.
                listener.onSplashAdLoad(new TTSplashAd(context, "TT splash " + slot.codeId, timeoutMs));
            }
        });
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<TTFeedAd> ads = new ArrayList<>();
                ads.add(new TTFeedAd("TT feed " + slot.codeId, imageUrl()));
                listener.onFeedAdLoad(ads);
            }
        });
    }

    public void loadBannerAd(final AdSlot slot, final BannerAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBannerAdLoad(new TTBannerAd(context, "TT banner " + slot.codeId));
            }
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, final FullScreenVideoAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
                listener.onFullScreenVideoCached();
            }
        });
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }
}
