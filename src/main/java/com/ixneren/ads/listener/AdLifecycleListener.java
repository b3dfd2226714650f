package com.ixneren.ads.listener;

/**
 * <p>
 * 说明：广告生命周期，广告展示与点击侦听
 */

public interface AdLifecycleListener {

    /**
     * 广告被展示出来
     */
    public void onAdShown();

    /**
     * 广告被点击
     */
    public void onAdClicked();

}
