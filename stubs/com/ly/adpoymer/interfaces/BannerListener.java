// Stand-in for the LY (Falcon) ad SDK: banner ad events.
package com.ly.adpoymer.interfaces;

public interface BannerListener {
    void onAdClick(String message);

    void onAdDisplay(String message);

    void onAdFailed(String message);

    void onAdClose(String message);

    void onAdReady(String message);
}
