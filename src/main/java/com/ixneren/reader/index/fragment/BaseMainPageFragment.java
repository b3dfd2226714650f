/*
 * Sets up main-page tabs whose layout has a title bar and, optionally, a collapsing tab bar in a
 * CoordinatorLayout and a status-bar filler view. onCreateView wires the search bar, the left-menu
 * toggle, the offset and scroll listeners and the keyword listener, then calls the subclass's
 * initContent last so all fields are ready. onDestroyView removes those listeners and tells the
 * database service the page key is gone. As the tab bar collapses, the offset listener grows the
 * filler until it covers the status bar. Page start and end are reported to analytics on resume
 * and pause.
 */
package com.ixneren.reader.index.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.reader.search.SearchManager;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.dialog.LoadingDialog;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.TitleBarBehavior;
import com.ixneren.reader.ui.view.widget.SearchBar;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 主页各Tab页面的通用初始化
 */
public abstract class BaseMainPageFragment extends Fragment implements
        SearchManager.KeywordListener, TitleBarBehavior.ScrollListener {

    protected View rootView;
    protected TitleBarView titleBar;
    protected SearchBar searchBar;
    protected AppBarLayout tabBarLayout;
    protected View tabStatusView;
    protected AppBarLayout.LayoutParams tabStatusParams;
    protected int statusBarHeight;

    private LoadingDialog loadingDialog;
    /**
     * Starts at -1, so the first offset callback counts as a change unless its offset is exactly
     * -1; later repeats of the same offset are dropped.
     */
    private int lastVerticalOffset = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated anew on every call; the subclass layout must contain
        // title_bar_view, because titleBar is used without a null check.
        rootView = inflater.inflate(getLayoutId(), container, false);
        titleBar = (TitleBarView) findView(R.id.title_bar_view);
        if (hasSearchBar()) {
            // The search bar starts with the keyword SearchManager currently holds and is kept in
            // sync afterwards through onKeywordChanged.
            searchBar = new SearchBar(getActivity(), false);
            searchBar.setHintOrText(SearchManager.getInstance().getCurrentKeyword(), true);
            titleBar.setCustomView(searchBar, false, false);
        }
        titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                // The left button toggles the drawer only when the page has a left menu;
                // getFrameActivity casts the host, so the host must be a FrameActivity.
                if (hasLeftMenu()) {
                    getFrameActivity().closeOrOpenLeftView();
                }
            }

            @Override
            public void onRightClick(int which) {
            }
        });
        if (hasLeftMenu()) {
            updateUserHeader();
        }

        // 初始化Header Tab
        tabBarLayout = (AppBarLayout) findView(R.id.tab_bar_layout);
        if (tabBarLayout != null) {
            tabBarLayout.addOnOffsetChangedListener(offsetListener);
            // The cast to CoordinatorLayout.LayoutParams fails if the tab bar is not a direct
            // CoordinatorLayout child; the catch then leaves the scroll listener unset while the
            // offset listener stays attached.
            try {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) tabBarLayout
                        .getLayoutParams();
                CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
                if (behavior instanceof TitleBarBehavior) {
                    ((TitleBarBehavior) behavior).setScrollListener(this);
                }
            } catch (Exception e) {
            }
        }
        tabStatusView = findView(R.id.tab_status_view);
        if (tabStatusView != null) {
            tabStatusParams = (AppBarLayout.LayoutParams) tabStatusView.getLayoutParams();
            statusBarHeight = DeviceUtils.getStatusBarHeight();
        }

        SearchManager.getInstance().addKeywordListener(this);
        initContent();
        return rootView;
    }

    protected boolean hasSearchBar() {
        return true;
    }

    protected boolean hasLeftMenu() {
        return true;
    }

    protected abstract int getLayoutId();

    public void updateUserHeader() {
        if (hasLeftMenu()) {
            if (getFrameActivity() != null && titleBar != null) {
                Bitmap userHeader = getFrameActivity().getUserHeader();
                // A recycled bitmap cannot be drawn, so it falls back to the default avatar, the
                // same as a missing one.
                if (userHeader != null && !userHeader.isRecycled()) {
                    titleBar.setLeftRoundImage(userHeader);
                } else {
                    titleBar.setLeftRoundImage(R.drawable.icon_dft_user_head);
                }
            }
        }
    }

    /**
     * 在rootView中查找内部控件
     */
    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    protected abstract void initContent();

    /**
     * ActionBar偏移监听，由子类实现
     */
    protected abstract void onTabOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);

    private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (lastVerticalOffset != verticalOffset) {
                lastVerticalOffset = verticalOffset;
                BaseMainPageFragment.this.onTabOffsetChanged(appBarLayout, verticalOffset);
                // The subclass is told about every new offset, even when the filler update below
                // is skipped below KITKAT or for offsets the subclass ignores.
                if (tabStatusView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && !isOffsetIgnored(verticalOffset)) {
                    // A zero or positive offset means the tab bar is fully expanded, so the filler
                    // collapses to height 0.
                    if (verticalOffset >= 0) {
                        tabStatusParams.height = 0;
                        tabStatusView.requestLayout();
                    } else {
                        int offset = Math.abs(verticalOffset);
                        // Example: with a 150 px title bar and a 60 px status bar, offset -100
                        // gives remain 50 and filler 10, and offset -150 gives remain 0 and filler
                        // 60. Offset -60 gives remain 90, which is above 60, so the height is left
                        // unchanged, as it also is once the offset exceeds the title bar height.
                        if (titleBar.getHeight() >= offset) {
                            int remain = titleBar.getHeight() - offset;
                            if (remain <= statusBarHeight) {
                                tabStatusParams.height = statusBarHeight - remain;
                                tabStatusView.requestLayout();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Hook for subclasses to skip the filler resize for chosen offsets; by default none are
     * skipped.
     */
    protected boolean isOffsetIgnored(int offsetY) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MobclickAgent.onPageStart(this.getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPageEnd(this.getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onKeywordChanged(String keyword) {
        if (searchBar != null) {
            searchBar.setHintOrText(keyword, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the behavior's scroll listener and removes the offset listener, so the bars no
        // longer call back into this fragment after its view is gone.
        if (tabBarLayout != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) tabBarLayout
                    .getLayoutParams();
            CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
            if (behavior instanceof TitleBarBehavior) {
                ((TitleBarBehavior) behavior).setScrollListener((TitleBarBehavior.ScrollListener) null);
            }
            tabBarLayout.removeOnOffsetChangedListener(offsetListener);
        }
        SearchManager.getInstance().removeKeywordListener(this);
        // A null or empty key skips the database notification, and a RemoteException from the
        // service call is only printed.
        String key = getPageKey();
        if (!TextUtils.isEmpty(key)) {
            try {
                GlobalApp.getDbService().onPageDestroyed(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        rootView = null;
    }

    /**
     * 页面标识key，页面销毁时使用
     */
    protected abstract String getPageKey();

    public abstract void refresh();

    protected void showLoadingDialog(String msg) {
        // Each call creates a new dialog and replaces the stored reference, so
        // dismissLoadingDialog acts only on the most recent one.
        loadingDialog = LoadingDialog.newInstance(msg);
        loadingDialog.showInActivity(getActivity());
    }

    protected void showLoading() {
        showLoadingDialog(getString(R.string.txt_loading));
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isDialogShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected FrameActivity getFrameActivity() {
        return (FrameActivity) getActivity();
    }
}
