/*
 * Shows one ranking tab: a left list of categories for its rankType and a right list of ranked
 * entries for the selected category. Category clicks, empty-view retries, lazy loading, refresh
 * and loadMore all call requestRankingList on the RankingManager singleton. Results come back
 * asynchronously through dataListener, which drops any result for a different bdid and then fills
 * or appends to the content adapter. pageNumber and requestIndex are shared paging state: every
 * fresh request resets both to 1, loadMore raises pageNumber, and each callback overwrites
 * requestIndex with the value from the response. The parent page drives it through newInstance,
 * setOnScrollListener, setStateListener and the scroll and footer queries.
 */
package com.ixneren.reader.index.fragment;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixneren.reader.index.RankingManager;
import com.ixneren.reader.index.adapter.BookRankingsAdapter;
import com.ixneren.reader.index.adapter.BookRankingsLeftAdapter;
import com.ixneren.reader.index.entity.BookRankingsClassificationBean;
import com.ixneren.reader.index.entity.BookRankingsListBean;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.List;

/**
 * 榜单子页面
 */
public class BookRankingsChildFragment extends BaseFragment {

    /**
     * 左侧的分类
     */
    private RecyclerView leftRecyclerView;

    /**
     * 内容列表
     */
    private RecyclerView recyclerView;

    /**
     * 布局管理器
     */
    private LinearLayoutManager layoutManager;

    /**
     * 左侧的分类适配器
     */
    private BookRankingsLeftAdapter leftAdapter;

    /**
     * 内容列表适配器
     */
    private BookRankingsAdapter adapter;

    /**
     * 当前选中的item
     */
    private BookRankingsClassificationBean.DataBean.ListBean.ItemBean selectedItem;

    /**
     * 榜单的类型
     */
    private String rankType;

    /**
     * 是否需要从网络加载数据
     */
    private boolean fromNetwork;

    /**
     * 分页的请求参数
     */
    private int pageNumber = 1;

    /**
     * 该请求页数在网络加载完成后，由接口控制
     */
    private int requestIndex = 1;

    /**
     * 外部设置的滚动监听
     */
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * 状态监听，加载状态的显示
     */
    private StateListener stateListener;

    /**
     * The argument keys must match the ones read at the end of initViews, where "type" becomes
     * rankType and "createFromNetwork" becomes the initial fromNetwork.
     */
    public static BookRankingsChildFragment newInstance(String type, boolean createFromNetwork) {
        BookRankingsChildFragment fragment = new BookRankingsChildFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBoolean("createFromNetwork", createFromNetwork);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so the singleton stops calling this
        // fragment once removeListener runs.
        RankingManager.getInstance().addListener(dataListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RankingManager.getInstance().removeListener(dataListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_book_rankings_child;
    }

    @Override
    protected void initViews() {
        leftRecyclerView = (RecyclerView) findView(R.id.tab_ranks_left_recycler_view);
        // This field belongs to the left category list only; hasContentBelow reads the content
        // list's own layout manager instead.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        leftRecyclerView.setLayoutManager(layoutManager);
        leftAdapter = new BookRankingsLeftAdapter(getActivity());
        leftRecyclerView.setAdapter(leftAdapter);
        leftAdapter.setOnItemSelectedListener(new BookRankingsLeftAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                BookRankingsClassificationBean.DataBean.ListBean.ItemBean item = leftAdapter.getItem(position);
                if (item != null) {
                    selectedItem = item;
                    leftAdapter.setSelectedPosition(position);
                    recyclerView.scrollToPosition(0);
                    adapter.clear();
                    fromNetwork = true;
                    pageNumber = 1;
                    requestIndex = 1;
                    // The first argument is false, so the callback clears the adapter before
                    // appending instead of treating the result as a refresh.
                    RankingManager.getInstance().requestRankingList(false, selectedItem.getBdid(), rankType, requestIndex, pageNumber, fromNetwork);
                }
            }
        });
        recyclerView = (RecyclerView) findView(R.id.tab_ranks_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity().getResources().getDrawable(R.drawable.divider_book_store)));
        adapter = new BookRankingsAdapter(getActivity());
        adapter.setEmptyClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                // A retry reloads the categories from the manager and re-requests page 1 only when
                // categories exist and one was already selected; otherwise nothing is requested.
                fromNetwork = true;
                leftAdapter.setItems(RankingManager.getInstance().getClassificationItems(rankType));
                if (leftAdapter.getItemCount() > 0 && selectedItem != null) {
                    if (stateListener != null) {
                        stateListener.showLoading();
                    }
                    pageNumber = 1;
                    requestIndex = 1;
                    RankingManager.getInstance().requestRankingList(false, selectedItem.getBdid(), rankType, requestIndex, pageNumber, fromNetwork);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // The listener is attached only if setOnScrollListener ran before initViews, and
        // onDestroyView removes the same instance.
        if (scrollListener != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        // rankType is read after the click listeners are created, which works because they read it
        // only when invoked later.
        Bundle bundle = getArguments();
        if (bundle != null) {
            rankType = bundle.getString("type");
            fromNetwork = bundle.getBoolean("createFromNetwork");
        }
    }

    @Override
    public void onDestroyView() {
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        super.onDestroyView();
    }

    /**
     * Reports whether any row lies outside the visible area. Positions decide first; if every row
     * is on screen, screen coordinates decide. Example: 5 rows, first 0, last 4, first row top 300
     * equal to list top 300, last row top 900 plus height 120 gives 1020, above list top 300 plus
     * height 700 = 1000, so true.
     */
    public boolean hasContentBelow() {
        if (adapter.getItemCount() == 0) {
            return false;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        // Any row scrolled off above or not yet reached below is enough to answer true without
        // measuring views.
        boolean result = firstPosition > 0 || lastPosition != adapter.getItemCount() - 1;
        if (result) {
            return true;
        }
        int[] location = new int[2];
        layoutManager.findViewByPosition(firstPosition).getLocationOnScreen(location);
        int top = location[1];
        recyclerView.getLocationOnScreen(location);
        int listTop = location[1];
        result = top < listTop;
        if (result) {
            return true;
        }
        View lastView = layoutManager.findViewByPosition(lastPosition);
        lastView.getLocationOnScreen(location);
        int lastViewTop = location[1];
        result = lastViewTop + lastView.getHeight() > listTop + recyclerView.getHeight();
        return result;
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public boolean canScrollUp() {
        return recyclerView.canScrollVertically(-1);
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    public boolean hasMoreData() {
        return adapter.isFooterHiddenOrFailed();
    }

    public boolean isLoadingData() {
        return adapter.isFooterLoading();
    }

    public void showLoadingFooter() {
        adapter.setFooterLoading();
    }

    /**
     * @return nullable
     */
    public Object getLastItem() {
        // The parent passes this value straight to loadMore, which proceeds only when it is a
        // DataListBean.
        return adapter.getLastFooterData();
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        leftAdapter.setItems(RankingManager.getInstance().getClassificationItems(rankType));
        if (leftAdapter.getItemCount() > 0) {
            selectedItem = leftAdapter.getItem(0);
            if (selectedItem != null) {
                if (stateListener != null) {
                    stateListener.showLoading();
                }
                pageNumber = 1;
                requestIndex = 1;
                RankingManager.getInstance().requestRankingList(false, selectedItem.getBdid(), rankType, requestIndex, pageNumber, fromNetwork);
            }
        }
    }

    /**
     * Does nothing without a selected category. Offline it still calls hideLoading so the parent's
     * pull-to-refresh spinner stops.
     */
    public void refresh() {
        if (selectedItem != null) {
            if (DeviceUtils.isOnline()) {
                fromNetwork = true;
                pageNumber = 1;
                requestIndex = 1;
                // With isRefresh true the callback keeps the current rows and appends, and an
                // empty result only changes the footer.
                RankingManager.getInstance().requestRankingList(true, selectedItem.getBdid(), rankType, requestIndex, pageNumber, fromNetwork);
            } else {
                if (stateListener != null) {
                    stateListener.hideLoading();
                }
                ToastUtil.showToast(R.string.txt_network_exception);
            }
        }
    }

    public boolean hasData() {
        return adapter != null && adapter.isShowingEmpty();
    }

    /**
     * The next page is requested with the requestIndex last returned by the server. Example: page
     * 1 answered with requestIndex 7, so this sends index 7, page 2. Offline, pageNumber is left
     * unchanged, so a later retry asks for the same page.
     */
    public void loadMore(Object object) {
        if (object instanceof BookRankingsListBean.DataBean.DataListBean && selectedItem != null) {
            if (DeviceUtils.isOnline()) {
                pageNumber += 1;
                RankingManager.getInstance().requestRankingList(true, selectedItem.getBdid(), rankType, requestIndex, pageNumber, fromNetwork);
            } else {
                adapter.setFooterLoadFailed();
                ToastUtil.showToast(R.string.txt_network_exception);
            }
        }
    }

    private RankingManager.RankingListenerAdapter dataListener = new RankingManager.RankingListenerAdapter() {
        @Override
        public void onRankingListLoaded(int requestIndex, List<BookRankingsListBean.DataBean.DataListBean> dataList, boolean fromNet, boolean isRefresh, long bdid, boolean isFirst) {
            super.onRankingListLoaded(requestIndex, dataList, fromNet, isRefresh, bdid, isFirst);
            if (getActivity() == null || getActivity().isFinishing() ||
                    selectedItem == null || selectedItem.getBdid() != bdid) {
                return;
            }
            // Logged once per category load: only for a first, non-refresh network result that is
            // not null.
            if(dataList != null && fromNet && !isRefresh && isFirst) {
                LogService.getInstance().logWithMsg(String.valueOf(selectedItem.getBdid()), "2410", "2-1",selectedItem.getName());
            }
            if (stateListener != null) {
                stateListener.hideLoading();
            }
            // Kept so that loadMore sends back the index the server gave.
            BookRankingsChildFragment.this.requestIndex = requestIndex;
            // Non-refresh results replace the list, while refresh and load-more results are
            // appended.
            if (!isRefresh) {
                adapter.clear();
            }
            if (dataList != null && !dataList.isEmpty()) {
                adapter.appendData(dataList);
            } else {
                // A non-refresh empty result leaves the list empty for updateEmptyState. For a
                // refresh, null marks the footer as failed and an empty list marks it as all
                // shown.
                if (isRefresh) {
                    if (dataList == null) {
                        adapter.setFooterLoadFailed();
                    } else {
                        adapter.setFooterAllShown();
                    }
                }
            }
            updateEmptyState();
        }
    };

    /**
     * With no categories the left list is hidden and the content adapter shows NO_DATA or NO_NET
     * depending on connectivity. With categories, the same empty view appears only when there are
     * no rows. In both cases the parent's showEmpty enables pull-to-refresh.
     */
    private void updateEmptyState() {
        if (leftAdapter.getItemCount() == 0) {
            leftRecyclerView.setVisibility(View.GONE);
            if (DeviceUtils.isOnline()) {
                adapter.showEmpty(EmptyView.EmptyViewType.NO_DATA);
            } else {
                adapter.showEmpty(EmptyView.EmptyViewType.NO_NET);
            }
            if (stateListener != null) {
                stateListener.showEmpty();
            }
        } else {
            leftRecyclerView.setVisibility(View.VISIBLE);
            if (adapter.getItemCount() == 0) {
                if (DeviceUtils.isOnline()) {
                    adapter.showEmpty(EmptyView.EmptyViewType.NO_DATA);
                } else {
                    adapter.showEmpty(EmptyView.EmptyViewType.NO_NET);
                }
                if (stateListener != null) {
                    stateListener.showEmpty();
                }
            }
        }
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * 状态的监听
     */
    public interface StateListener {

        /**
         * 显示加载进度
         */
        void showLoading();

        /**
         * 隐藏加载进度
         */
        void hideLoading();

        /**
         * 显示空布局
         */
        void showEmpty();
    }

    /**
     * Draws a divider under each visible row except the last two adapter positions. The divider
     * starts 15dp in from the left padding and runs to the right padding.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;
        private int padding = DeviceUtils.dpToPx(15);

        DividerDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                int adapterPosition = parent.getChildAdapterPosition(child);
                // Skips the last two positions: with 12 items, positions 10 and 11 get no divider.
                if (adapterPosition >= adapter.getItemCount() - 2) {
                    continue;
                }
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider begins below the row's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + layoutParams.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left + padding, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
