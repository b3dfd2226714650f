/*
 * Runs the book-store tab: a horizontal row of titles, a grid of second-level classifications
 * under the selected title, and a pager holding one child fragment per classification, plus a
 * banner advert and a floating advert. Title lists arrive through the IndexDataManager callback
 * registered in onCreate. Each delivery picks the current title, rebuilds the grid and child
 * fragments in setSecondClassification, and then lets updateEmptyState choose what is visible.
 * Selecting a title, a grid cell or a pager page moves currentChildFragment and then works out
 * again whether swipe-to-refresh is on, using flags written by the app-bar offset callback and the
 * shared child scroll listener. The views and adapters are assigned only in initContent, so every
 * callback that touches them depends on it having run.
 */
package com.ixneren.reader.index.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.ads.view.AdvtisementFloatView;
import com.ixneren.reader.index.IndexDataManager;
import com.ixneren.reader.index.adapter.BookStoreSecondClassificationAdapter;
import com.ixneren.reader.index.adapter.CustomFragmentPagerAdapter;
import com.ixneren.reader.index.adapter.TitleClassificationAdapter;
import com.ixneren.reader.index.entity.BookStoreClassificationBean;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.CommonCustomViewPager;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.readerapi.EventBus.EventBusManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Desc 书城
 */

public class BookStoreFragment extends BaseMainPageFragment {
    /**
     * Grid column count; setSecondClassification also divides by it to size the grid's height.
     */
    private static final int GRID_SPAN_COUNT = 4;

    /**
     * The only advert ids this fragment accepts from the event bus and reports; after initContent
     * their order is also the iteration order of advertsById.
     */
    private static final List<String> advertIds = new ArrayList<>(Arrays.asList(
            "GG-74", "GG-75", "GG-76", "GG-77"));
    /**
     * Stays true until the first onTabOffsetChanged, which then turns refresh on whatever the
     * offset was.
     */
    private boolean firstLaunch = true;

    private AdvtisementFloatView floatAdView;
    private AdvtisementBannerView bannerAdView;
    /**
     * Keyed by advert id. After initContent every id in advertIds is present, with a null value
     * until data for it arrives; getAdverts returns this same map.
     */
    private LinkedHashMap<String, AdvertData> advertsById = new LinkedHashMap<>(advertIds.size());

    private SwipeRefreshLayout refreshLayout;
    private EmptyView emptyView;

    /**
     * One instance is attached to every child fragment, so its positions always describe the list
     * that scrolled last.
     */
    private BookStoreScrollListener scrollListener;

    private RecyclerView titleRecyclerView;
    private RecyclerView secondRecyclerView;
    private TitleClassificationAdapter titleAdapter;
    private BookStoreSecondClassificationAdapter secondAdapter;

    private CommonCustomViewPager childPager;
    /**
     * Null before the first classification list is built and whenever that list has no items.
     */
    @Nullable
    private BookStoreChildFragment currentChildFragment;
    /**
     * The same list object is given to pagerAdapter, so it is cleared and refilled in place and
     * the adapter is then notified.
     */
    private List<BookStoreChildFragment> childFragments;
    private CustomFragmentPagerAdapter pagerAdapter;

    /**
     * Kept across reloads only if the new title list still contains it.
     */
    private String currentTitle;

    /**
     * Set by onTabOffsetChanged only while the app bar is fully expanded and the current child
     * still has more data.
     */
    private boolean childScrollable;
    /**
     * Written by BookStoreScrollListener: true when the first item is at position 0 and its top is
     * not above the list's edge.
     */
    private boolean listAtTop;

    private IndexDataManager.IndexCallbackAdapter titleDataListener = new IndexDataManager.IndexCallbackAdapter() {
        @Override
        public void onStoresLoaded(List<String> titleList, boolean isPreparedData) {
            super.onStoresLoaded(titleList, isPreparedData);
            // The callback can arrive after the activity has started finishing; it then changes
            // nothing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (getLoadingHost() != null) {
                getLoadingHost().dismissLoading();
            }
            // Only deliveries flagged isPreparedData stop the refresh spinner and write the load
            // log, and a null or empty list logs as a failure.
            if (isPreparedData && refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            if (isPreparedData) {
                String logParam = (titleList == null || titleList.isEmpty()) ? "加载失败" : "加载成功";
                LogService.getInstance().logWithMsg("", "2300", "1-1", logParam);
            }
            if (titleList != null && !titleList.isEmpty()) {
                titleAdapter.setTitles(titleList);
                // Example: currentTitle "A" with a new list ["B","A"] keeps "A"; with ["B","C"] it
                // becomes "B"; an empty currentTitle always takes the first entry.
                currentTitle = (!TextUtils.isEmpty(currentTitle)
                        && titleList.contains(currentTitle)) ? currentTitle : titleList.get(0);
                titleAdapter.setSelectedTitle(currentTitle);
                // isPreparedData is passed on as requestNewData to each child fragment built for
                // this title.
                setSecondClassification(IndexDataManager.startThread().getStoreClassifications(currentTitle), isPreparedData);
            }
            // Runs for null and empty lists as well, which is what makes the empty view appear
            // when no titles came back.
            updateEmptyState();
        }
    };

    private com.ixneren.reader.ui.FrameActivity getLoadingHost() {
        return getFrameActivity();
    }

    /**
     * Shared by every child fragment; load start and end drive the host's loading indicator and
     * stop a running pull-to-refresh.
     */
    private BookStoreChildFragment.LoadingListener childStateListener = new BookStoreChildFragment.LoadingListener() {
        @Override
        public void onLoadStart() {
            if (getLoadingHost() != null) {
                getLoadingHost().showLoading();
            }
        }

        @Override
        public void onLoadEnd() {
            if (getLoadingHost() != null) {
                getLoadingHost().dismissLoading();
            }
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onLoadEmpty() {
            // An empty child result turns refresh on so the user can pull to try again.
            setRefreshEnabled(true);
        }
    };

    //======================Lifecycle======================
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IndexDataManager.startThread().addListener(titleDataListener);
        EventBusManager.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        // Clears every child's ads before the fragment itself is torn down.
        resetChildFragments();
        super.onDestroy();
        EventBusManager.getInstance().unregister(this);
        IndexDataManager.startThread().removeListener(titleDataListener);
    }

    /**
     * Event-bus handler for advert data; posts with a missing id or an id outside advertIds are
     * dropped, and a later post for an id replaces the earlier one.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AdvertData advertData) {
        if (advertData != null && !TextUtils.isEmpty(advertData.getAdvId())) {
            if (advertIds.contains(advertData.getAdvId())) {
                advertsById.put(advertData.getAdvId(), advertData);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_book_store;
    }

    @Override
    protected void initContent() {
        bannerAdView = (AdvtisementBannerView) findView(R.id.ll_adview);
        bannerAdView.setPageId(getPageKey());
        // isAdReady reports false while the fragment is hidden, for this banner and for the float
        // view below.
        bannerAdView.setAdViewListener(new AdStatusListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public boolean isAdReady() {
                return !BookStoreFragment.this.isHidden();
            }
        });

        floatAdView = (AdvtisementFloatView) findView(R.id.ad_float_view);
        floatAdView.setAdViewListener(new AdStatusListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public boolean isAdReady() {
                return !BookStoreFragment.this.isHidden();
            }
        });
        emptyView = (EmptyView) findView(R.id.ranks_no_data_view);
        // 默认不显示空视图
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                // Clicking the empty view asks for the title list again with the same flag a
                // pull-to-refresh uses.
                IndexDataManager.startThread().requestStores(true);
            }
        });
        refreshLayout = (SwipeRefreshLayout) findView(R.id.tab_ranks_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the current child's ads first; then, if the empty view is showing, the
                // whole title list is reloaded, otherwise only the current child's filter is
                // reset.
                refreshCurrentChild();
                if (emptyView.getVisibility() == View.VISIBLE) {
                    IndexDataManager.startThread().requestStores(true);
                } else if (currentChildFragment != null) {
                    currentChildFragment.resetFilter();
                }
            }
        });

        // 标题
        scrollListener = new BookStoreScrollListener();
        titleRecyclerView = (RecyclerView) findView(R.id.title_classification_recycler_view);
        titleRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        titleAdapter = new TitleClassificationAdapter(getActivity());
        titleRecyclerView.setAdapter(titleAdapter);
        titleAdapter.setSelectionListener(new TitleClassificationAdapter.OnTitleSelectedListener() {
            @Override
            public void onTitleSelected(String title) {
                // Re-selecting the current title rebuilds nothing, but updateEmptyState still
                // runs.
                if (!TextUtils.equals(title, currentTitle)) {
                    currentTitle = title;
                    titleAdapter.setSelectedTitle(currentTitle);
                    setSecondClassification(IndexDataManager.startThread().getStoreClassifications(currentTitle), true);
                    // This block appears in all three selection listeners: refresh is turned off
                    // when the child can scroll up, or when not both childScrollable and
                    // listAtTop; otherwise the current setting stays, and updateRefreshState then
                    // turns it on if the child is loading.
                    if (currentChildFragment != null && currentChildFragment.canScrollUp()) {
                        setRefreshEnabled(false);
                    } else {
                        if (!(childScrollable && listAtTop)) {
                            setRefreshEnabled(false);
                        }
                    }
                    updateRefreshState();
                }

                updateEmptyState();
            }
        });

        // 二级分类目录
        secondRecyclerView = (RecyclerView) findView(R.id.second_classification_recycler_view);
        secondRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), GRID_SPAN_COUNT));
        secondAdapter = new BookStoreSecondClassificationAdapter(getActivity());
        secondRecyclerView.setAdapter(secondAdapter);
        secondAdapter.setItemClickListener(new BookStoreSecondClassificationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes both childFragments and the grid's items, because
                // setSecondClassification builds them in the same order.
                currentChildFragment = childFragments.get(position);
                secondAdapter.setSelectedPosition(position);
                childPager.setCurrentItem(position);

                if (currentChildFragment != null && currentChildFragment.canScrollUp()) {
                    setRefreshEnabled(false);
                } else {
                    if (!(childScrollable && listAtTop)) {
                        setRefreshEnabled(false);
                    }
                }
                updateRefreshState();
            }
        });

        // 各个子内容目录
        childPager = (CommonCustomViewPager) findView(R.id.tab_ranks_pager);

        childFragments = new ArrayList<>();
        // The pager adapter reads childFragments directly, so later clear-and-refill calls must be
        // followed by notifyDataSetChanged.
        pagerAdapter = new CustomFragmentPagerAdapter(getChildFragmentManager(), childFragments);
        childPager.setAdapter(pagerAdapter);
        childPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Swiping the pager keeps the grid's highlighted cell and currentChildFragment in
                // step with the visible page.
                currentChildFragment = childFragments.get(position);
                secondAdapter.setSelectedPosition(position);

                if (currentChildFragment != null && currentChildFragment.canScrollUp()) {
                    setRefreshEnabled(false);
                } else {
                    if (!(childScrollable && listAtTop)) {
                        setRefreshEnabled(false);
                    }
                }
                updateRefreshState();
            }
        });
        // ViewPager keeps up to three pages on each side of the current one, so nearby child
        // fragments are kept instead of rebuilt when paging.
        childPager.setOffscreenPageLimit(3);

        // The loading indicator shown here is dismissed in onStoresLoaded.
        getLoadingHost().showLoading();
        IndexDataManager.startThread().requestStores(false);
        // Puts every id in advertIds order, keeping advert data that has already arrived. A null
        // value means no advert data has arrived yet for that id.
        for (String advertId : advertIds) {
            // Removing first matters: a put on an existing key keeps its old slot in a
            // LinkedHashMap, while remove-then-put appends the key at the end.
            AdvertData existing = advertsById.remove(advertId);
            advertsById.put(advertId, existing);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != floatAdView) {
            floatAdView.pause();
        }
        if (null != bannerAdView) {
            bannerAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads resume only when the tab is visible; onHiddenChanged resumes them when it is shown
        // later.
        if (!isHidden()) {
            if (null != floatAdView) {
                floatAdView.resume();
            }
            if (null != bannerAdView) {
                bannerAdView.resume();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            if (null != bannerAdView) {
                bannerAdView.pause();
            }
            if (null != floatAdView) {
                floatAdView.pause();
            }
        } else {
            if (null != bannerAdView) {
                bannerAdView.resume();
            }
            if (null != floatAdView) {
                floatAdView.resume();
            }

            // On becoming visible, the current child schedules an ad refresh after 2000 ms.
            scrollCurrentChild();
        }
    }

    //======================Public Methods======================
    @Override
    public void refresh() {

    }

    //======================Private Methods======================
    @Override
    protected String getPageKey() {
        return "BookStoreFragment";
    }

    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // AppBarLayout reports 0 when fully expanded and negative values while collapsing, so
        // every negative offset turns refresh off.
        childScrollable = false;
        if (verticalOffset >= 0) {
            if (currentChildFragment != null && !currentChildFragment.isNoMoreData()) {
                childScrollable = true;
                // 列表回滚到顶部时启用刷新
                if (listAtTop) {
                    setRefreshEnabled(true);
                } else {
                    setRefreshEnabled(false);
                }
            } else {
                setRefreshEnabled(false);
            }
            updateRefreshState();
        } else {
            setRefreshEnabled(false);
        }

        // The first call overrides the decision above and turns refresh on, whatever the offset or
        // list position.
        if (firstLaunch) {
            firstLaunch = false;
            childScrollable = true;
            setRefreshEnabled(true);
        }
    }

    @Override
    public boolean canScroll() {
        // With no current child the tab reports that it can scroll.
        return null == currentChildFragment || currentChildFragment.isScrollable();
    }

    @Override
    protected boolean isOffsetIgnored(int verticalOffset) {
        // Grows tabStatusView as the title bar and title row scroll away. Example with titleBar
        // 48, title row 40 and statusBarHeight 24 (px): offset -70 leaves 88-70=18 visible, so the
        // height becomes 6; at -90 (beyond 88) nothing changes; offset 0 resets it to 0.
        if (verticalOffset >= 0) {
            tabStatusParams.height = 0;
            tabStatusView.requestLayout();
        } else {
            int absOffset = Math.abs(verticalOffset);
            if (titleBar.getHeight() + titleRecyclerView.getHeight() >= absOffset) {
                int visibleRecyclerViewHeight = titleBar.getHeight() + titleRecyclerView.getHeight() - absOffset;
                if (visibleRecyclerViewHeight <= statusBarHeight) {
                    tabStatusParams.height = statusBarHeight - visibleRecyclerViewHeight;
                    tabStatusView.requestLayout();
                }
            }
        }
        return true;
    }

    /**
     * A null list leaves the grid, pager and current child as they were.
     */
    private void setSecondClassification(List<BookStoreClassificationBean.DataBean.ListBean.ItemBean> second, boolean requestNewData) {
        if (second != null) {
            secondAdapter.setItems(second);
            // Rounds up to whole rows: 9 items gives 9/4=2 plus one for the remainder, so 3 rows
            // and 3*44+16=148 dp; 8 items give 104 dp; 0 items give 16 dp.
            int lineCount = secondAdapter.getItemCount() % GRID_SPAN_COUNT == 0 ?
                    secondAdapter.getItemCount() / GRID_SPAN_COUNT : secondAdapter.getItemCount() / GRID_SPAN_COUNT + 1;
            secondRecyclerView.getLayoutParams().height = DeviceUtils.dpToPx(lineCount * 44 + 16);

            // Moves back to page 0 before the old pages are dropped, but only if there were any.
            if (!childFragments.isEmpty()) {
                childPager.setCurrentItem(0, false);
            }
            // Old children clear their ads before they are discarded.
            resetChildFragments();
            childFragments.clear();
            for (int i = 0; i < secondAdapter.getItemCount(); ++i) {
                BookStoreChildFragment childFragment = BookStoreChildFragment.newInstance(secondAdapter.getItem(i).getId(), requestNewData, currentTitle);
                childFragment.setOnScrollListener(scrollListener);
                childFragment.setLoadingListener(childStateListener);
                childFragments.add(childFragment);
            }
            pagerAdapter.notifyDataSetChanged();
            secondAdapter.setSelectedPosition(0);
            // An empty classification list leaves no current child, so canScroll reports true.
            currentChildFragment = childFragments.size() > 0 ? childFragments.get(0) : null;
        }
    }

    private void updateEmptyState() {
        // Chooses one of three layouts: no titles shows only the empty view; titles with no
        // classifications shows the title row and the empty view below it; otherwise the grid and
        // pager are shown and the empty view hidden.
        if (titleAdapter.getItemCount() == 0) {
            // 第一行标题为空，全部隐藏
            titleRecyclerView.setVisibility(View.GONE);
            secondRecyclerView.setVisibility(View.GONE);
            childPager.setVisibility(View.GONE);
            // 显示无数据提示文字
            ((CoordinatorLayout.LayoutParams) emptyView.getLayoutParams()).topMargin = titleBar.getHeight();
            if (DeviceUtils.isOnline()) {
                emptyView.showState(EmptyView.EmptyViewType.NO_DATA, -1,
                        getString(R.string.txt_board_no_data), "");
            } else {
                emptyView.show(EmptyView.EmptyViewType.NO_NET);
            }
        } else {
            // 第一行标题不为空，显示第一行
            titleRecyclerView.setVisibility(View.VISIBLE);
            // The grid and pager are hidden first and shown again only when there are
            // classifications.
            secondRecyclerView.setVisibility(View.GONE);
            childPager.setVisibility(View.GONE);

            if (secondAdapter.getItemCount() == 0) {
                // 第二行标题为空，隐藏第二行
                ((CoordinatorLayout.LayoutParams) emptyView.getLayoutParams()).topMargin = titleBar.getHeight() + titleRecyclerView.getHeight();
                // 显示无数据提示文字
                if (DeviceUtils.isOnline()) {
                    emptyView.showState(EmptyView.EmptyViewType.NO_DATA, -1,
                            getString(R.string.txt_board_no_data), "");
                } else {
                    emptyView.show(EmptyView.EmptyViewType.NO_NET);
                }
            } else {
                // 标题不为空，隐藏无数据提示，显示当前子内容列表
                emptyView.setVisibility(View.GONE);
                secondRecyclerView.setVisibility(View.VISIBLE);
                childPager.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setRefreshEnabled(boolean enabled) {
        // The pager's swipe-refresh lock is always set to the opposite of the refresh layout's
        // enabled flag.
        if (enabled) {
            childPager.setSwipeRefreshEnabledLock(false);
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
            childPager.setSwipeRefreshEnabledLock(true);
        }
    }

    private void updateRefreshState() {
        // Can only turn refresh on, never off: a child that is loading keeps pull-to-refresh
        // available.
        if (currentChildFragment != null && currentChildFragment.isLoading()) {
            setRefreshEnabled(true);
        }
    }

    public void reportAdverts(@Nullable String id) {
        // A null, empty or unknown id reports every id in advertIds. For each id, stored data goes
        // to getAdField with the data's own id as a string; an id without data goes to
        // dispatchAdvertById.
        if (TextUtils.isEmpty(id) || !advertIds.contains(id)) {
            for (String aid : advertIds) {
                AdvertData advertData = advertsById.get(aid);
                if (null != advertData) {
                    AdManager.getAdField(aid, String.valueOf(advertData.getId()));
                } else {
                    AdManager.dispatchAdvertById(aid);
                }
            }
        } else {
            AdvertData advertData = advertsById.get(id);
            if (null != advertData) {
                AdManager.getAdField(id, String.valueOf(advertData.getId()));
            } else {
                AdManager.dispatchAdvertById(id);
            }
        }
    }

    /**
     * Returns the live map, so callers see later event-bus updates and can change its contents.
     */
    public LinkedHashMap<String, AdvertData> getAdverts() {
        return advertsById;
    }

    private void resetChildFragments() {
        // Null entries in the list are skipped.
        for (BookStoreChildFragment childFragment : childFragments) {
            if (null != childFragment) {
                childFragment.clearAds();
            }
        }
    }

    private void refreshCurrentChild() {
        if (null != currentChildFragment) {
            currentChildFragment.clearAds();
        }
    }

    private void scrollCurrentChild() {
        if (null != currentChildFragment) {
            currentChildFragment.scheduleAdRefresh(true, 2000L);
        }
    }

    //======================Inner/Anonymous Classes======================
    private final class BookStoreScrollListener extends RecyclerView.OnScrollListener {
        private int lastVisiblePosition;
        private int firstVisiblePosition;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (!refreshLayout.isRefreshing()) {
                    // Acts only when scrolling stops, no refresh is running, the last fully
                    // visible item is the child's final item and the child reports loading more. A
                    // non-null adapter state then disables refresh, clears the items and loads the
                    // next page.
                    if (null != currentChildFragment && lastVisiblePosition == currentChildFragment.getItemCount() - 1 && currentChildFragment.isLoadingMore()) {
                        Object nextPageState = currentChildFragment.getAdapterState();
                        if (null != nextPageState) {
                            setRefreshEnabled(false);
                            currentChildFragment.clearItems();
                            currentChildFragment.loadNextPage(nextPageState);
                        }
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (recyclerView != null) {
                // Dragging toward later items (dy > 0) collapses the current child's filter.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && dy > 0 && null != currentChildFragment) {
                    currentChildFragment.setFilterExpanded(false);
                }

                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    // An empty list counts as a top of 0, so it counts as being at the top when
                    // the first visible position is 0.
                    int top = recyclerView.getChildCount() == 0 ? 0 : recyclerView.getChildAt(0).getTop();

                    listAtTop = top >= 0 && firstVisiblePosition == 0;
                    // Refresh is on only when the app bar allows child scrolling and the list is
                    // at its top; updateRefreshState may still turn it on while the child is
                    // loading.
                    if (childScrollable && listAtTop) {
                        // 列表回滚到顶部时启用刷新
                        setRefreshEnabled(true);
                    } else {
                        setRefreshEnabled(false);
                    }
                    updateRefreshState();
                }
            }
        }
    }
}
