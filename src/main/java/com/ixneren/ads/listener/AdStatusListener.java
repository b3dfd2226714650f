package com.ixneren.ads.listener;

/**
 * <p>
 * 说明：基本广告状态侦听
 */

public interface AdStatusListener {

    /**
     * 广告是否处于就绪(内容已加载完成，可以进行渲染添加操作)
     *
     * @return true为已加载完成，可以添加至广告容器
     */
    public boolean isAdReady();

    /**
     * 广告被展示出来
     */
    public void onAdShown();

    /**
     * 关闭
     */
    public void onAdClosed();

}
