/*
 * Fragment base that inflates rootView only once but, on every onCreateView, can bind rootView
 * with data binding, attach a fresh view model and ButterKnife binding, and then call onInitData.
 * Because onCreateView can run again on the same instance, initView first clears the previous view
 * model's disposables and unbinds the old views. setUserVisibleHint records visibility in
 * userVisible and calls onUserVisible, which runs lazyLoad, or onUserInvisible. Most BaseView
 * callbacks are empty for subclasses to override.
 */
package com.cysanor.freebook.mvpbase.base;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ixneren.reader.index.fragment.BaseMainPageFragment;
import com.cysanor.freebook.mvpbase.base.contract.BaseView;

public abstract class BaseFragment extends BaseMainPageFragment implements BaseView{
    protected Context context;
    protected BaseViewModel viewModel;
    private Unbinder unbinder;

    protected static int noLayout = -1;
    protected static int layoutWithBinding = 1;

    // 标志位
    // fragment是否可见
    protected boolean userVisible;

    @Override
    public  void onAttach( Context context) {
        // The attach context is stored before super.onAttach.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,
                              Bundle savedInstanceState) {
        // rootView survives view recreation, so the layout is inflated only the first time and
        // later calls reuse the same view tree.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container,false);
        }

        // getLayoutId returns 0 here, so a subclass must override it with a real layout. The view
        // handed back is whatever the parent class's onCreateView returns.
        initView(getLayoutId(), getNoLayoutValue(), createViewModel(), savedInstanceState);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected abstract void onInitData( Bundle savedInstanceState);

    @Override
    protected int getLayoutId() {
        return 0;
    }

    public int getNoLayoutValue(){
        return noLayout;
    }

    public abstract BaseViewModel createViewModel();

    private void initView(@LayoutRes int layout, int noValue, BaseViewModel viewModel, Bundle savedInstanceState) {
        // Data binding is applied to this fragment's rootView.
        if( noValue != noLayout) {
            // bind attaches to the already inflated rootView instead of inflating again.
            DataBindingUtil.bind(rootView).setVariable(noValue, viewModel);
        }
        // The previous view model's subscriptions and bindings are released before the new ones
        // replace them. Without this, recreating the view would leave the old subscriptions
        // running.
        if (this.viewModel != null) {
            this.viewModel.clearDisposables();
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
        this.viewModel = viewModel;
        unbinder = ButterKnife.bind( this, rootView);//绑定控件

        onInitData(savedInstanceState);//初始化数据
    }

    @Override
    protected String getPageKey() {
        return null;
    }

    @Override
    public void  setUserVisibleHint( boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the hint back after the super call instead of trusting the parameter.
        if (this.getUserVisibleHint()) {
            userVisible = true;
            onUserVisible();
        } else {
            userVisible = false;
            onUserInvisible();
        }
    }

    protected void onUserVisible() {
        // lazyLoad runs on every change to visible, not only the first, so one-time loading must
        // be guarded by the subclass.
        lazyLoad();
    }

    protected void lazyLoad () {
    }

    protected void onUserInvisible() {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewModel != null) {
            viewModel.clearDisposables();//解除所有订阅
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    protected void initContent() {}

    @Override
    public void refresh() {}

    @Override
    public void showLoading() {
        super.showLoading();

    }

    @Override
    public void dismissLoading() {
        // Closes the dialog through the parent's dismissLoadingDialog and makes no
        // super.dismissLoading call.
        dismissLoadingDialog();
    }

    @Override
    public void showError() {
    }

    @Override
    public void showEmpty( String contentDesc) {
    }

    @Override
    public void showNoNetwork() {
    }

    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

    }
}
