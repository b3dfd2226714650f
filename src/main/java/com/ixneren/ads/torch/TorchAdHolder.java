/*
 * Mutable holder that carries a native ad object together with two Point values, an up point and a
 * down point. Each field is null until its setter runs.
 */
package com.ixneren.ads.torch;

import android.graphics.Point;

import com.ak.torch.shell.nati.TorchNativeAd;

public class TorchAdHolder {
    private TorchNativeAd nativeAd;
    private Point upPoint;
    private Point downPoint;

    public TorchNativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(TorchNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public Point getDownPoint() {
        return downPoint;
    }

    public void setDownPoint(Point downPoint) {
        this.downPoint = downPoint;
    }

    public Point getUpPoint() {
        return upPoint;
    }

    public void setUpPoint(Point upPoint) {
        this.upPoint = upPoint;
    }
}
