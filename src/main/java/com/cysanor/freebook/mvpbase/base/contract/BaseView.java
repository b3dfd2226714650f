/*
 * Display states a view must offer: loading shown or hidden, error, empty with a description, and
 * no network.
 */
package com.cysanor.freebook.mvpbase.base.contract;

/**
 * MVP 的 View 层约定：加载中、错误、空数据、无网络几种状态的展示。
 */
public interface BaseView {

    void showLoading();

    void dismissLoading();

    void showError();

    void showEmpty(String contentDesc);

    void showNoNetwork();
}
