/*
 * Main-page tab that shows a web page. initContent takes the inherited tab bar and registers this
 * fragment as an extra offset listener and as the behavior's scroll listener. It then hooks
 * title-bar clicks and the web view callback before loading the subclass's URL. The web view takes
 * input only while the tab bar is fully expanded, and canScroll reports whether the page is taller
 * than the view. onDestroyView undoes these registrations before the base class tears down the
 * rest.
 */
package com.ixneren.reader.index.fragment;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.TitleBarBehavior;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.reader.ui.view.WebViewListenerAdapter;
import com.ixneren.readerapi.common.GlobalConstants;
import com.mianfeia.book.R;
import com.umeng.analytics.MobclickAgent;

/**
 * H5页面的base基类
 */
public abstract class BaseMainPageWebFragment extends BaseMainPageFragment implements AppBarLayout.OnOffsetChangedListener,
        View.OnClickListener {
    private WebViewController webViewController;
    private AppBarLayout appBarLayout;

    @Override
    protected void initContent() {
        // Assumes the layout has tab_bar_layout inside a CoordinatorLayout; unlike the base class,
        // there is no null check or catch here.
        appBarLayout = tabBarLayout;
        appBarLayout.addOnOffsetChangedListener(this);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (layoutParams.getBehavior() instanceof TitleBarBehavior) {
            ((TitleBarBehavior) layoutParams.getBehavior()).setScrollListener(this);
        }
        titleBar.setOnClickListener(this);
        // 默认尝试使用url地址访问
        webViewController = (WebViewController) findView(R.id.web_view);
        webViewController.setWebViewCallback(new WebViewListenerAdapter() {
            @Override
            public void onPageStarted(String url) {
                // Once a non-empty URL starts loading, the left title-bar icon is hidden but keeps
                // its space, because it is set INVISIBLE rather than GONE.
                if (!TextUtils.isEmpty(url)) {
                    titleBar.setLeftVisibility(View.INVISIBLE);
                }
            }
        });
        loadUrl();
    }

    @Override
    public void onDestroyView() {
        appBarLayout.removeOnOffsetChangedListener(this);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (layoutParams.getBehavior() instanceof TitleBarBehavior) {
            ((TitleBarBehavior) layoutParams.getBehavior()).setScrollListener((TitleBarBehavior.ScrollListener) null);
        }
        super.onDestroyView();
    }

    @Override
    public void onKeywordChanged(String keyword) {
        // 不需要处理
    }

    /**
     * 子类需要提供H5的url地址
     */
    protected abstract String getUrl();

    /**
     * 子类需要提供H5的url访问失败的备用地址
     */
    protected abstract String getFallbackUrl();

    private void loadUrl() {
        String url = getUrl();
        // Nothing is loaded when the subclass returns a null or empty URL.
        if (!TextUtils.isEmpty(url)) {
            webViewController.loadUrl(url);
        }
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
    public void refresh() {
        // Does nothing when the web view has not been looked up yet.
        if (webViewController != null) {
            webViewController.reload();
        }
    }

    private long lastClickTime = 0;
    private int clickCount = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_view:
                if (getClass().getName().equals("CompetitiveFragment")) {
                    // Tap counter: a tap within 800 ms of the previous one adds 1, and a slower
                    // tap resets the count to 0. The first tap finds lastClickTime at 0 and
                    // resets, so eight more quick taps, nine in all, reach 8. That copies the
                    // database file to GlobalConstants.DB_DIR in the background, shows a toast and
                    // resets the count.
                    long currDate = System.currentTimeMillis();
                    if (currDate - lastClickTime <= 800) {
                        clickCount = clickCount + 1;
                    } else {
                        clickCount = 0;
                    }
                    lastClickTime = currDate;
                    if (clickCount == 8) {
                        FileUtils.copyFileInBackground(
                                "data/data/" + getActivity().getPackageName() + "/databases/SKDB.db",
                                GlobalConstants.DB_DIR, "SKDB.db");
                        ToastUtil.showToast(R.string.txt_database_import_success);
                        clickCount = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 or above means the tab bar is fully expanded; any collapse disables the
        // web view.
        if (verticalOffset >= 0) {
            webViewController.setEnabled(true);
        } else {
            webViewController.setEnabled(false);
        }
    }

    @Override
    public boolean canScroll() {
        // True only when the page content is taller than the view, for example content 2000
        // against a view of 1200.
        return webViewController.getContentHeight() > webViewController.getHeight();
    }
}
