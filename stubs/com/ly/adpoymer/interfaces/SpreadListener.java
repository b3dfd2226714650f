// Stand-in for the LY (Falcon) ad SDK: splash ad events.
package com.ly.adpoymer.interfaces;

public interface SpreadListener {
    void onAdReceived(String message);

    void onAdClose(String message);

    void onAdClick();

    void onAdDisplay(String message);

    void onAdFailed(String message);
}
