// Stand-in for the ByteDance (Pangle) ad SDK: a feed ad (a native ad).
package com.bytedance.sdk.openadsdk;

public class TTFeedAd extends TTNativeAd {

    TTFeedAd(String title, String imageUrl) {
        super(title, imageUrl);
    }
}
