/*
 * Configures the base main-page web fragment for the live tab: its layout, the live URL as both
 * the primary and the fallback address, and its page key.
 */
package com.ixneren.live;

import android.support.design.widget.AppBarLayout;

import com.ixneren.reader.index.fragment.BaseMainPageWebFragment;
import com.ixneren.readerapi.network.UrlManager;
import com.mianfeia.book.R;

/**
 * 首页的直播页：直播域名的首页。
 */
public class LiveFragment extends BaseMainPageWebFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_live;
    }

    @Override
    protected String getUrl() {
        return UrlManager.getLiveUrl();
    }

    @Override
    protected String getFallbackUrl() {
        return UrlManager.getLiveUrl();
    }

    @Override
    protected String getPageKey() {
        return "LiveFragment";
    }

    /**
     * Left empty, so app bar offset changes have no effect on this tab.
     */
    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    }
}
