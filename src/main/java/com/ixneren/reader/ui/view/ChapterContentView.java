/*
 * Shows a book's table of contents as a list fed by VolumeLoader. loadBook registers this view as
 * the callback for the book id and requests volumes, and onVolumesLoaded stores them and calls
 * updateList. Pull-to-refresh or a tap on the empty view requests them again. The list flattens
 * volumes into headers and chapters, scrolls to the current chapter, and opens a tapped chapter in
 * the running reader or through ReadLauncher. On detach it saves the book with its update count
 * reset, unregisters from the loader and clears its lists.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.ui.PageIdProvider;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.VolumeLoader;
import com.ixneren.readerapi.content.ReadLauncher;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

public class ChapterContentView extends RelativeLayout implements VolumeLoader.VolumeCallback {
	private ListView chapterList;

	private List<Object> displayItems = new ArrayList<Object>();
	private List<Volume> volumes;
	private String bookId;
	private ShelfBook shelfBook;

	private Chapter currentChapter = null;
	private ChapterListAdapter chapterAdapter;
	private EmptyView emptyView;

	private SwipeRefreshLayout refreshLayout;
	private Activity activity;

	public ChapterContentView(Activity activity) {
		super(activity);
        this.activity = activity;

		initViews();
	}

	/**
	 * This constructor leaves activity null, so the loading indicator is not shown or dismissed.
	 */
	public ChapterContentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public void loadBook(ShelfBook book, Chapter currentChapter) {
		if (book != null) {
			shelfBook = book;
			bookId = shelfBook.getBookId();
			this.currentChapter = currentChapter;

			VolumeLoader.getInstance().registerCallback(bookId, this);
			requestChapters();
		}
	}

	private void requestChapters() {
        // Loading is shown only when the host activity implements PageIdProvider; onVolumesLoaded
        // dismisses it the same way.
        if (activity instanceof PageIdProvider) {
            ((PageIdProvider) activity).showLoading();
        }

		VolumeLoader.getInstance().requestVolumes(shelfBook);
	}

	private void initViews() {
		removeAllViews();

		LayoutInflater.from(getContext()).inflate(R.layout.chapter_content_view, this);

        setBackgroundResource(R.color.gray_fb);

		emptyView = (EmptyView) findViewById(R.id.ll_empty_view);
        emptyView.setVisibility(GONE);
		emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
			@Override
			public void onEmptyViewClick(EmptyView.EmptyViewType type) {
				requestChapters();
			}
		});

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.chaptercontent_refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshBook();
			}
		});

		chapterList = (ListView) findViewById(R.id.chaptercontent_chapterlist);
		chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Adapter positions exclude list headers, so the header count is subtracted from
				// the ListView position.
				Object item = chapterAdapter.getItem(position - chapterList.getHeaderViewsCount());
				if (item instanceof Chapter) {

					// Inside the reader the jump happens in the open FBReaderApp text view and the
					// drawer closes; anywhere else the book is launched at that chapter id.
					if (ChapterContentView.this.getContext() instanceof ReadActivity) {
						// open chapter directly
						FBReaderApp app = (FBReaderApp) FBReaderApp.Instance();
						if (app != null && app.BookTextView != null) {
							app.BookTextView.gotoChapter(bookId, ((Chapter) item).getId());
						}
						((ReadActivity) getContext()).closeDrawer();
					} else {
						ReadLauncher.openBook((Activity) ChapterContentView.this.getContext(), shelfBook,
								((Chapter) item).getId());
					}
				} else {
					// volume selected
					ToastUtil.showToast(R.string.txt_choose_chapter_again);
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	public void refreshBook() {
		if (shelfBook != null) {
			// The log call is made only when online, but the request is always sent, and its
			// callback stops the refresh spinner.
			if (DeviceUtils.isOnline()) LogService.getInstance().logWithDid(bookId, "2001", "1-43");
			VolumeLoader.getInstance().requestVolumes(shelfBook);
		} else {
			// With no loaded book no request is made, so the spinner is stopped here.
			refreshLayout.setRefreshing(false);
		}
	}

	private List<Object> flattenChapters(List<Volume> volumes) {
		List<Object> chapters = new ArrayList<Object>();
		if (volumes == null) {
			return chapters;
		}

		for (Volume volume : volumes) {
			// Volume headers are added only when there are at least two volumes. For example,
			// volumes of 3 and 4 chapters give 9 items, each group led by its header, while a
			// single volume gives only its chapters.
			if (volumes.size() > 1) {
				chapters.add(volume);
			}

			chapters.addAll(volume.getChapters());
		}

		return chapters;
	}

	private void updateList() {
		displayItems = flattenChapters(volumes);
		
		// The adapter is created once; later loads refresh it in place.
		if (chapterAdapter == null && shelfBook != null) {
			chapterAdapter = new ChapterListAdapter(activity, volumes,
					shelfBook.getBookType() == IBook.BookType.Type_Txt.ordinal(), shelfBook.getUpdateCount());
			chapterList.setAdapter(chapterAdapter);
		}

		if (chapterAdapter != null) {
			chapterAdapter.refreshChapters(volumes);
			chapterAdapter.notifyDataSetChanged();
			chapterAdapter.setCurrentChapter(currentChapter, bookId);

			if (currentChapter != null && displayItems != null && !displayItems.isEmpty()) {
				int idx = displayItems.indexOf(currentChapter);
				// A current chapter not found by indexOf, which uses equals, selects the last item
				// instead.
				if (idx < 0) {
					idx = displayItems.size() - 1;
				}
				
				chapterList.setSelection(idx + chapterList.getHeaderViewsCount());
			}
		}

		// With volumes held, this just hides the empty view; the NO_DATA page appears only when
		// there are none.
		showEmptyState(EmptyView.EmptyViewType.NO_DATA);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (shelfBook != null) {
            // Resets the stored update count and writes the book JSON back through the database
            // service; failures are printed and ignored.
            shelfBook.setUpdateCount(0);
            try {
                GlobalApp.getDbService().updateBookJson(JsonUtils.toJson(shelfBook));
            } catch (Exception e) {
                e.printStackTrace();
            }

			VolumeLoader.getInstance().unregisterCallback(shelfBook.getBookId());
			shelfBook = null;
		}

		if (volumes != null) {
			volumes.clear();
			volumes = null;
		}
		
		if (displayItems != null) {
			displayItems.clear();
			displayItems = null;
		}

		if (chapterAdapter != null) {
			chapterAdapter.release();
			chapterAdapter = null;
		}

        // Applies the same reset to the book open in FBReaderApp, checking each link of the chain
        // for null.
        FBReaderApp app = (FBReaderApp) FBReaderApp.Instance();
        if (app != null && app.Model != null && app.Model.Book != null
                && app.Model.Book.File != null && app.Model.Book.File.getShelfBook() != null) {
            app.Model.Book.File.getShelfBook().setUpdateCount(0);
        }

		activity = null;
		bookId = null;
	}

	@Override
	public void onVolumesLoaded(List<Volume> volumes, boolean networkError) {
        if (activity instanceof PageIdProvider) {
            ((PageIdProvider) activity).dismissLoading();
        }
        refreshLayout.setRefreshing(false);

        // A null or empty result keeps the previously loaded volumes instead of replacing them.
        if (volumes != null && !volumes.isEmpty()) {
            this.volumes = volumes;
        }

        if (networkError) {
            // On a network error, data in this result still fills the list. Otherwise NET_ERR is
            // shown, which becomes just a toast if earlier volumes are still held.
            if (volumes != null && !volumes.isEmpty()) {
                updateList();
            } else {
                showEmptyState(EmptyView.EmptyViewType.NET_ERR);
            }
        } else {
            updateList();
        }
	}

	private void showEmptyState(EmptyView.EmptyViewType state) {
		boolean hasChapters = volumes != null && !volumes.isEmpty();
		boolean showEmptyPage = !hasChapters;
		if (showEmptyPage) {
            // Error states use the empty view's own show; any other state shows a fixed hint text
            // with no icon.
            if (state == EmptyView.EmptyViewType.NET_ERR || state == EmptyView.EmptyViewType.NO_NET) {
                emptyView.show(state);
            } else {
                emptyView.showState(state, -1, "暂无目录，下拉可以刷新目录", "");
            }
		} else {
			if (state == EmptyView.EmptyViewType.NET_ERR) {
				ToastUtil.showToast(R.string.txt_network_exception);
			}

            emptyView.setVisibility(GONE);
		}
	}
}
