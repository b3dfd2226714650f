/*
 * Hosts three record pages in a tab pager under a title bar that has back and home actions.
 * Lifecycle events are passed on to the pages. Resume shows the current page again, and back is
 * held only while the current page reports itself active. On destroy, refresh is called on every
 * page before the list is dropped.
 */
package com.ixneren.reader.integral;

import android.os.Bundle;

import com.ixneren.reader.integral.view.BookRecordView;
import com.ixneren.reader.integral.view.ChangeRecordView;
import com.ixneren.reader.integral.view.IntegralRecordPage;
import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.view.BaseHandlerView;
import com.ixneren.reader.ui.view.TabIndicateViewPage;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 积分记录
 */
public class IntegralRecordActivity extends AnalyticsSupportedActivity {
    private List<BaseHandlerView> pages;
    private TabIndicateViewPage tabPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_integral_record_layout);
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBarView.setLeftDrawable(R.drawable.icon_back);
        titleBarView.setTitle("积分记录");
        titleBarView.setRightDrawable(R.drawable.icon_home);
        // The left icon closes this screen. Of the right-side actions only index 0 is handled, and
        // it opens the first tab of the main frame.
        titleBarView.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(int index) {
                if (index == 0) {
                    ReaderNavigator.openFrameTab1(IntegralRecordActivity.this);
                }
            }
        });

        tabPager = (TabIndicateViewPage) findViewById(R.id.integral_record_viewpage);

        tabPager.setOffscreenPageLimit(3);

        // The order of this list is the tab order given to the pager.
        pages = new ArrayList<BaseHandlerView>();
        pages.add(new IntegralRecordPage(this));
        pages.add(new ChangeRecordView(this));
        pages.add(new BookRecordView(this));
        tabPager.setViews(pages);
    }

    @Override
    public void onBackPressed() {
        // With no current page, or one that is not active, normal back handling runs; otherwise
        // the press is ignored. BookRecordView and ChangeRecordView always report inactive.
        BaseHandlerView pg = tabPager.getCurrView();
        if (pg == null || !pg.isActive()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // tabPager is null only if onCreate has not assigned it yet.
        if (tabPager != null) {
            tabPager.getCurrView().onShow();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // For BookRecordView and ChangeRecordView, refresh() nulls their activity so late
        // responses are dropped, releases their adapters and cancels their tagged requests.
        for (BaseHandlerView view : pages) {
            view.refresh();
        }
        pages.clear();
        pages = null;
    }

    @Override
    public String getPageId() {
        return IntegralRecordActivity.class.getSimpleName();
    }
}
