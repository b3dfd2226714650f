/*
 * Base for fragments that inflate their layout, call initViews, and defer the first data load
 * until the view exists and setUserVisibleHint(true) has arrived, in either order. Each of those
 * events sets a flag and calls loadIfReady. loadIfReady fires onLazyLoad only when both flags are
 * set and then clears both, so another load needs both events again.
 */
package com.ixneren.reader.index.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.reader.ui.dialog.LoadingDialog;
import com.mianfeia.book.R;

/**
 * 各组件Fragment的抽象基类
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;
    private boolean viewCreated;
    private boolean userVisible;
    private LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses a view that is still held from an earlier call and detaches it from its old
        // parent, because a view that already has a parent cannot be added to another container.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs before the flag is set, so onLazyLoad, which may fire right here, sees
        // initialized views.
        initViews();
        viewCreated = true;
        loadIfReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        viewCreated = false;
    }

    /**
     * 在rootView中查找内部控件
     */
    protected View findView(int id) {
        // Only valid between onCreateView and onDestroyView; rootView is null outside that window.
        return rootView.findViewById(id);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (userVisible) {
            loadIfReady();
        }
    }

    /**
     * 懒加载，同时需要onViewCreated和setUserVisibleHint
     */
    protected void loadIfReady() {
        if (viewCreated && userVisible) {
            onLazyLoad();
            // 防止重复回调
            viewCreated = false;
            userVisible = false;
        }
    }

    /**
     * 懒加载回调
     */
    protected void onLazyLoad() {
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void showLoadingDialog(String msg) {
        loadingDialog = LoadingDialog.newInstance(msg);
        loadingDialog.showInActivity(getActivity());
    }

    protected void showLoading() {
        showLoadingDialog(getString(R.string.txt_loading));
    }

    protected void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isDialogShowing()) {
            loadingDialog.dismiss();
        }
    }
}
