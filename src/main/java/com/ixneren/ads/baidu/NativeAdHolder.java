/*
 * Mutable pair that keeps a native ad response together with the View showing it; both fields stay
 * null until their setters run.
 */
package com.ixneren.ads.baidu;

import android.view.View;

import com.baidu.mobad.feeds.NativeResponse;

public class NativeAdHolder {
    private NativeResponse nativeResponse;
    private View view;

    public NativeResponse getNativeResponse() {
        return nativeResponse;
    }

    public void setNativeResponse(NativeResponse nativeResponse) {
        this.nativeResponse = nativeResponse;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
