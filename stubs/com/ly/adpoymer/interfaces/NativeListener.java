// Stand-in for the LY (Falcon) ad SDK: native ad events.
package com.ly.adpoymer.interfaces;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public interface NativeListener {
    void onAdFailed(String message);

    void onAdReceived(ArrayList ads);

    void OnAdViewReceived(List<? extends View> views);

    void onADClosed(View view);

    void onAdClick();

    void onAdDisplay();
}
