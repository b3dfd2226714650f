/*
 * Shows two import pages in a tab pager, a directory browser and a storage scan, both built here
 * and handed to TabIndicateViewPage to drive. Back presses go through the current page's isActive
 * state, and onDestroy calls refresh on every page.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixneren.reader.ui.view.BaseHandlerView;
import com.ixneren.reader.ui.view.TabIndicateViewPage;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入本地书：“系统目录”逐级浏览，“智能扫描”全盘查找，选中的文件加入书架
 */
public class ImportLocalBookActivity extends AnalyticsSupportedActivity {
    private TabIndicateViewPage tabViewPage;
    private List<BaseHandlerView> pages;

    /**
     * Carries no extras, since the screen takes no input.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ImportLocalBookActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_local_book);
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBarView.setTitle(getString(R.string.txt_import_book));
        titleBarView.setLeftDrawable(R.drawable.icon_back);
        titleBarView.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                finish();
            }
        });
        pages = new ArrayList<BaseHandlerView>();
        // List order sets tab order: the directory page is first and the scan page second.
        pages.add(new ImportLocalFragment(this));
        pages.add(new IntelligentImportPage(this));
        tabViewPage = (TabIndicateViewPage) findViewById(R.id.import_tab_view);
        // 页面的 handler、onInit、loadData 都由 TabIndicateViewPage 给
        tabViewPage.setViews(pages);
    }

    @Override
    public String getPageId() {
        // Returns no page id, so this screen has none for adverts or statistics.
        return null;
    }

    /**
     * 系统目录页不在根目录时返回上一级，否则关闭
     */
    @Override
    public void onBackPressed() {
        // The default back handling runs only when there is no current page or that page reports
        // inactive; otherwise this method consumes the press and does nothing more here.
        BaseHandlerView page = tabViewPage.getCurrView();
        if (page == null || !page.isActive()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, once for each of the two pages.
        for (BaseHandlerView page : pages) {
            page.refresh();
        }
    }
}
