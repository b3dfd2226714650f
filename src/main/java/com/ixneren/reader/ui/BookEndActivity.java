/*
 * Shows an end-of-book page for the book id passed in the intent. onCreate checks the id, sizes
 * the covers from the screen and builds the views, then loadBook either shows a no-network empty
 * view or requests recommendation data. The response handler fills a status line for this book and
 * a horizontal row of recommended books, or falls back to a no-data empty view. Tapping the empty
 * view runs loadBook again with the same id. Each recommended item opens the book detail page, and
 * its cover comes from ShelfCoverCache or is loaded in the background and set through a listener
 * that holds the cover view weakly.
 */
package com.ixneren.reader.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.index.entity.BookRecommendBean;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class BookEndActivity extends AnalyticsSupportedActivity {

	/**
	 * Intent extra key for the book id; when the value is missing or empty, onCreate shows an
	 * error toast and finishes.
	 */
	public static final String EXTRA_BOOK_ID = "key_book_id";

	private TitleBarView titleBar;
	private EmptyView emptyView;
	private LinearLayout contentLayout;
	private TextView stateText;
	private LinearLayout recommendLayout;
	private LinearLayout recommendContainer;

	/**
	 * Set once in onCreate and reused by the empty view's retry click.
	 */
	private String bookId;

	/**
	 * Cover size in pixels shared by every recommended item; the name and author widths are set to
	 * the same value so each column lines up.
	 */
	private int bookCoverWidth;
	private int bookCoverHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
		// Returning before setContentView means no view lookups or requests run for an activity
		// that is already finishing.
		if (TextUtils.isEmpty(bookId)) {
			ToastUtil.showToast(R.string.txt_server_data_error);
			this.finish();
			return;
		}
		// The width is 23.6% of the first value of DeviceUtils.getScreenSize() and the height
		// keeps a 1:1.4 ratio; for 1080 that gives 254.88 truncated to 254, then 355.6 truncated
		// to 355.
		bookCoverWidth = (int) (DeviceUtils.getScreenSize().first * 0.236f);
		bookCoverHeight = (int) (bookCoverWidth * 1.4);
		setContentView(R.layout.activity_book_end);
		titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
		titleBar.setLeftDrawable(R.drawable.icon_back);
		titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
			@Override
			public void onLeftClick() {
				BookEndActivity.this.onBackPressed();
			}
		});

		contentLayout = (LinearLayout) findViewById(R.id.layout_content);
		stateText = (TextView) findViewById(R.id.tv_book_state);
		recommendContainer = (LinearLayout) findViewById(R.id.layout_recommend);
		recommendLayout = (LinearLayout) findViewById(R.id.ll_end_recommend);
		emptyView = (EmptyView) findViewById(R.id.empty_view);
		emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
			@Override
			public void onEmptyViewClick(EmptyView.EmptyViewType emptyViewType) {
				loadBook(bookId);
			}
		});
		loadBook(bookId);
	}

	@Override
	public String getPageId() {
		return "BookEndActivity";
	}

	/**
	 * No request is sent while offline; the NO_NET empty view stays until the user taps it, which
	 * calls this method again.
	 */
	private void loadBook(String bookId) {
		if (!DeviceUtils.isOnline()) {
			emptyView.show(EmptyView.EmptyViewType.NO_NET);
			return;
		}
		showLoading();
		requestRecommend(bookId);
	}

	private void requestRecommend(final String bookId) {
		ApiRequests.getBookRecommend(new ResponseListener() {
			@Override
			public void onResponse(Object data, RequestDataException error) {
				handleResponse((BookRecommendBean) data, error);
			}

			public void handleResponse(BookRecommendBean data, RequestDataException e) {
				// The callback can arrive after the activity has begun finishing, and then no view
				// is touched.
				if (BookEndActivity.this.isFinishing()) {
					return;
				}
				// Success needs no error, a non-null body and code 0; any other outcome shows
				// NO_DATA, hides the content and ends loading.
				if (e == null && data != null && data.getCode() == 0) {
					if (data.getData() == null) {
						emptyView.show(EmptyView.EmptyViewType.NO_DATA);
						contentLayout.setVisibility(View.GONE);
						dismissLoading();
						return;
					}
					// A null or empty recommendation list hides only that section; the book state
					// line is still shown.
					if (data.getData().getOtherBookInfo() == null || data.getData().getOtherBookInfo().size() == 0) {
						recommendLayout.setVisibility(View.GONE);
					} else {
						recommendLayout.setVisibility(View.VISIBLE);
					}

					showBookState(data.getData().getThisBookInfo());
					showRecommendBooks(data.getData().getOtherBookInfo());

					emptyView.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
					dismissLoading();

					// Logged only on a successful, non-empty response, with the current book id.
					LogService.getInstance().logWithDid(bookId, "5001", "2-3");
				} else {
					emptyView.show(EmptyView.EmptyViewType.NO_DATA);
					contentLayout.setVisibility(View.GONE);
					dismissLoading();
				}
			}
		}, bookId);
	}

	private void showBookState(BookRecommendBean.DataBean.ThisBookInfoBean bookInfo) {
		// A null book info leaves stateText with whatever text it already holds.
		if (bookInfo == null) {
			return;
		}
		// Status "03" selects book_end_state_1; any other value, null included, selects
		// book_end_state_2.
		if (TextUtils.equals("03", bookInfo.getBookStatue())) {
			stateText.setText(getResources().getString(R.string.book_end_state_1));
		} else {
			stateText.setText(getResources().getString(R.string.book_end_state_2));
		}
	}

	private void showRecommendBooks(List<BookRecommendBean.DataBean.OtherBookInfoBean> list) {
		// Cleared first so that a retry or second response does not append duplicate items.
		recommendContainer.removeAllViews();
		if (list == null || list.isEmpty()) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			final BookRecommendBean.DataBean.OtherBookInfoBean info = list.get(i);
			View view = LayoutInflater.from(this).inflate(R.layout.item_book_end_books, null);
			ImageView bookCover = (ImageView) view.findViewById(R.id.iv_book_cover);
			TextView bookName = (TextView) view.findViewById(R.id.tv_book_name);
			TextView bookAuthor = (TextView) view.findViewById(R.id.tv_book_author);

			//调整封面尺寸
			LinearLayout.LayoutParams coverParam = (LinearLayout.LayoutParams) bookCover.getLayoutParams();
			coverParam.width = bookCoverWidth;
			coverParam.height = bookCoverHeight;
			bookCover.setLayoutParams(coverParam);
			LinearLayout.LayoutParams nameParam = (LinearLayout.LayoutParams) bookName.getLayoutParams();
			nameParam.width = bookCoverWidth;
			bookName.setLayoutParams(nameParam);
			LinearLayout.LayoutParams authorParam = (LinearLayout.LayoutParams) bookAuthor.getLayoutParams();
			authorParam.width = bookCoverWidth;
			bookAuthor.setLayoutParams(authorParam);

			// A cached, unrecycled bitmap is shown at once; otherwise the default cover is shown
			// and, only for a non-empty URL, a background load is started.
			Bitmap bitmap = ShelfCoverCache.getCached(info.getBookImg());
			if (bitmap == null || bitmap.isRecycled()) {
				bookCover.setTag(info.getBookImg());
				bookCover.setImageBitmap(ShelfCoverCache.getDefaultCover());
				if (!TextUtils.isEmpty(info.getBookImg())) {
					ImageLoader.getInstance().loadImage(info.getBookImg(), new CoverImageLoadListener(bookCover));
				}
			} else {
				bookCover.setImageBitmap(bitmap);
			}
			bookName.setText(info.getBookName());
			bookAuthor.setText(info.getAuthorName());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Offline taps only show a toast and open nothing.
					if (!DeviceUtils.isOnline()) {
						ToastUtil.showToast(R.string.txt_network_exception);
						return;
					}
					BookDetail bookInfo = new BookDetail();
					// BookDetail 字段按书籍详情页（parseBookDetail）的用法：title 书号，author 书名，publisher 作者，summary 封面，isbn 简介，status 分类颜色，coverUrl 字数
					bookInfo.setPublisher(info.getAuthorName());
					bookInfo.setTitle(info.getBookId());
					bookInfo.setSummary(info.getBookImg());
					bookInfo.setAuthor(info.getBookName());
					bookInfo.setIsbn(info.getIntroduction());
					bookInfo.setCategory(info.getCategoryName());
					// The category color defaults to white, and only values beginning with "#" are
					// parsed. A format Color.parseColor does not know keeps white.
					int cc = Color.parseColor("#ffffff");
					if (!TextUtils.isEmpty(info.getCategoryColor()) && info.getCategoryColor().startsWith("#")) {
						try {
							cc = Color.parseColor(info.getCategoryColor().trim());
						} catch (IllegalArgumentException ignored) {
						}
					}
					// The status field carries the parsed color as an int, white unless a valid
					// "#" value was given.
					bookInfo.setStatus(cc);
					bookInfo.setCoverUrl(info.getWordCount());
					ReaderNavigator.openBookDetailInfo(BookEndActivity.this, bookInfo);
					LogService.getInstance().logWithDid(info.getBookId(), "5001", "1-3");
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every item except the last gets a 28 dp right margin, so three items get two gaps
			// and no trailing space.
			if (i != list.size() - 1) {
				params.setMargins(0, 0, DeviceUtils.dpToPx(28), 0);
			}
			recommendContainer.addView(view, params);
		}
	}

	/**
	 * Holds the cover view weakly so a pending load does not keep a discarded item view alive;
	 * only completion acts, so a failed or cancelled load leaves the default cover.
	 */
	private final class CoverImageLoadListener implements ImageLoadingListener {

		private WeakReference<ImageView> imageRef;

		CoverImageLoadListener(ImageView coverImage) {
			this.imageRef = new WeakReference<ImageView>(coverImage);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (!TextUtils.isEmpty(imageUri) && loadedImage != null && !loadedImage.isRecycled() &&
					imageRef != null && imageRef.get() != null) {
				// The loaded image goes through ShelfCoverCache.buildCover with its URI, and the
				// result is what is shown.
				Bitmap bitmap = ShelfCoverCache.buildCover(imageUri, loadedImage);
				imageRef.get().setImageBitmap(bitmap);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	}
}
