/*
 * Shows a home-page tab listing boards in a grid, loaded by a BoardPresenter, with
 * pull-to-refresh, footer paging and banner and floating ad views. initContent wires the refresh
 * layout, adapter, layout manager, item decoration, scroll listener and empty view, then shows
 * loading and starts the presenter thread. The presenter reports back through presenterView, which
 * hides the loading indicator and chooses between an empty state and the list. Pull-to-refresh is
 * allowed only while the app bar is expanded and the list is at its top. The scroll listener and
 * onTabOffsetChanged share appBarExpanded and listAtTop and both go through setRefreshEnabled.
 */
package com.ixneren.reader.index.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.ads.view.AdvtisementFloatView;
import com.ixneren.ads.view.AdvtisementPlaqueView;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.BoardHelper.BoardItemDecoration;
import com.ixneren.reader.index.BoardPresenter;
import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.index.entity.BoardType;
import com.ixneren.reader.index.entity.BoardItem;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

public class CompetitiveFragment extends BaseMainPageFragment implements
		View.OnClickListener {
	private SwipeRefreshLayout refreshLayout;
	private BoardAdapter adapter;
	/**
	 * 列表布局管理器
	 */
	private GridLayoutManager layoutManager;
	/**
	 * 列表项间距控制
	 */
	private BoardItemDecoration itemDecoration;
	/**
	 * 列表
	 */
	private RecyclerView listView;
	/**
	 * 展开状态
	 */
	private boolean appBarExpanded;
	/**
	 * 列表是否至顶
	 */
	private boolean listAtTop;

	/**
	 * Created in initContent and set to null in onDestroyView, so callbacks that can run after the
	 * view is destroyed must check it for null.
	 */
	private BoardPresenter presenter;
	private EmptyView emptyView;

	private AdvtisementPlaqueView plaqueAdView;
	private AdvtisementBannerView bannerAdView;
	private AdvtisementFloatView floatAdView;
	/**
	 * Bound to the main looper and created only once, so a recreated view keeps the same handler;
	 * onDestroy clears everything pending on it.
	 */
	private Handler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (uiHandler == null)
			uiHandler = new Handler(Looper.getMainLooper());
		plaqueAdView = (AdvtisementPlaqueView) findView(R.id.ad_plaque_view);
		bannerAdView = (AdvtisementBannerView) findView(R.id.ll_adview);
		bannerAdView.setPageId(getPageKey());
		// The listener reports the ad as ready only while this fragment is not hidden; shown and
		// closed events are ignored.
		bannerAdView.setAdViewListener(new AdStatusListener() {

			@Override
			public void onAdShown() {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public boolean isAdReady() {
				return !CompetitiveFragment.this.isHidden();
			}
		});

		floatAdView = (AdvtisementFloatView) findView(R.id.ad_float_view);
		// Same readiness rule as the banner: the floating ad counts as ready only while the
		// fragment is visible.
		floatAdView.setAdViewListener(new AdStatusListener() {

			@Override
			public void onAdShown() {

			}

			@Override
			public void onAdClosed() {

			}

			@Override
			public boolean isAdReady() {
				return !CompetitiveFragment.this.isHidden();
			}
		});
		return view;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tab_content_competitive;
	}

	@Override
	protected String getPageKey() {
		return "CompetitiveFragment";
	}

	@Override
	protected void initContent() {
		// 初始化下拉刷新布局
		refreshLayout = (SwipeRefreshLayout) findView(R.id.tab_competitive_refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				presenter.requestBoards();
			}
		});

		// 初始化适配器
		adapter = new BoardAdapter(getActivity(), new BoardAdapter.BoardRefreshListener() {
			@Override
			public void onBoardRefresh(BoardItem board) {
				// An exchange-book board asks for the next page of its items; every other board
				// type asks for its tags instead.
				if (board.getType() == BoardType.EXCHANGE_BOOK) {
					presenter.requestNextPage(board.getId());
				} else {
					presenter.requestTags(board.getId());
				}
			}
		}, 0, getPageKey());

		listView = (RecyclerView) findView(R.id.tab_competitive_list_view);

		// 创建布局管理器
		layoutManager = BoardHelper.createLayoutManager(getActivity(), adapter);
		// 设置layoutManager
		listView.setLayoutManager(layoutManager);

		// 获取item间距控制器
		itemDecoration = BoardHelper.createItemDecoration(adapter);
		listView.addItemDecoration(itemDecoration);

		// 配置适配器
		listView.setAdapter(adapter);
		// 设置滚动监听
		listView.addOnScrollListener(scrollListener);

		emptyView = (EmptyView) findView(R.id.board_no_data_view);
		emptyView.setVisibility(View.GONE);
		// Tapping the empty view restarts the presenter thread; the null check covers taps after
		// onDestroyView has dropped the presenter.
		emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
			@Override
			public void show(EmptyView.EmptyViewType dataType) {
				// 请求数据
				if (presenter != null) {
					presenter.startThread();
				}
			}
		});

		// This loading indicator is dismissed in presenterView.setLoading once the presenter
		// reports back.
		getFrameActivity().showLoading();
		// 初始化排行榜逻辑
		presenter = new BoardPresenter(0, presenterView);
		presenter.startThread();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null)
			adapter.pause();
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
		// A hidden tab stays paused here; onHiddenChanged(false) resumes it when it is shown.
		if (!isHidden()) {
			if (adapter != null)
				adapter.resume();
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
			if (adapter != null)
				adapter.pause();
		} else {
			if (bannerAdView != null) {
				bannerAdView.resume();
			}
			if (floatAdView != null) {
				floatAdView.resume();
			}
			if (adapter != null)
				adapter.resume();
			// Showing the tab again also restarts the presenter thread, not only the ads and
			// adapter.
			presenter.startThread();
		}
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onStop() {
		super.onStop();
		adapter.onAdReturned();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The thread is stopped before the reference is dropped, so no presenter thread is left
		// running once the view is gone.
		presenter.quitThread();
		presenter = null;
		// The listener is removed before the adapter is released and nulled, because it reads the
		// adapter on every scroll event.
		listView.removeOnScrollListener(scrollListener);
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		if (itemDecoration != null) {
			itemDecoration.releaseAdapter();
			itemDecoration = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uiHandler != null) {
			// A null token removes all pending callbacks and messages, whatever posted them.
			uiHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns false for an empty list. Otherwise the list counts as scrollable unless the first
	 * and last items are both on screen. Even then it counts as scrollable if the first view
	 * starts above the list's top edge or the last view's bottom reaches past the list's bottom edge.
	 */
	@Override
	public boolean canScroll() {
		boolean scrollable = false;
		if (adapter.getItemCount() != 0) {
			int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
			int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
			// 无法滚动列表
			scrollable = !(firstVisiblePosition <= 0 && lastVisiblePosition == adapter.getItemCount() - 1);
			if (!scrollable) {
				int[] location1 = new int[2];
				View firstView = layoutManager.findViewByPosition(firstVisiblePosition);
				firstView.getLocationOnScreen(location1);
				int[] location2 = new int[2];
				listView.getLocationOnScreen(location2);
				// 当第一个view已经不被显示全时
				scrollable = location1[1] < location2[1];
				if (!scrollable) {
					View lastView = layoutManager.findViewByPosition(lastVisiblePosition);
					lastView.getLocationOnScreen(location1);
					// Example: a last view at 900 with height 150 ends at 1050, past a list
					// spanning 200 to 1000, so the list can scroll.
					scrollable = location1[1] + lastView.getHeight() > location2[1] + listView.getHeight();
				}
			}
		}
		return scrollable;
	}

	/**
	 * 滚动监听，可控制下拉刷新是否可用以及列表底部的加载
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		// Cached by onScrolled; onScrollStateChanged reads lastVisiblePosition, so the footer
		// check uses the value from the latest scroll event.
		private int lastVisiblePosition;
		private int firstVisiblePosition;

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Uses the last completely visible item, so a footer load starts only once the final
			// item is fully on screen.
			lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
			firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
			int top = 0;
			if (recyclerView != null && recyclerView.getChildCount() != 0) {
				top = recyclerView.getChildAt(0).getTop();
			}
			// At top means item 0 is first and its top is not above the list, so a top of -12
			// counts as scrolled.
			listAtTop = top >= 0 && firstVisiblePosition == 0;
			if (appBarExpanded && listAtTop) {
				setRefreshEnabled(true);
			} else {
				setRefreshEnabled(false);
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// A footer load needs all four conditions: scrolling has stopped, no pull-to-refresh
			// is running, the last item is fully visible and the adapter reports a loadable
			// footer.
			if (newState == RecyclerView.SCROLL_STATE_IDLE && !refreshLayout.isRefreshing()
					&& lastVisiblePosition == adapter.getItemCount() - 1 && adapter.isFooterLoadable()) {
				BoardItem footerBoard = adapter.getFooterBoard();
				if (footerBoard != null) {
					// Pull-to-refresh stays off while the footer loads; onTabOffsetChanged keeps
					// it off too while isFooterLoading is true.
					setRefreshEnabled(false);
					adapter.setFooterLoading();
					presenter.onBoardClick(footerBoard);
				}
			}
		}
	};

	@Override
	protected void onTabOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// Reset first, so the flag is true only when the bar is fully expanded (offset 0 or more)
		// and no footer load is running.
		appBarExpanded = false;
		if (verticalOffset >= 0) {
			if (!adapter.isFooterLoading()) {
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

	/**
	 * 更改是否允许下拉刷新
	 */
	private void setRefreshEnabled(boolean enabled) {
		// Keeps the adapter's swipe lock and the refresh layout's enabled state in step, always
		// opposite to each other.
		if (enabled) {
			adapter.setSwipeRefreshLocked(false);
			refreshLayout.setEnabled(true);
		} else {
			refreshLayout.setEnabled(false);
			adapter.setSwipeRefreshLocked(true);
		}
	}

	private BoardPresenter.BoardCallback presenterView = new BoardPresenter.BoardCallback() {

		@Override
		public void setLoading(boolean loading) {
			// The callback can arrive while the activity is finishing or detached; returning early
			// leaves the views untouched.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			if (getFrameActivity() != null) {
				getFrameActivity().dismissLoading();
			}
			if (adapter != null) {
				// The refresh spinner is stopped whatever the loading flag says.
				refreshLayout.setRefreshing(false);
				// 判断有无数据
				if (adapter.getItemCount() == 0) {
					if (DeviceUtils.isOnline()) {
						((CoordinatorLayout.LayoutParams) emptyView
								.getLayoutParams()).topMargin = titleBar.getHeight();
						emptyView.showState(EmptyView.EmptyViewType.NO_DATA, -1, getString(R.string.txt_board_no_data), "");
					} else {
						((CoordinatorLayout.LayoutParams) emptyView
								.getLayoutParams()).topMargin = titleBar.getHeight();
						emptyView.show(EmptyView.EmptyViewType.NO_NET);
					}
				} else {
					emptyView.setVisibility(View.GONE);
					// Only a finished load with data expands the app bar and jumps back to the
					// first item.
					if (!loading) {
						tabBarLayout.setExpanded(true, true);
						layoutManager.scrollToPosition(0);
					}
				}
			}
		}

		@Override
		public BoardAdapter getAdapter() {
			// Returns null after onDestroyView has released the adapter.
			return adapter;
		}
	};
}
