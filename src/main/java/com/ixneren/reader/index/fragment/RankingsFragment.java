/*
 * Shows a two-pane category browser: a narrow left list of category names beside a two-column grid
 * of entries for the selected name, with a banner ad and a floating ad. Data comes through
 * categoryListener, which is registered with the shared IndexDataManager in onCreate and removed
 * in onDestroy. initContent builds the views and asks for the list. Each load or left-list click
 * sets selectedCategory, swaps the grid items and scrolls back to the top. refreshEmptyState then
 * chooses between the lists and an empty-state view that can retry, while both ads pause whenever
 * the fragment is paused or hidden.
 */
package com.ixneren.reader.index.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.ads.view.AdvtisementFloatView;
import com.ixneren.reader.index.IndexDataManager;
import com.ixneren.reader.index.adapter.BookStacksAdapter;
import com.ixneren.reader.index.adapter.BookStacksLeftAdapter;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.List;

/**
 * 根据第一级分类显示分类下所有的子类别
 */
public class RankingsFragment extends BaseMainPageFragment {

    private AdvtisementBannerView bannerAdView;  //横幅广告条
    private AdvtisementFloatView floatAdView;    //浮动广告图标
    private EmptyView emptyView;
    private ListView leftListView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rankListView;

    private BookStacksLeftAdapter leftAdapter;
    private BookStacksAdapter rightAdapter;
    private GridLayoutManager layoutManager;
    /**
     * Kept across reloads so a refresh keeps the user's choice if that name is still in the new
     * list. It is cleared in onDestroyView, so a rebuilt view starts again from the first name.
     */
    private String selectedCategory;

    /**
     * Pixel width given to the left list in initContent. It is reused as the empty view's left
     * margin when only the grid is empty.
     */
    private int leftListWidth;

    /**
     * Sets spacing per item view type. Each dimension is read on first use, with -1 meaning "not
     * loaded yet", because getActivity() is needed to reach the resources.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        private int leftPadding = -1;  //左间距
        private int classifyTopMargin = -1;    //各分类上间距
        private int leftMargin = -1;  //左边距
        private int rightMargin = -1; //右边距

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (leftPadding == -1)
                leftPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.book_stacks_left);
            if (classifyTopMargin == -1)
                classifyTopMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.book_stacks_classify_top);
            if (leftMargin == -1)
                leftMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.book_stacks_left);
            if (rightMargin == -1)
                rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.book_stacks_right);

            // Type 1 items always get leftPadding on top. Type 2 items get it only in the first
            // row, because type 2 spans one column: if items 0 and 1 are both type 2 they share
            // row one and both get leftPadding, while later type-2 items get classifyTopMargin.
            int pos = parent.getChildAdapterPosition(view);
            int type = rightAdapter.getItemViewType(pos);
            if (type == 1)
                outRect.top = leftPadding;
            else if (type == 2) {
                if (pos == 0)//第一个item
                    outRect.top = leftPadding;
                else if (pos == 1 && rightAdapter.getItemViewType(0) == 2)//第二个
                    outRect.top = leftPadding;
                else
                    outRect.top = classifyTopMargin;
            } else
                outRect.top = 0;
            outRect.bottom = 0;
            outRect.right = rightMargin;
            outRect.left = leftMargin;

            // For type 1 items, the inset on one side is replaced by adapter-position parity
            // rather than by span index. Position 4 gets its right inset replaced with
            // board_tag_padding_top_bottom; position 5 gets its left inset replaced.
            if (type == 1) {
                if (pos % 2 == 0)
                    outRect.right = getActivity().getResources().getDimensionPixelSize(R.dimen.board_tag_padding_top_bottom);
                else
                    outRect.left = getActivity().getResources().getDimensionPixelSize(R.dimen.board_tag_padding_top_bottom);
            } else {
                outRect.right = rightMargin;
                outRect.left = leftMargin;
            }
        }
    };

    private IndexDataManager.IndexCallbackAdapter categoryListener = new IndexDataManager.IndexCallbackAdapter() {
        @Override
        public void onStacksLoaded(List<String> names, boolean fromRefresh) {
            // Loads can finish after the activity is gone, so the callback stops before touching
            // any views.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            if (getFrameActivity() != null)
                getFrameActivity().dismissLoading();
            // Only swipe or retry requests pass fromRefresh=true. The initial load in initContent
            // passes false and relies on dismissLoading instead.
            if (fromRefresh && refreshLayout != null)
                refreshLayout.setRefreshing(false);

            // leftAdapter is null after onDestroyView, so a load that lands while there is no view
            // skips every view update.
            if (leftAdapter != null) {
                // An empty or null list leaves the previous adapter contents in place, and
                // refreshEmptyState then decides from the adapter counts.
                if (names != null && !names.isEmpty()) {
                    leftListView.setVisibility(View.VISIBLE);
                    leftAdapter.setItems(names);

                    String select;
                    // If the previous selection was "B" and the new list is ["A","C"], "B" is
                    // missing, so "A" is chosen and logged as a change.
                    if (!TextUtils.isEmpty(selectedCategory) && names.contains(selectedCategory))
                        select = selectedCategory;
                    else
                        select = names.get(0);

                    // Logs only when the selection actually changes, so reloading the same
                    // selection is not logged twice.
                    if (!TextUtils.equals(select, selectedCategory))
                        LogService.getInstance().logWithMsg("", "2026", "", select);

                    selectedCategory = select;
                    leftAdapter.setSelected(selectedCategory);
                    rightAdapter.setItems(IndexDataManager.startThread().getStackItems(selectedCategory));
                    rankListView.scrollToPosition(0);
                }

                refreshEmptyState();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the view exists, so early callbacks rely on the null check of
        // leftAdapter.
        IndexDataManager.startThread().addListener(categoryListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_ranksing;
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
                // Lets the banner show only while the fragment is visible; the floating ad below
                // uses the same check.
                return !isHidden();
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
                return !isHidden();
            }
        });

        emptyView = (EmptyView) findView(R.id.ranks_no_data_view);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void show(EmptyView.EmptyViewType type) {
                // Retrying from the empty view issues the same refresh request as a swipe.
                IndexDataManager.startThread().requestStacks(true);
            }
        });

        int width = DeviceUtils.getScreenSize().first;
        leftListView = (ListView) findView(R.id.tab_ranks_left_list_view);
        leftListView.setVisibility(View.GONE);
        leftAdapter = new BookStacksLeftAdapter(getActivity());
        leftListView.setAdapter(leftAdapter);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) leftListView.getLayoutParams();
        // The left list takes 22% of the screen width; on a 1080-pixel screen that is 237.6,
        // truncated to 237.
        layoutParams.width = (int) (width * 0.22);
        leftListWidth = layoutParams.width;
        leftListView.requestLayout();// 强制更新
        leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String select = leftAdapter.getItem(position);
                if (!TextUtils.equals(select, selectedCategory)) {
                    LogService.getInstance().logWithMsg("", "2026", "", select);
                    selectedCategory = select;
                    leftAdapter.setSelected(selectedCategory);
                    rightAdapter.setItems(IndexDataManager.startThread().getStackItems(selectedCategory));
                    rankListView.scrollToPosition(0);
                }
                refreshEmptyState();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findView(R.id.tab_ranks_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                IndexDataManager.startThread().requestStacks(true);
            }
        });

        rankListView = (RecyclerView) findView(R.id.tab_ranks_list_view);
        // The grid is laid out under the left list, so its left padding is widened by the list's
        // width to keep items out from behind it.
        rankListView.setPadding(rankListView.getPaddingLeft() + layoutParams.width, rankListView.getPaddingTop(), rankListView.getPaddingRight(), rankListView.getPaddingBottom());
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // View type 0 fills both columns as a full-width row; every other type takes one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Guards calls made before rightAdapter is assigned a few lines below.
                if (rightAdapter == null)
                    return 1;
                int type = rightAdapter.getItemViewType(position);
                return type == 0 ? 2 : 1;
            }
        });

        rankListView.setLayoutManager(layoutManager);
        rankListView.addItemDecoration(itemDecoration);
        rightAdapter = new BookStacksAdapter(getActivity());
        rankListView.setAdapter(rightAdapter);

        // The loading indicator shown here is dismissed in onStacksLoaded.
        getFrameActivity().showLoading();
        IndexDataManager.startThread().requestStacks(false);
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
        // onResume also runs for a hidden fragment, so the ads restart only when it is visible;
        // onHiddenChanged handles later show and hide events.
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

    /**
     * If there are no category names, the left list is hidden and the empty view spans the full
     * width below the title bar. If names exist but the grid is empty, the empty view is shifted
     * right by leftListWidth so the list stays usable. In both cases it shows NO_DATA when online
     * and NO_NET otherwise.
     */
    private void refreshEmptyState() {
        if (leftAdapter != null && rightAdapter != null) {
            if (leftAdapter.getCount() == 0) {
                leftListView.setVisibility(View.GONE);
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) emptyView.getLayoutParams();
                layoutParams.leftMargin = 0;
                // titleBar is read at call time, so its height must already be measured when this
                // runs.
                layoutParams.topMargin = titleBar.getHeight();

                if(DeviceUtils.isOnline())
                    emptyView.showState(EmptyView.EmptyViewType.NO_DATA, -1, getString(R.string.txt_board_no_data), "");
                else
                    emptyView.show(EmptyView.EmptyViewType.NO_NET);
            } else {
                leftListView.setVisibility(View.VISIBLE);
                if (rightAdapter.getItemCount() == 0) {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) emptyView.getLayoutParams();
                    layoutParams.leftMargin = leftListWidth;
                    layoutParams.topMargin = titleBar.getHeight();

                    if(DeviceUtils.isOnline())
                        emptyView.showState(EmptyView.EmptyViewType.NO_DATA, -1, getString(R.string.txt_board_no_data), "");
                    else
                        emptyView.show(EmptyView.EmptyViewType.NO_NET);
                } else
                    emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getPageKey() {
        return "RankingsFragment";
    }

    @Override
    public void onDestroyView() {
        // Releases both adapters and nulls them, so a late onStacksLoaded sees null and skips its
        // view updates.
        super.onDestroyView();
        if (rightAdapter != null) {
            rightAdapter.release();
            rightAdapter = null;
        }
        if (leftAdapter != null) {
            leftAdapter.release();
            leftAdapter = null;
        }
        selectedCategory = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the addListener call in onCreate; the listener outlives the view but not the
        // fragment.
        IndexDataManager.startThread().removeListener(categoryListener);
    }

    /**
     * Reports whether the grid has content beyond its visible area. It returns false when the grid
     * is empty, or when every item is visible, the first item's top is not above the grid's top
     * and the last item's bottom fits within the grid's height. Example: with 6 items, positions 0
     * to 5 all visible and nothing clipped, it returns false.
     */
    @Override
    public boolean canScroll() {
        if(rightAdapter.getItemCount() == 0)
            return false;

        boolean scroll = true;
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();

        // Only when the first and last items are both visible is the more costly pixel check
        // needed.
        if (start <= 0 && end == rightAdapter.getItemCount() - 1)
            scroll = false;
        if (!scroll) {
            View view;
            int[] pos = new int[2];
            view = layoutManager.findViewByPosition(start);
            view.getLocationOnScreen(pos);
            int firstTop = pos[1];
            rankListView.getLocationOnScreen(pos);
            // The top edge is compared in screen coordinates, while the bottom uses the view's
            // position relative to the grid.
            scroll = firstTop < pos[1];
            if (!scroll) {
                view = layoutManager.findViewByPosition(end);
                scroll = view.getBottom() > rankListView.getHeight();
            }
        }
        return scroll;
    }

    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int topOffset) {
        // Pull-to-refresh is enabled only while the app bar is fully expanded, so a downward drag
        // first expands the bar instead of starting a refresh.
        if (topOffset >= 0)
            refreshLayout.setEnabled(true);
        else
            refreshLayout.setEnabled(false);
    }
}
