/*
 * Shows one book-store category as a paged RecyclerView list with a filter bar, and mixes in
 * adverts supplied by the parent fragment. onCreate reads the category id, network flag and
 * channel type from the arguments and registers dataListener; lazy load, retry, filter change,
 * reset and next page all go through IndexDataManager.requestBooks with the current filter and
 * page fields. Results return through onBooksLoaded, which drops results for other categories,
 * rebuilds or appends the list and refreshes the filter bar. Filter choices live in fields and are
 * copied into cateBean so the filter bar can be restored. Advert refreshes are posted to a
 * main-looper handler, whose pending messages are cleared with the listener in onDestroy.
 */
package com.ixneren.reader.index.fragment;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.view.StoreAdView;
import com.ixneren.reader.index.IndexDataManager;
import com.ixneren.reader.index.adapter.BookStoreAdapter;
import com.ixneren.reader.index.entity.BookStoreListBean;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BookStoreFilterView;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Must be hosted inside a BookStoreFragment, because fillAdverts, scheduleAdRefresh and the advert
 * click listener all cast getParentFragment() to it.
 */
public class BookStoreChildFragment extends BaseFragment {

    /**
     * The handler holds the fragment through a WeakReference, so a delayed message still queued
     * does not keep a destroyed fragment reachable.
     */
    private final ChildFragmentHandler handler = new ChildFragmentHandler(this);
    private RecyclerView listView;
    private LinearLayoutManager layoutManager;
    private BookStoreAdapter adapter;
    private BookStoreFilterView filterView;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * pageNumber starts at 1 and sortType at 1. A thirdCateId or bookStatus of 0 is the unfiltered
     * default that resetFilter restores, and thirdCateId 0 matches the "all" button keyed 0 in
     * refreshFilterView.
     */
    private int categoryId, pageNumber = 1, sortType = 1, thirdCateId, bookStatus;
    /**
     * Filter metadata from the last non-null response. When it is non-null and the adapter has
     * items, initViews and onLazyLoad treat the tab as already loaded.
     */
    private BookStoreListBean.CateListTwoBean cateBean;
    /**
     * Passed to every requestBooks call. It starts from the arguments and is forced to true by
     * retry, filter change and reset.
     */
    private boolean fromNetwork;
    private LoadingListener loadingListener;
    private String channelType;
    private LinearLayout filterContainer;

    /**
     * Values go into the argument Bundle rather than fields so they survive when the system
     * recreates the fragment; onCreate reads them back.
     */
    public static BookStoreChildFragment newInstance(int flid, boolean createFromNetwork, String channelType) {
        BookStoreChildFragment fragment = new BookStoreChildFragment();
        Bundle args = new Bundle();
        args.putInt("flid", flid);
        args.putBoolean("createFromNetwork", createFromNetwork);
        args.putString("channelType", channelType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the listener spans the fragment's lifetime
        // rather than its view's.
        IndexDataManager.getInstance().addListener(dataListener);
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to 0 when absent. onBooksLoaded compares it with flid, so a manager shared
            // by several tabs only updates the matching one.
            categoryId = args.getInt("flid", 0);
            fromNetwork = args.getBoolean("createFromNetwork");
            channelType = args.getString("channelType");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending advert or schedule message so no ad work runs on a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        IndexDataManager.getInstance().removeListener(dataListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_book_store_child;
    }

    @Override
    protected void initViews() {
        filterContainer = (LinearLayout) findView(R.id.layout_filter_view_content);
        filterView = (BookStoreFilterView) findView(R.id.book_store_filter);
        listView = (RecyclerView) findView(R.id.tab_ranks_list_view);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity().getResources().getDrawable(R.drawable.divider_book_store)));
        // The adapter is created once and rebound to each new RecyclerView, so loaded books
        // survive onDestroyView and are shown again without a request.
        if (adapter == null)
            adapter = new BookStoreAdapter(getActivity());
        adapter.setAdClickListener(adListener);
        adapter.setEmptyListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onRetry(EmptyView.EmptyViewType type) {
                // Retry always goes to the network and asks again for the current page with the
                // current filters.
                fromNetwork = true;
                if (loadingListener != null)
                    loadingListener.onLoadStart();
                IndexDataManager.getInstance().requestBooks(categoryId, thirdCateId, sortType, bookStatus, pageNumber, fromNetwork);
            }
        });
        adapter.setPageType(sortType);
        listView.setAdapter(adapter);

        // The host must call setOnScrollListener before the view is built. It is attached here and
        // detached in onDestroyView, so a listener set later only takes effect on the next view.
        if (scrollListener != null)
            listView.addOnScrollListener(scrollListener);
        // Restores the filter bar when a recreated view already has data.
        if (cateBean != null && adapter.getItemCount() != 0)
            filterView.setVisibility(View.VISIBLE);
        // For this one channel label the filter container is hidden and the list moves to the top.
        // Every other channel gets a top margin of dpToPx(54) so the list sits below the filter
        // bar. The cast requires the list's parent in the layout to be a RelativeLayout.
        if (TextUtils.equals(channelType, "出版")) {
            filterContainer.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            listView.requestLayout();
        } else {
            filterContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.setMargins(0, DeviceUtils.dpToPx(54), 0, 0);
            listView.requestLayout();
        }
    }

    @Override
    public void onDestroyView() {
        if (scrollListener != null)
            listView.removeOnScrollListener(scrollListener);
        super.onDestroyView();
    }

    /**
     * Reports whether the content overflows the list, not whether it can still move. Example: 5
     * items with positions 0 to 4 visible passes the position check as false. If the first child's
     * top equals the list's top (100 == 100) and the last child's bottom is 900 against a list
     * bottom of 1000, the method returns false.
     */
    public boolean isScrollable() {
        if (adapter.getItemCount() == 0)
            return false;
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        int lastItem = layoutManager.findLastVisibleItemPosition();
        boolean canScroll = firstItem > 0 || lastItem != adapter.getItemCount() - 1;
        if (!canScroll) { //还没滚动到头部位置
            int[] xy = new int[2];
            View firstView = layoutManager.findViewByPosition(firstItem);
            firstView.getLocationOnScreen(xy);
            int firstTop = xy[1];
            listView.getLocationOnScreen(xy);
            canScroll = firstTop < xy[1];
        }
        if (!canScroll) { //还没滚动到底部位置
            int[] xy = new int[2];
            View lastView = layoutManager.findViewByPosition(lastItem);
            lastView.getLocationOnScreen(xy);
            int lastBottom = xy[1] + lastView.getHeight();
            listView.getLocationOnScreen(xy);
            canScroll = lastBottom > xy[1] + listView.getHeight();
        }
        return canScroll;
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public boolean canScrollUp() {
        // A negative direction asks whether the list can still scroll toward its top.
        return listView.canScrollVertically(-1);
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    public boolean isLoadingMore() {
        return adapter.canLoadMore();
    }

    public boolean isNoMoreData() {
        return adapter.isLoadingMore();
    }

    public void clearItems() {
        adapter.showLoading();
    }

    /**
     * The returned footer object is what loadNextPage expects back. Only a DataListBean footer
     * triggers a request.
     */
    public Object getAdapterState() {
        return adapter.getFooterObject();
    }

    private void refreshEmptyState() {
        // Hidden with INVISIBLE rather than GONE, so the bar keeps its space when a category has
        // no third-level entries.
        if (cateBean != null && cateBean.getThirdCateList() != null && !cateBean.getThirdCateList().isEmpty()) {
            filterView.setVisibility(View.VISIBLE);
        } else {
            filterView.setVisibility(View.INVISIBLE);
        }
        // The empty view is shown only when no books are loaded.
        if (adapter.getItemCount() == 0) {
            // Connectivity picks the empty type: NO_DATA when online, NO_NET when offline.
            if (DeviceUtils.isOnline())
                adapter.showEmpty(EmptyView.EmptyViewType.NO_DATA);
            else
                adapter.showEmpty(EmptyView.EmptyViewType.NO_NET);
            if (loadingListener != null)
                loadingListener.onLoadEmpty();
        }
    }

    public void loadNextPage(Object state) {
        if (state instanceof BookStoreListBean.DataListBean) {
            if (DeviceUtils.isOnline()) {
                // The page number is raised before the request. When offline, the page stays
                // unchanged and a load-failed footer plus a toast are shown instead.
                pageNumber++;
                IndexDataManager.getInstance().requestBooks(categoryId, thirdCateId, sortType, bookStatus, pageNumber, fromNetwork);
            } else {
                adapter.showLoadFailed();
                ToastUtil.show(R.string.txt_network_exception);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the tab becomes visible, a non-forced advert fill is scheduled 2000 ms later.
        // It does nothing before the adapter exists.
        if (isVisibleToUser)
            scheduleAdRefresh(false, 2000);
    }

    private void fillAdverts() {
        if (adapter != null) {
            // Each advert entry from the parent is handed to the adapter under its id.
            for (Map.Entry<String, AdvertData> entry : ((BookStoreFragment)getParentFragment()).getAdverts().entrySet()) {
                String adId = entry.getKey();
                AdvertData data = entry.getValue();
                adapter.loadAd(adId, data);
            }
        }
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        // Data already present, so the adapter is only re-notified. The filter and empty-state
        // refresh are posted so they run after the current UI message.
        if (cateBean != null && adapter.getItemCount() != 0) {
            adapter.notifyDataSetChanged();
            filterView.post(new Runnable() {
                @Override
                public void run() {
                    refreshFilterView();
                    refreshEmptyState();
                }
            });
        } else {
            if (loadingListener != null)
                loadingListener.onLoadStart();
            IndexDataManager.getInstance().requestBooks(categoryId, thirdCateId, sortType, bookStatus, pageNumber, fromNetwork);
        }
    }

    public void resetFilter() {
        // Reset only runs online. It restores sort 1, category 0 and status 0, copies them into
        // cateBean for the filter bar, scrolls to the top and reloads page 1 from the network.
        // Offline it only ends the host's loading indicator and keeps the current filter.
        if (DeviceUtils.isOnline()) {
            sortType = 1;
            thirdCateId = 0;
            bookStatus = 0;
            if (cateBean != null) {
                cateBean.setSortType(sortType);
                cateBean.setThirdCateId(thirdCateId);
                cateBean.setBookStatus(bookStatus);
            }
            adapter.setPageType(sortType);
            listView.scrollToPosition(0);
            fromNetwork = true;
            pageNumber = 1;
            IndexDataManager.getInstance().requestBooks(categoryId, thirdCateId, sortType, bookStatus, pageNumber, fromNetwork);
        } else {
            if (loadingListener != null)
                loadingListener.onLoadEnd();
            ToastUtil.show(R.string.txt_network_exception);
        }
    }

    private void refreshFilterView() {
        if (cateBean != null && cateBean.getThirdCateList() != null && !cateBean.getThirdCateList().isEmpty()) {
            // The listener is detached while the buttons and selection are rebuilt, so check
            // events raised during setup cannot reach filterListener and start another request.
            filterView.setOnBookStoreCheckedListener(null);
            // Capacity is one more than the third-level list to fit the "all" entry at key 0. For
            // example, 3 sub-categories give 4 entries. Entries are keyed by id, so a duplicate id
            // replaces the earlier name.
            SparseArray<String> sparseArray = new SparseArray<>(cateBean.getThirdCateList().size() + 1);
            sparseArray.put(0, GlobalApp.getInstance().getString(R.string.book_store_all));
            for (BookStoreListBean.CateListTwoBean.ThirdCateListBean bean : cateBean.getThirdCateList()) {
                sparseArray.put(bean.getId(), bean.getName());
            }
            filterView.setTypeFilterButton(sparseArray);
            filterView.setFilter(cateBean.getSortType(), cateBean.getThirdCateId(), cateBean.getBookStatus());
            filterView.setOnBookStoreCheckedListener(filterListener);
        }
    }

    public void setFilterExpanded(boolean isExpanded) {
        // setExpanded is called only when the requested state differs from the current one.
        if (isExpanded) {
            if (!filterView.isExpanded())
                filterView.setExpanded(true);
        } else if (filterView.isExpanded()) {
            filterView.setExpanded(false);
        }
    }

    public boolean isLoading() {
        // True only while the adapter reports its empty state; false before the adapter exists.
        return adapter != null && adapter.isEmptyState();
    }

    public void setLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
    }

    public void clearAds() {
        if (adapter != null)
            adapter.releaseAds();
    }

    public void scheduleAdRefresh(boolean force, long delay) {
        // No refresh while there is no adapter or only the empty view is showing.
        if (adapter == null || adapter.isEmptyState())
            return;
        ((BookStoreFragment)getParentFragment()).reportAdverts(null);
        // Any pending schedule is dropped, so only the latest call runs. Example: two calls 500 ms
        // apart, each with a 2000 ms delay, give one fill 2000 ms after the second call.
        while (handler.hasMessages(ChildFragmentHandler.MSG_SCHEDULE))
            handler.removeMessages(ChildFragmentHandler.MSG_SCHEDULE);
        Message message = Message.obtain();
        // The force flag travels as a boxed Boolean in obj and is unboxed in handleMessage.
        message.obj = force;
        message.what = ChildFragmentHandler.MSG_SCHEDULE;
        handler.sendMessageDelayed(message, delay);
    }

    /**
     * The host is told onLoadStart before requests, onLoadEnd when results arrive or an offline
     * reset is abandoned, and onLoadEmpty when the list stays empty.
     */
    public interface LoadingListener {

        void onLoadStart();

        void onLoadEnd();

        void onLoadEmpty();
    }

    private static final class ChildFragmentHandler extends Handler {

        static final int MSG_ADVERT = 4096;
        static final int MSG_SCHEDULE = 4097;
        private final WeakReference<BookStoreChildFragment> fragmentRef;

        ChildFragmentHandler(BookStoreChildFragment fragment) {
            // Bound to the main looper so handleMessage touches the adapter on the UI thread.
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The fragment was collected, so the message is dropped.
            if (fragmentRef == null || fragmentRef.get() == null)
                return;
            switch (msg.what) {
                case MSG_ADVERT:
                    // Sent 2000 ms after an advert click. The clicked id is removed from the
                    // adapter, then the parent's adverts are filled in again.
                    if (fragmentRef.get().adapter != null) {
                        fragmentRef.get().adapter.removeAd((String) msg.obj);
                        fragmentRef.get().fillAdverts();
                    }
                    break;
                case MSG_SCHEDULE:
                    // MSG_SCHEDULE is only sent by scheduleAdRefresh, so obj is always a Boolean.
                    // When it is true, all adverts are released before the refill.
                    if ((Boolean) msg.obj)
                        fragmentRef.get().clearAds();
                    fragmentRef.get().fillAdverts();
                    break;
                default:
                    break;
            }
        }
    }

    private IndexDataManager.IndexCallbackAdapter dataListener = new IndexDataManager.IndexCallbackAdapter() {

        @Override
        public void onBooksLoaded(BookStoreListBean bookStoreListBean, boolean isLoadMore, int flid, boolean persist) {
            super.onBooksLoaded(bookStoreListBean, isLoadMore, flid, persist);
            // Ignores results that arrive after the activity is gone, or that belong to another
            // category.
            if (getActivity() == null || getActivity().isFinishing() || categoryId != flid)
                return;
            // Logging happens only for a persisted first page. Only bookStatus 0, 3 or 1 with
            // sortType 1 or 2 produce a log; any other combination logs nothing.
            if (bookStoreListBean != null && bookStoreListBean.getDataList() != null && !isLoadMore && persist) { //第一页数据
                String msg = null;
                if (bookStatus == 0)
                    msg = GlobalApp.getInstance().getString(R.string.book_store_all);
                else if (bookStatus == 3)
                    msg = GlobalApp.getInstance().getString(R.string.book_store_end);
                else if (bookStatus == 1)
                    msg = GlobalApp.getInstance().getString(R.string.book_store_serialization);
                if (!TextUtils.isEmpty(msg)) {
                    if (sortType == 1)
                        LogService.getInstance().logWithMsg(String.valueOf(categoryId), "2310", "2-1", msg);
                    else if (sortType == 2)
                        LogService.getInstance().logWithMsg(String.valueOf(categoryId), "2310", "2-2", msg);
                }
            }
            if (loadingListener != null)
                loadingListener.onLoadEnd();
            // A first page replaces the list; a load-more page appends to it.
            if (!isLoadMore)
                adapter.clear();
            // On load-more, a missing list shows the load-failed footer and an empty list shows
            // the no-more footer. An empty first page adds nothing, so refreshEmptyState below
            // shows the empty view.
            if (bookStoreListBean == null || bookStoreListBean.getDataList() == null || bookStoreListBean.getDataList().isEmpty()) {
                if (isLoadMore) {
                    if (bookStoreListBean == null || bookStoreListBean.getDataList() == null)
                        adapter.showLoadFailed();
                    else
                        adapter.showNoMore();
                }
            } else {
                adapter.addBooks(bookStoreListBean.getDataList());
            }
            if (bookStoreListBean != null) {
                // cateBean is replaced by every non-null response, load-more pages included.
                cateBean = bookStoreListBean.getCateListTwo();
                refreshFilterView();
            }
            refreshEmptyState();
            // Adverts are refreshed only after a persisted first page.
            if (persist && !isLoadMore)
                scheduleAdRefresh(false, 2000);
        }
    };

    /**
     * The parameters shadow the fields of the same names, which is why the fields are written
     * through the outer instance.
     */
    private BookStoreFilterView.BookStoreCheckedListener filterListener = new BookStoreFilterView.BookStoreCheckedListener() {
        @Override
        public void onFilterChanged(int sortType, int cateType, int bookStatus) {
            if (loadingListener != null)
                loadingListener.onLoadStart();
            // A log is written only when the sort order actually changes, and only for sort values
            // 1 or 2.
            if (BookStoreChildFragment.this.sortType != sortType) {
                String msg = null;
                if (sortType == 1)
                    msg = GlobalApp.getInstance().getString(R.string.book_store_hot);
                else if (sortType == 2)
                    msg = GlobalApp.getInstance().getString(R.string.book_store_newest);
                if (!TextUtils.isEmpty(msg))
                    LogService.getInstance().logWithMsg(String.valueOf(categoryId), "2300", "1-2", msg);
            }
            BookStoreChildFragment.this.sortType = sortType;
            BookStoreChildFragment.this.thirdCateId = cateType;
            BookStoreChildFragment.this.bookStatus = bookStatus;
            if (cateBean != null) {
                cateBean.setSortType(BookStoreChildFragment.this.sortType);
                cateBean.setThirdCateId(thirdCateId);
                cateBean.setBookStatus(bookStatus);
            }
            adapter.setPageType(BookStoreChildFragment.this.sortType);
            // A filter change always starts over from the top with page 1 from the network.
            listView.scrollToPosition(0);
            fromNetwork = true;
            pageNumber = 1;
            IndexDataManager.getInstance().requestBooks(categoryId, thirdCateId, BookStoreChildFragment.this.sortType, bookStatus, pageNumber, fromNetwork);
        }
    };

    private StoreAdView.OnAdItemClickListener adListener = new StoreAdView.OnAdItemClickListener() {
        @Override
        public void onAdClick(View view, String ad) {
            ((BookStoreFragment)getParentFragment()).reportAdverts(ad);
            // The parent is told about the click at once; the clicked advert is removed 2000 ms
            // later through MSG_ADVERT.
            Message msg = Message.obtain();
            msg.obj = ad;
            msg.what = ChildFragmentHandler.MSG_ADVERT;
            handler.sendMessageDelayed(msg, 2000);
        }
    };

    /**
     * Declared as an inner class so it can read the fragment's adapter count.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        DividerDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            int left = parent.getPaddingLeft(), right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                // The last two adapter positions get no divider. Example: with 10 items, positions
                // 0 to 7 draw one and 8 and 9 do not.
                if (parent.getChildAdapterPosition(child) < adapter.getItemCount() - 2) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider starts below the child's bottom margin and is as tall as the
                    // drawable's intrinsic height. It is drawn in onDrawOver, after the children.
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

}
