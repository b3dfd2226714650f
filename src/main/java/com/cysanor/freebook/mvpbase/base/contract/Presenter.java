package com.cysanor.freebook.mvpbase.base.contract;

/**
 * MVP 的 Presenter 层约定：与 View 的绑定与解绑。
 */
public interface Presenter<V extends BaseView> {

    void attachView(V view);

    void detachView();

    V getView();
}
