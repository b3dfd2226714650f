/*
 * Hosts a two-tab pager for the shelf book passed as the "book_data" extra. The first page is a
 * ChapterContentView loaded with the book and an optional starting chapter, and the second is a
 * BookmarkListView given the same book. onCreate finishes when the book or its id is missing;
 * otherwise it builds the views, sizes a cursor under the tab labels and attaches the adapter. Tab
 * clicks and swipes both end in onPageSelected, which slides the cursor and recolors the labels.
 * An ad banner is paused and resumed along with the activity.
 */
package com.ixneren.reader.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.BookmarkListView;
import com.ixneren.reader.ui.view.ChapterContentView;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class ChapterContentActivity extends AnalyticsSupportedActivity implements ViewPager.OnPageChangeListener {
	private TitleBarView titleBar;
	private ViewPager viewPager;
	private AdvtisementBannerView bannerView;

	/**
	 * Each label's tag holds its index, which the click listener turns into a pager position.
	 */
	private TextView[] tabViews = new TextView[2];
	private List<View> pageViews = new ArrayList<View>();

	/**
	 * Index of the highlighted tab; onPageSelected reads it as the animation start before
	 * overwriting it.
	 */
	private int currentTab = 0;
	private ImageView cursorView;
	private int cursorWidth; // 指针图片宽度
	/**
	 * Left margin that centers the cursor within the first tab's slot.
	 */
	private int cursorOffset;
	private Drawable cursorDrawable;

	private String bookId;
	private String bookName;
	private ShelfBook shelfBook;

	private ChapterContentView contentView;
	private BookmarkListView infoView;

	/**
	 * Null when the extra is absent; passed unchanged to the chapter page's loadBook.
	 */
	private Chapter chapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.chapter_act);
		Intent intent = this.getIntent();
		shelfBook = (ShelfBook) intent.getSerializableExtra("book_data");
		if (shelfBook == null) {
			finish();
			return;
		}
		bookName = shelfBook.getBookName();
		bookId = shelfBook.getBookId();

		// initViews must run before the title and adapter are set, because it assigns titleBar,
		// viewPager and pageViews.
		initViews();

		if (!TextUtils.isEmpty(bookName)) {
			titleBar.setTitle(bookName);
		}

		chapter = (Chapter) intent.getSerializableExtra("intentReaderChapterKey");
		if (bookId == null || bookId.length() <= 0) {
			finish();
		} else {
			if (shelfBook == null) {
				shelfBook = new ShelfBook();
				shelfBook.setBookId(bookId);
				shelfBook.setBookName(bookName);
			}

			// pageviews
			viewPager.setAdapter(new ChapterPagerAdapter());
			// The listener is not called for the initial page, so onPageSelected(0) is called by
			// hand below to color the first tab; with currentTab 0 the cursor animates from 0 to
			// 0.
			viewPager.setOnPageChangeListener(this);

			// 设置首次打开
			onPageSelected(0);
		}
	}

	private void initViews() {
		// banners
		bannerView = (AdvtisementBannerView) findViewById(R.id.re_binners);
		bannerView.setPageId(getPageId());

		viewPager = (ViewPager) this.findViewById(R.id.vPager);
		this.cursorView = (ImageView) this.findViewById(R.id.tab_indicatorView_cusor);
		tabViews[0] = (TextView) this.findViewById(R.id.tabIndicatorView1);
		tabViews[1] = (TextView) this.findViewById(R.id.tabIndicatorView2);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setCurrentItem leads to onPageSelected, so a tab click moves the cursor and
				// recolors the labels the same way a swipe does.
				viewPager.setCurrentItem((Integer) v.getTag());
			}
		};
		// The int index is boxed to an Integer tag and cast back in the listener above.
		int i = 0;
		while (i < tabViews.length) {
			tabViews[i].setOnClickListener(listener);
			tabViews[i].setTag(i);
			i++;
		}
		titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
		titleBar.setLeftDrawable(R.drawable.icon_back);
		titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
			@Override
			public void onLeftClick() {
				ChapterContentActivity.this.finish();
			}

			@Override
			public void onRightClick(int buttonId) {
			}
		});

		contentView = new ChapterContentView(this);
		infoView = new BookmarkListView(this);

		// Add order fixes the page order: index 0 is the chapter view and index 1 the bookmark
		// list, matching tabViews.
		pageViews.add(contentView);
		pageViews.add(infoView);
		// Called after both pages are added, because updateCursor divides the screen width by the
		// page count.
		updateCursor();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bannerView != null) {
			bannerView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bannerView != null) {
			bannerView.resume();
		}
	}

	@Override
	public String getPageId() {
		return "ChapterContentActivity";
	}

	private void updateCursor() {
		int cursorCount = pageViews.size() - 0; // 根据ViewPager
		if (cursorCount < 0) {
			cursorCount = 1;
		}
		// The drawable is loaded once and kept for later calls.
		if (cursorDrawable == null) {
			cursorDrawable = this.getResources().getDrawable(R.drawable.rv411_book_category_cursor);
		}
		if (cursorDrawable != null) {
			cursorWidth = cursorDrawable.getIntrinsicWidth();
		} else {
			cursorWidth = GlobalApp.getInstance().getScreenWidth() / cursorCount;
		}

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cursorView.getLayoutParams();
		if (lp == null) {
			lp = new LinearLayout.LayoutParams(-2, -2);
		}

		// Example: a 1080 px screen with two pages gives 540 px slots, and a 60 px cursor gets an
		// offset of (540 - 60) / 2 = 240.
		int width = GlobalApp.getInstance().getScreenWidth() / cursorCount;
		cursorOffset = (width - cursorWidth) / 2;
		lp.width = cursorWidth;
		lp.leftMargin = cursorOffset;

		cursorView.setLayoutParams(lp);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void setShelfBook(ShelfBook book) {
		this.shelfBook = book;
	}

	public ShelfBook getShelfBook() {
		return this.shelfBook;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// One slot step is 2 * offset + cursor width, which equals the slot width (540 in the
		// example). The animation runs from slot * previous index to slot * index. setFillAfter keeps the
		// cursor there, since its margin is never changed.
		int offsetMoveWidth = cursorOffset * 2 + cursorWidth;
		Animation animation = new TranslateAnimation(offsetMoveWidth * currentTab, offsetMoveWidth * arg0, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursorView.startAnimation(animation);

		// The old tab is grayed before currentTab is replaced, then the new tab is colored orange.
		tabViews[currentTab].setTextColor(this.getResources().getColor(R.color.gray_666));
		currentTab = arg0;
		tabViews[currentTab].setTextColor(this.getResources().getColor(R.color.orange_font));
	}

	/**
	 * Pages are the prebuilt views in pageViews, so instantiateItem returns the view itself and
	 * isViewFromObject compares identity.
	 */
	private class ChapterPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			// Data is pushed into a page each time the pager instantiates it, using the shelfBook
			// and chapter current at that moment.
			if (pageViews.get(position) instanceof ChapterContentView) {
				((ChapterContentView) pageViews.get(position)).loadBook(shelfBook, chapter);
			} else if (pageViews.get(position) instanceof BookmarkListView) {
				((BookmarkListView) pageViews.get(position)).setData(shelfBook);
			}
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no pager state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
