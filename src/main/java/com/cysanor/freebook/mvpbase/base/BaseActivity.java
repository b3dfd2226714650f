/*
 * Sets up a screen on create. It sets the content view either plainly or through data binding,
 * keeps the view model, binds annotated views with ButterKnife, and then calls onViewReady and
 * onInitData in that order. Subclasses supply the layout id, the binding variable id through
 * getNoLayoutValue, and the view model. onDestroy clears the view model's disposables and unbinds
 * the views.
 */
package com.cysanor.freebook.mvpbase.base;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.LayoutRes;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ixneren.reader.ui.AnalyticsSupportedActivity;

public abstract class BaseActivity extends AnalyticsSupportedActivity {
    protected Context context;
    protected BaseViewModel viewModel;
    private Unbinder unbinder;

    /**
     * getNoLayoutValue returns noLayout (-1) by default, which selects plain setContentView. Any
     * other value is used as a data binding variable id.
     */
    protected static int noLayout = -1;
    protected static int layoutWithBinding = 1;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // createViewModel is called here once per onCreate, before any views are bound.
        initView(getLayoutId(), getNoLayoutValue(), createViewModel(), savedInstanceState);
    }

    //用于初始化数据
    protected abstract void onInitData( Bundle savedInstanceState);

    //视图准备完毕时调用
    protected void onViewReady() {
    }

    public abstract int getLayoutId();

    public int getNoLayoutValue(){
        return noLayout;
    }

    public abstract BaseViewModel createViewModel();

    private void initView(@LayoutRes int layout, int noValue, BaseViewModel viewModel, Bundle savedInstanceState) {
        if( noValue == noLayout) {
            setContentView(layout);
        }else {
            // When data binding is used, the view model created in onCreate is set as the binding
            // variable whose id getNoLayoutValue returned.
            DataBindingUtil.setContentView(this,layout).setVariable(noValue, viewModel);
        }
        this.viewModel = viewModel;
        // ButterKnife binds only after the content view exists, so the annotated views can be
        // found.
        unbinder = ButterKnife.bind(this);//绑定控件
        context = this;
        // onViewReady runs before onInitData, so both see the bound views and the stored view
        // model.
        onViewReady();
        onInitData(savedInstanceState);//初始化数据
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (viewModel != null) {
            viewModel.clearDisposables();//解除所有订阅
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
}
