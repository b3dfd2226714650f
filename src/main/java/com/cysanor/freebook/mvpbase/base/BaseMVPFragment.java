/*
 * Fragment version of the presenter setup. On each onInitData, which BaseFragment calls on every
 * onCreateView, it keeps the existing presenter or makes one with PresenterFactory and attaches
 * this fragment. It then runs onCreateData and onPresenterReady. onDestroy detaches the presenter
 * and nulls it.
 */
package com.cysanor.freebook.mvpbase.base;

import android.os.Bundle;

import com.cysanor.freebook.mvpbase.base.contract.Presenter;
import com.cysanor.freebook.mvpbase.factory.PresenterFactory;

public abstract class BaseMVPFragment<P extends Presenter> extends BaseFragment {
    protected P presenter;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        if (presenter == null) {
            presenter = PresenterFactory.create(this);
        }
        if (presenter != null) {
            // Runs again on each view recreation, reattaching the same fragment.
            presenter.attachView(this);
        }

        onCreateData(savedInstanceState);
        onPresenterReady();
    }

    protected abstract void onCreateData(Bundle savedInstanceState);

    /**
     * Declared for subclasses. This class itself reads the presenter field directly.
     */
    public abstract P getPresenter();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }

        presenter = null;
    }

    protected void onPresenterReady() {
    }
}
