/*
 * Comment screen for the book whose id arrives in the bookId extra. It shows a HotCommentView at
 * index 0 and a TimeCommentView at index 1 inside a TabIndicateViewPage. Selecting a tab reloads
 * that page, and resuming the activity calls onShow on the current page. The back key is consumed
 * while the current page reports isActive.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.HotCommentView;
import com.ixneren.reader.ui.view.TabIndicateViewPage;
import com.ixneren.reader.ui.view.TimeCommentView;
import com.ixneren.reader.ui.view.BaseHandlerView;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用书评页面
 *
 */

public class BookCommentActivity extends AnalyticsSupportedActivity implements
        TabIndicateViewPage.OnTabPageChangeListener {
	private Context context;
	private String bookId = "";
	private TitleBarView titleBar;
	private TabIndicateViewPage tabPager;
	private HotCommentView firstPage;
	private TimeCommentView secondPage;
	private List<BaseHandlerView> pageViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_comment);
		context = this;
		bookId = getIntent().getStringExtra("bookId");
		// A missing or empty id only raises a toast; the pages are still built with that id.
		if (TextUtils.isEmpty(bookId)) {
			ToastUtil.showToast(R.string.comment_param_error);
		}
		initViews();
	}

	private void initViews() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
		titleBar.setTitle(R.string.comment_title);
		titleBar.setLeftDrawable(R.drawable.icon_back);;

		titleBar.setRightDrawable(R.drawable.icon_home);
		titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {

			@Override
			public void onLeftClick() {
				finish();
			}

			@Override
			public void onRightClick(int index) {
                ReaderNavigator.openFrameTab1(BookCommentActivity.this);
			}
		});

		tabPager = (TabIndicateViewPage) findViewById(R.id.comment_sort_viewpage);
		// A limit of 2 keeps both pages alive while switching tabs, since only two pages are
		// added.
		tabPager.setOffscreenPageLimit(2);
		pageViews = new ArrayList<BaseHandlerView>();
		firstPage = new HotCommentView(BookCommentActivity.this, bookId, 0);
		secondPage = new TimeCommentView(BookCommentActivity.this, bookId, 1);
		pageViews.add(firstPage);
		pageViews.add(secondPage);
		tabPager.setViews(pageViews);
		tabPager.setOnTabPageChangeListener(this);
	}

	@Override
    public void onBackPressed() {
		BaseHandlerView currView = tabPager.getCurrView();
		// While the current page reports isActive, back is swallowed and the activity stays open.
		if (currView != null && currView.isActive()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (tabPager != null) {
			tabPager.getCurrView().onShow();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each page gets refresh() before the list is cleared and the field set to null.
		for (BaseHandlerView pageView : pageViews) {
			pageView.refresh();
		}
		pageViews.clear();
		pageViews = null;
		
	}

	@Override
	public String getPageId() {
		return null;
	}

	@Override
	public void onTabSelected(int position) {
		// Positions follow the insertion order in initViews: 0 is the HotCommentView and 1 is the
		// TimeCommentView. Other positions do nothing.
		switch (position) {
		case 0:
			firstPage.reload();
			break;
		case 1:
			secondPage.reload();
			break;
		default:
			break;
		}
	}
}
