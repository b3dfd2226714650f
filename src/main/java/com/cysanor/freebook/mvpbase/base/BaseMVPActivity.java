/*
 * Adds a presenter to BaseActivity. It supplies a null view model, and during onInitData it
 * obtains a presenter from PresenterFactory and attaches this activity as the view. It then calls
 * onCreateData and then onPresenterReady. onDestroy detaches the presenter and drops it.
 */
package com.cysanor.freebook.mvpbase.base;

import android.os.Bundle;

import com.cysanor.freebook.mvpbase.base.contract.BaseView;
import com.cysanor.freebook.mvpbase.base.contract.Presenter;
import com.cysanor.freebook.mvpbase.factory.PresenterFactory;

public abstract class BaseMVPActivity<P extends Presenter> extends BaseActivity implements BaseView {

    protected P presenter;

    @Override
    public BaseViewModel createViewModel() {
        return null;
    }

    //数据初始化
    @Override
    protected void onInitData( Bundle savedInstanceState) {
        if (presenter == null) {
            // A presenter is created only when none is set yet, so a subclass may assign one
            // earlier. A null result from the factory skips attaching.
            presenter = PresenterFactory.create(this);
        }
        if (presenter != null) {
            presenter.attachView(this);
        }

        onCreateData(savedInstanceState);
        onPresenterReady();
    }

    protected void onPresenterReady() {
    }

    public abstract void onCreateData(Bundle saveInstanceState);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }

        // Cleared so the destroyed activity keeps no presenter.
        presenter = null;
    }

}
