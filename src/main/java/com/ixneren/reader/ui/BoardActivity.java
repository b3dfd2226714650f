/*
 * Shows the list for one board type in a RecyclerView, with pull-to-refresh, footer paging, an ad
 * banner and a search bar. The board type comes from the flag extra and feeds BoardAdapter,
 * BoardPresenter and the page id. BoardPresenter loads on its own thread and reports back through
 * loadCallback, which switches between the list and the EmptyView. scrollListener decides when
 * pull-to-refresh is allowed and when the footer board is requested.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.BoardPresenter;
import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.index.entity.BoardItem;
import com.ixneren.reader.search.SearchManager;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.widget.SearchBar;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

public class BoardActivity extends AnalyticsSupportedActivity
                           implements SearchManager.KeywordListener {
	private static final String EXTRA_FLAG = "flag";

	protected TitleBarView titleBar;
    private SearchBar titleMenu;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private EmptyView emptyView;
	private GridLayoutManager layoutManager;
	private BoardHelper.BoardItemDecoration boardDecoration;
	private BoardAdapter boardAdapter;
	private BoardPresenter presenter;
	private AdvtisementBannerView adBanner;

	private int boardType;
	
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        private int firstVisiblePos, lastVisiblePos;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
        	// Paging fires only when scrolling stops, the last adapter item is completely visible,
        	// no refresh is running and the adapter says the footer can load. Pull-to-refresh is
        	// then disabled until the next onScrolled call re-evaluates it.
        	if (newState == RecyclerView.SCROLL_STATE_IDLE 
        			&& refreshLayout != null && boardAdapter != null 
        			&& !refreshLayout.isRefreshing() 
        			&& lastVisiblePos == boardAdapter.getItemCount() - 1
        			&& boardAdapter.isFooterLoadable()) {
        		BoardItem footer = boardAdapter.getFooterBoard();
        		if (footer != null) {
	        		refreshLayout.setEnabled(false);
        			boardAdapter.setFooterLoading();
        			presenter.onBoardClick(footer);
        		}
        	}
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
			lastVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition();
			firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
			//下拉刷新只能在列表滚到顶部时才能调用
			int firstItemTop = 0;
			// The list counts as at the top only when position 0 is the first visible item and its
			// top edge is not above the RecyclerView. With no children, the top is taken as 0.
			if (recyclerView != null && recyclerView.getChildCount() != 0) {
				View firstChild = recyclerView.getChildAt(0);
				firstItemTop = firstChild.getTop();
			}
 			refreshLayout.setEnabled(firstItemTop >= 0 && firstVisiblePos == 0);
        }
    };
    
    private BoardPresenter.BoardCallback loadCallback = new BoardPresenter.BoardCallback() {
		
		@Override
		public BoardAdapter getAdapter() {
			return boardAdapter;
		}

		@Override
		public void setLoading(boolean show) {
			// Does nothing once the activity is finishing. After onPause on a finishing activity,
			// boardAdapter is null, so this block is skipped too.
			if (isFinishing()) return;
			
			dismissLoading();
			if (boardAdapter != null) {
				refreshLayout.setRefreshing(false);
				// An empty adapter shows the no-data state when the device is online and the
				// network-error state otherwise. A filled adapter hides the EmptyView, and when
				// show is false the list also jumps back to the first item.
				if (boardAdapter.getItemCount() == 0) {
					if (DeviceUtils.isOnline()) {
						emptyView.showState(EmptyView.EmptyViewType.NO_DATA, -1, 
								getString(R.string.txt_board_no_data), "");
					}else {
						emptyView.show(EmptyView.EmptyViewType.NET_ERR);
					}
				} else {
					if (!show) {
						layoutManager.scrollToPosition(0);	
					}
					emptyView.setVisibility(View.GONE);
				}
			}
		}
	};

	public static Intent createIntent(Context context, int flag) {
		Intent intent = new Intent(context, BoardActivity.class);
		intent.putExtra(EXTRA_FLAG, flag);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_board_layout);

        titleBar = ((TitleBarView) findViewById(R.id.title_bar_view));

        titleMenu = new SearchBar(this, false);
        titleMenu.setHintOrText(SearchManager.getInstance().getCurrentKeyword(), true);
        titleBar.setCustomView(titleMenu, false, false);
        titleBar.setLeftDrawable(R.drawable.icon_back);
        titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick()
            {
                onBackPressed();
            }

            @Override
            public void onRightClick(int index) {}
        });
        
        // Read before the banner page id and the adapter are set up, because both depend on
        // boardType. It defaults to 0 when the extra is missing, and type 0 logs no statistic
        // below.
        boardType = getIntent().getIntExtra(EXTRA_FLAG, 0);
        
		adBanner = (AdvtisementBannerView) findViewById(R.id.ll_adview);
		adBanner.setPageId(getPageId());

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.board_refresh_layout);  
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {  
            @Override  
            public void onRefresh() {  
				presenter.requestBoards();
            }  
        });

		boardAdapter = new BoardAdapter(this, new BoardAdapter.BoardRefreshListener() {
			@Override
			public void onBoardRefresh(BoardItem board) {
				presenter.requestTags(board.getId());
			}
		}, boardType, getPageId());
		recyclerView = (RecyclerView) findViewById(R.id.board_list_view);
		layoutManager = BoardHelper.createLayoutManager(this, boardAdapter);
		recyclerView.setLayoutManager(layoutManager);
		boardDecoration = BoardHelper.createItemDecoration(boardAdapter);
		recyclerView.addItemDecoration(boardDecoration);
		recyclerView.setAdapter(boardAdapter);
		recyclerView.addOnScrollListener(scrollListener);

		emptyView = (EmptyView) findViewById(R.id.board_no_data_view);
    	emptyView.setVisibility(View.GONE);
    	emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
			@Override
			public void onStateClick(EmptyView.EmptyViewType option) {
				// Only the NO_NET and NET_ERR states restart loading; taps in any other state are
				// ignored.
				switch (option) {
				case NO_NET:
				case NET_ERR:
					presenter.startThread();
					break;
				}				
			}
		});

		//搜索关键字更新处理
		SearchManager.getInstance().addKeywordListener(this);

		// The loading indicator is shown before the presenter starts, and loadCallback.setLoading
		// dismisses it.
		showLoading();
		presenter = new BoardPresenter(boardType, loadCallback);
		presenter.startThread();

		//统计
		switch(boardType) {
			// Each board type from 1 to 5 logs its own fixed event code; any other type logs
			// nothing.
			case 1:
				LogService.getInstance().logSimple("2023", "");
				break;
			case 2:
				LogService.getInstance().logSimple("2024", "");
				break;
			case 3:
				LogService.getInstance().logSimple("2034", "");
				break;
			case 4:
				LogService.getInstance().logSimple("2035", "");
				break;
			case 5:
				LogService.getInstance().logSimple("2036", "");
				break;
		}
	}

	@Override
    public String getPageId() {
		// Appending hashCode() keeps the ids of two open instances of the same board apart. For
		// example, type 2 gives "BoardActivity.2." followed by that instance's hash.
		return "BoardActivity." + boardType + "." + this.hashCode();
	}

	@Override
	public void onKeywordChanged(String keyword) {
		if (titleBar != null) {
            titleMenu.setHintOrText(keyword, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (boardAdapter != null) {
			boardAdapter.resume();
		}
		if (adBanner != null) {
			adBanner.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adBanner != null) {
			adBanner.pause();
		}
		// A finishing activity releases the adapter and stops listening for keywords here instead
		// of waiting for onDestroy. Otherwise the adapter is only paused, and onResume resumes it.
		if (isFinishing()) {
			if (boardAdapter != null) {
				boardAdapter.release();
				boardAdapter = null;
			}
			SearchManager.getInstance().removeKeywordListener(this);
		} else {
			if (boardAdapter != null) {
				boardAdapter.pause();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The presenter thread is stopped first. The adapter is released here only if onPause has
		// not already set it to null.
		if (presenter != null) {
			presenter.quitThread();
			presenter = null;
		}
		recyclerView.removeOnScrollListener(scrollListener);
		if (boardAdapter != null) {
			boardAdapter.release();
			boardAdapter = null;
		}
		if (boardDecoration != null) {
			boardDecoration.releaseAdapter();
			boardDecoration = null;
		}
	}
}
