/*
 * Hosts the ranking page: a horizontal title list, a ViewPager with one BookRankingsChildFragment
 * per title, a pull-to-refresh layout, an empty view and two ad views. Titles come from
 * RankingManager.requestClassification, and dataListener rebuilds the child fragments and
 * reselects the remembered title. Title taps and page swipes keep selectedTitle, currentChild and
 * the title adapter in step. Pull-to-refresh depends on appBarExpanded and listAtTop, which are
 * shared between onTabOffsetChanged, the single RankingsScrollListener and the selection handlers.
 * The same scroll listener starts load-more when the current child reaches its last row.
 */
package com.ixneren.reader.index.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.ads.view.AdvtisementFloatView;
import com.ixneren.reader.index.RankingManager;
import com.ixneren.reader.index.adapter.CustomFragmentPagerAdapter;
import com.ixneren.reader.index.adapter.TitleClassificationAdapter;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.CommonCustomViewPager;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 榜单主页面，由标题+viewpager组成
 */
public class BookRankingsFragment extends BaseMainPageFragment {
    /**
     * header是否展开
     */
    private boolean appBarExpanded = true;
    /**
     * 列表是否滚动到顶部，自己判断
     */
    private boolean listAtTop;
    /**
     * Both ad views are paused and resumed with onPause, onResume and onHiddenChanged.
     */
    private AdvtisementFloatView floatAdView;
    private AdvtisementBannerView bannerAdView;
    /**
     * 下拉刷新
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * 分类的标题列表
     */
    private RecyclerView classificationRecycler;

    /**
     * 内容列表
     */
    private CommonCustomViewPager pager;

    /**
     * 空布局
     */
    private EmptyView emptyView;

    /**
     * 分类适配器
     */
    private TitleClassificationAdapter titleAdapter;

    /**
     * 内容子页面
     */
    private List<BookRankingsChildFragment> childFragments;

    /**
     * 内容分页适配器
     */
    private CustomFragmentPagerAdapter pagerAdapter;

    /**
     * 子页面列表的滚动监听
     */
    private RankingsScrollListener scrollListener;

    /**
     * pager选中的页面
     */
    @Nullable
    private BookRankingsChildFragment currentChild;

    /**
     * 选中的标题
     */
    private String selectedTitle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy, so classification results reach this page only
        // while it exists.
        RankingManager.getInstance().addListener(dataListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RankingManager.getInstance().removeListener(dataListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_book_rankings;
    }

    @Override
    protected void initContent() {

        bannerAdView = (AdvtisementBannerView) findView(R.id.ll_adview);
        bannerAdView.setPageId(getPageKey());
        bannerAdView.setAdViewListener(new AdStatusListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public boolean isAdReady() {
                // The ads report themselves ready only while this page is not hidden.
                return !BookRankingsFragment.this.isHidden();
            }
        });
        //浮动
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
                return !BookRankingsFragment.this.isHidden();
            }
        });

        emptyView = (EmptyView) findView(R.id.ranks_no_data_view);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                // Retrying from the empty view forces a network load of the titles; the answer
                // arrives in dataListener.
                RankingManager.getInstance().requestClassification(true);
            }
        });

        refreshLayout = (SwipeRefreshLayout) findView(R.id.tab_ranks_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A visible empty view means the titles failed to load, so pulling reloads them.
                // Otherwise the current child refreshes, and its hideLoading callback stops the
                // spinner.
                if (emptyView.getVisibility() == View.VISIBLE) {//当前分类加载失败
                    RankingManager.getInstance().requestClassification(true);
                } else {
                    if (currentChild != null) {
                        currentChild.refresh();
                    }
                }
            }
        });

        // One listener instance is shared by every child, so its position fields reflect whichever
        // list scrolled last.
        scrollListener = new RankingsScrollListener();
        classificationRecycler = (RecyclerView) findView(R.id.title_classification_recycler_view);
        classificationRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        titleAdapter = new TitleClassificationAdapter(getActivity());
        classificationRecycler.setAdapter(titleAdapter);
        titleAdapter.setSelectionListener(new TitleClassificationAdapter.OnTitleSelectedListener() {
            @Override
            public void onTitleSelected(String title) {
                // Tapping the already selected title skips the page switch, but the empty view is
                // still updated.
                if (!TextUtils.equals(title, selectedTitle)) {
                    selectedTitle = title;
                    titleAdapter.setSelectedTitle(selectedTitle);
                    // The title index is used directly as the fragment index, because dataListener
                    // builds titles and fragments in the same order.
                    int position = titleAdapter.indexOfTitle(title);
                    currentChild = childFragments.get(position);
                    pager.setCurrentItem(position);
                    // Refresh is turned off if the new child can scroll up, or if the app bar is
                    // collapsed or the list is not at the top; updateRefreshEnabled can then turn
                    // it back on.
                    if (currentChild != null && currentChild.canScrollUp()) {
                        setRefreshEnabled(false);
                    } else if (!appBarExpanded || !listAtTop) {
                        setRefreshEnabled(false);
                    }
                    updateRefreshEnabled();
                }
                updateEmptyView();
            }
        });
        pager = (CommonCustomViewPager) findView(R.id.tab_ranks_pager);
        childFragments = new ArrayList<BookRankingsChildFragment>();
        pagerAdapter = new CustomFragmentPagerAdapter(getChildFragmentManager(), childFragments);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                selectedTitle = titleAdapter.getTitle(position);
                currentChild = childFragments.get(position);
                titleAdapter.setSelectedPosition(position);
                if (currentChild != null && currentChild.canScrollUp()) {
                    setRefreshEnabled(false);
                } else if (!appBarExpanded || !listAtTop) {
                    setRefreshEnabled(false);
                }
                updateRefreshEnabled();
            }
        });
        // Keeps three pages on each side of the current one attached, so their lists and paging
        // state survive swipes.
        pager.setOffscreenPageLimit(3);

        // The loading overlay stays up until onClassificationLoaded dismisses it; false lets the
        // manager answer without forcing the network.
        getFrameActivity().showLoading();
        RankingManager.getInstance().requestClassification(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (floatAdView != null) {
            floatAdView.pause();
        }
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads resume only when the page is visible, while onPause pauses them unconditionally.
        if (!isHidden()) {
            if (floatAdView != null) {
                floatAdView.resume();
            }
            if (bannerAdView != null) {
                bannerAdView.resume();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (bannerAdView != null) {
                bannerAdView.pause();
            }
            if (floatAdView != null) {
                floatAdView.pause();
            }
        } else {
            if (bannerAdView != null) {
                bannerAdView.resume();
            }
            if (floatAdView != null) {
                floatAdView.resume();
            }
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    protected String getPageKey() {
        return "BookRankingsFragment";
    }

    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // An offset of 0 or more means the app bar is fully expanded. Refresh is enabled only
        // then, and only if the child is not loading more and the list is at the top. Example:
        // offset -40 disables refresh.
        appBarExpanded = offset >= 0;
        if (offset >= 0) {
            if (currentChild != null && !currentChild.isLoadingData()) {
                appBarExpanded = true;
                if (listAtTop) {
                    setRefreshEnabled(true);
                } else {
                    setRefreshEnabled(false);
                }
            } else {
                setRefreshEnabled(false);
            }
        } else {
            setRefreshEnabled(false);
        }
    }

    @Override
    public boolean canScroll() {
        // The app bar may scroll only while the current child has rows outside its visible area;
        // with no child it may always scroll.
        if (currentChild != null) {
            return currentChild.hasContentBelow();
        }
        return true;
    }

    @Override
    protected boolean isOffsetIgnored(int offset) {
        if (offset >= 0) {
            tabStatusParams.height = 0;
            tabStatusView.requestLayout();
        } else {
            int absOffset = Math.abs(offset);
            int showHeight = titleBar.getHeight() + classificationRecycler.getHeight();
            if (showHeight >= absOffset) {
                int remainHeight = showHeight - absOffset;
                if (remainHeight <= statusBarHeight) {
                    tabStatusParams.height = statusBarHeight - remainHeight;
                    tabStatusView.requestLayout();
                }
            }
        }
        return true;
    }

    private void updateEmptyView() {
        // With no titles, the titles and pager are hidden and the empty view is pushed below the
        // title bar through its topMargin.
        if (titleAdapter.getItemCount() == 0) {
            classificationRecycler.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            ((CoordinatorLayout.LayoutParams) emptyView.getLayoutParams()).topMargin = titleBar.getHeight();
            if (DeviceUtils.isOnline()) {
                emptyView.show(EmptyView.EmptyViewType.NO_DATA, -1, getString(R.string.txt_board_no_data), "");
            } else {
                emptyView.show(EmptyView.EmptyViewType.NO_NET);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            classificationRecycler.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置是否允许刷新
     */
    private void setRefreshEnabled(boolean enabled) {
        // The pager's swipe-refresh lock is always set opposite to the refresh layout's enabled
        // state.
        if (enabled) {
            pager.setSwipeRefreshEnabledLock(false);
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
            pager.setSwipeRefreshEnabledLock(true);
        }
    }

    private void updateRefreshEnabled() {
        // This can only enable refresh; it never disables it.
        if (currentChild != null && currentChild.hasData()) {
            setRefreshEnabled(true);
        }
    }

    private RankingManager.RankingListenerAdapter dataListener = new RankingManager.RankingListenerAdapter() {
        @Override
        public void onClassificationLoaded(List<String> titles, boolean fromNet) {
            super.onClassificationLoaded(titles, fromNet);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (getFrameActivity() != null) {
                getFrameActivity().dismissLoading();
            }
            // The spinner is stopped and the outcome logged only for network results, which is
            // what the pull-to-refresh path requests.
            if (fromNet && refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            if (fromNet) {
                String msg = (titles == null || titles.isEmpty()) ? "加载失败" : "加载成功";
                LogService.getInstance().logWithMsg("", "2400", "1-1", msg);
            }
            // Fragments are rebuilt into the same list object the pager adapter holds. Each child
            // gets fromNet, so it loads from the network when the titles did, plus the shared
            // scroll listener and childListener.
            if (titles != null && !titles.isEmpty()) {
                titleAdapter.setTitles(titles);
                childFragments.clear();
                BookRankingsChildFragment child;
                for (int i = 0; i < titleAdapter.getItemCount(); i++) {
                    child = BookRankingsChildFragment.newInstance(titleAdapter.getTitle(i), fromNet);
                    child.setOnScrollListener(scrollListener);
                    child.setStateListener(childListener);
                    childFragments.add(child);
                }
                pagerAdapter.notifyDataSetChanged();
                // The previous selection is kept if the new titles still contain it; otherwise the
                // first title is selected.
                if (TextUtils.isEmpty(selectedTitle) || !titles.contains(selectedTitle)) {
                    selectedTitle = titles.get(0);
                }
                titleAdapter.setSelectedTitle(selectedTitle);
                int position = titleAdapter.indexOfTitle(selectedTitle);
                currentChild = childFragments.get(position);
                pager.setCurrentItem(position);
            }
            // This runs even for null or empty titles, so a failed first load shows the empty
            // view.
            updateEmptyView();
        }
    };

    /**
     * Forwards child state to this page's loading overlay and refresh spinner. showEmpty enables
     * pull-to-refresh so an empty list can be reloaded.
     */
    private BookRankingsChildFragment.StateListener childListener = new BookRankingsChildFragment.StateListener() {
        @Override
        public void showLoading() {
            if (getFrameActivity() != null) {
                getFrameActivity().showLoading();
            }
        }

        @Override
        public void hideLoading() {
            if (getFrameActivity() != null) {
                getFrameActivity().dismissLoading();
            }
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void showEmpty() {
            setRefreshEnabled(true);
        }
    };

    private final class RankingsScrollListener extends RecyclerView.OnScrollListener {
        private int lastVisiblePosition;
        private int firstVisiblePosition;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Load-more starts only when scrolling stops, no refresh is running, the last fully
            // visible row is the child's final row, more data is allowed and a last item exists.
            // Example: 20 rows require lastVisiblePosition 19.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (!refreshLayout.isRefreshing()) {
                    if (currentChild != null && lastVisiblePosition == currentChild.getItemCount() - 1) {
                        if (currentChild.hasMoreData()) {
                            Object lastItem = currentChild.getLastItem();
                            if (lastItem != null) {
                                // Refresh is disabled while the footer loads, so a pull cannot
                                // overlap the page request.
                                setRefreshEnabled(false);
                                currentChild.showLoadingFooter();
                                currentChild.loadMore(lastItem);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                // Using the last completely visible position delays load-more until the final row
                // is fully shown.
                lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int top = 0;
                if (recyclerView.getChildCount() != 0) {
                    top = recyclerView.getChildAt(0).getTop();
                }
                // The list counts as at the top only when row 0 is the first visible row and its
                // top edge is not cut off.
                listAtTop = top >= 0 && firstVisiblePosition == 0;

                if (appBarExpanded && listAtTop) {
                    setRefreshEnabled(true);
                } else {
                    setRefreshEnabled(false);
                }
            }
        }
    }
}
