// Stand-in for the Baidu ad SDK: banner (AdView) events, under the SDK's obfuscated name.
package com.baidu.mobads;

import org.json.JSONObject;

public interface b_2 {
    void onAdReady(AdView adView);

    void onAdShow(JSONObject info);

    void onAdClick(JSONObject info);

    void onAdFailed(String message);

    void onAdSwitch();

    void onAdClose(JSONObject info);
}
