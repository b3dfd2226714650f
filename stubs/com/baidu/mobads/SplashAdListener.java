// Stand-in for the Baidu ad SDK: splash ad events.
package com.baidu.mobads;

public interface SplashAdListener {
    void onAdPresent();

    void onAdDismissed();

    void onAdFailed(String message);

    void onAdClick();
}
