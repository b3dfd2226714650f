/*
 * Mutable holder that groups a TTFeedAd with a View and a ViewGroup container. Every field starts
 * null and changes only through its own setter.
 */
package com.ixneren.ads.ttsdk;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTFeedAd;

public class AdViewHolder {
    private TTFeedAd feedAd;
    private View view;
    private ViewGroup container;

    public TTFeedAd getFeedAd() {
        return feedAd;
    }

    public void setFeedAd(TTFeedAd feedAd) {
        this.feedAd = feedAd;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }
}
