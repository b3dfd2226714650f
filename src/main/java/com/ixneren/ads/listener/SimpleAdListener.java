/*
 * Single-method callback used to report that an ad closed.
 */
package com.ixneren.ads.listener;

public interface SimpleAdListener {

    /**
     * 关闭
     */
    public void onAdClosed();

}
