/*
 * Lets a screen report its page id and show or hide its loading indicator.
 */
package com.ixneren.reader.ui;

/**
 * 页面标识（广告位、统计按页区分）与页面级加载框。
 */
public interface PageIdProvider {

    String getPageId();

    void showLoading();

    void dismissLoading();
}
