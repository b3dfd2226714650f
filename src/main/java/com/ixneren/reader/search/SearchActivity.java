/*
 * Runs the search screen in one of three modes chosen from the launching intent: a home page of
 * hot words when no keyword is given, a paged keyword result list, or a paged hot-books list when
 * the jump-more flag is set. User actions from the title bar, the search bar, list items and
 * suggestion rows either search in place through doSearch or start another instance of this
 * activity with a keyword intent. Requests go through the shared SearchManager instance, and its
 * listener callbacks fill the SearchAdapter and switch the empty view. A scroll listener requests
 * the next page once the last item is fully visible, and a suggestion list fed by SearchMindLoader
 * covers the content while the user types.
 */
package com.ixneren.reader.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.widget.InputListener;
import com.ixneren.reader.ui.view.widget.SearchBar;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.List;

public class SearchActivity extends AnalyticsSupportedActivity implements
        View.OnClickListener, SearchManager.SearchListener,
        TitleBarView.OnTitleBarClickListener, InputListener {

    /**
     * Intent extra read in onCreate; a non-empty value puts the screen in keyword mode and starts
     * a first-page search after a short delay.
     */
    private static final String KEYWORD_EXTRA = "keyword";
    /**
     * Intent extra read in onCreate; true switches the screen to hot-books paging and skips the
     * keyword and hot-word setup.
     */
    private static final String JUMP_MORE_EXTRA = "jumpMore";
    /**
     * The grid has five spans: items of view type 5 take one span each, so five share a row, while
     * every other type takes the full width.
     */
    private static final int PAGE_SPAN_COUNT = 5;

    /**
     * tool bar
     */
    private TitleBarView titleBarView;
    /**
     * Built in code rather than from the layout and installed as the title bar's custom view; its
     * text is read on submit and compared in the suggestion callback.
     */
    private SearchBar searchInputBar;
    /**
     * Shown and hidden only by the scroll listener, and only in jump-more or keyword mode; tapping
     * it smooth-scrolls the list back to position 0.
     */
    private ImageView returnTopView;

    /**
     * content view
     */
    private EmptyView emptyView;
    private RecyclerView recyclerView;
    private SearchAdapter adapter;
    private GridLayoutManager layoutManager;
    private AdvtisementBannerView adBannerView;

    /**
     * Read once from the intent; when true, onHotBooks fills the list and the scroll listener
     * pages hot books instead of search results.
     */
    private boolean jumpMore;

    /**
     * 动画
     */
    private Animation showAnimation;
    /**
     * Both animations are loaded lazily on first use in onScrolled and reused after that.
     */
    private Animation hideAnimation;

    //搜索词
    private String keyword;
    //当前是否是输入关键字搜索
    private boolean isKeywordSearch;
    //页数
    private int currentPage = 1;

    //热搜更多
    public static Intent createJumpMoreIntent(Context context, boolean jumpMore) {
        Intent intent = createIntent(context);
        intent.putExtra(JUMP_MORE_EXTRA, jumpMore);
        return intent;
    }

    //关键字搜索
    public static Intent createKeywordIntent(Context context, String keyword) {
        Intent intent = createIntent(context);
        intent.putExtra(KEYWORD_EXTRA, keyword);
        return intent;
    }

    //创建意图
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context; each
        // keyword launched from the home page opens a new instance of this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden when the window opens; in home mode focus is given to the
        // input only after the delayed runnable below.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.act_search_layout);
        LogService.getInstance().logSimple("2020", "");
        //init toolbar view
        this.titleBarView = (TitleBarView) findViewById(R.id.title_bar_view);
        this.titleBarView.setLeftDrawable(R.drawable.icon_back);
        this.titleBarView.setRightDrawable(R.drawable.shelf_search_icon);
        this.titleBarView.setOnTitleBarClickListener(this);

        this.searchInputBar = new SearchBar(this, true);
        this.titleBarView.setCustomView(this.searchInputBar, false, true);

        //返回顶部
        returnTopView = (ImageView) findViewById(R.id.iv_ranking_return_top);
        returnTopView.setOnClickListener(this);

        //广告
        adBannerView = (AdvtisementBannerView) this.findViewById(R.id.ll_adview);
        adBannerView.setPageId(getPageId());

        //init content view
        this.recyclerView = (RecyclerView) findViewById(R.id.search_recycler_view);
        // On each finger-down the keyboard is hidden; returning false leaves the event unconsumed
        // so the list still scrolls and items still get clicks.
        this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DeviceUtils.hideSoftInput(SearchActivity.this, getCurrentFocus());
                }
                return false;
            }
        });
        this.layoutManager = new GridLayoutManager(this, PAGE_SPAN_COUNT);
        // The adapter null check covers layout passes that run before the adapter is created below
        // and after onDestroy sets it to null; with no adapter every position takes the full
        // width.
        this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null) {
                    // 类型 5 的条目只占一格
                    if (adapter.getItemViewType(position) == 5)
                        return 1;
                }
                return PAGE_SPAN_COUNT;
            }
        });
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addItemDecoration(new KeywordItemDecoration(this));
        // The same listener instance is removed in onPause once the activity is finishing.
        this.recyclerView.addOnScrollListener(this.scrollListener);

        this.adapter = new SearchAdapter(this, new SearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Object object, SearchAdapter.ClickItemType clickItemType) {

                // Keyword-like items (history, recommended keyword) search in place when already
                // in keyword mode, or else open a new keyword-mode instance; book items open the
                // detail page by ISBN; author, category and board items are added to history and
                // open a web page.
                switch (clickItemType) {
                    case HISTORY:
                        // History entries arrive as plain objects and their toString() value is
                        // used as the keyword.
                        if (isKeywordSearch) {
                            LogService.getInstance().logWithMsg("", "2021", "1-7", object.toString());
                            doSearch(object.toString(), 1);
                        } else {
                            LogService.getInstance().logWithMsg("", "2021", "1-7", object.toString());
                            startActivity(createKeywordIntent(SearchActivity.this, object.toString()));
                        }
                        break;
                    case RECOMMEND_KEYWORD:
                        if (object instanceof SearchItem) {
                            SearchItem item = (SearchItem) object;
                            if (isKeywordSearch) {
                                LogService.getInstance().logWithMsg("5", "2021", "1-3", item.getDisplayText());
                                doSearch(item.getDisplayText(), 1);
                            } else {
                                startActivity(createKeywordIntent(SearchActivity.this, item.getDisplayText()));
                                LogService.getInstance().logWithMsg("5", "2021", "1-3", item.getDisplayText());
                            }
                        }
                        break;
                    case RESULT_BOOK:
                        if (object instanceof SearchBookItem) {
                            SearchBookItem searchBookItem = (SearchBookItem) object;
                            LogService.getInstance().logWithMsg(searchBookItem.getTitle(), "2021", "1-2", searchBookItem.getAuthor());
                            ReaderNavigator.openBookDetail(SearchActivity.this, searchBookItem.getIsbn());
                        }
                        break;
                    case RECOMMEND_BOOK:
                        if (object instanceof BookDetail) {
                            BookDetail bookDetail = (BookDetail) object;
                            LogService.getInstance().logWithMsg(bookDetail.getTitle(), "2021", "1-4", bookDetail.getScore() + "");
                            ReaderNavigator.openBookDetail(SearchActivity.this, bookDetail.getIsbn());
                        }
                        break;
                    case RECOMMEND_KEYWORD_BOOK:
                        if (object instanceof SearchItem) {
                            SearchItem item = (SearchItem) object;
                            // The item's keyword serves as the book id here, and history is added
                            // only when the display text is non-empty, unlike the author, category
                            // and board cases, which add it without that check.
                            ReaderNavigator.openBookDetail(SearchActivity.this, item.getKeyword());
                            if (!TextUtils.isEmpty(item.getDisplayText())) {
                                SearchManager.getInstance().addSearchHistory(item.getDisplayText());
                            }
                            LogService.getInstance().logWithMsg("1", "2021", "1-3", item.getDisplayText());
                        }
                        break;
                    case RECOMMEND_AUTHOR:
                        if (object instanceof SearchItem) {
                            SearchItem searchItem = (SearchItem) object;
                            SearchManager.getInstance().addSearchHistory(searchItem.getDisplayText());
                            openUrl(UrlManager.getAuthorIndexUrl(searchItem.getKeyword()));
                            LogService.getInstance().logWithMsg("2", "2021", "1-3", searchItem.getDisplayText());
                        }
                        break;
                    case RECOMMEND_CLASSIFY:
                        if (object instanceof SearchItem) {
                            SearchItem item = (SearchItem) object;
                            SearchManager.getInstance().addSearchHistory(item.getDisplayText());
                            openUrl(UrlManager.getCategoryUrl(item.getKeyword()));
                            LogService.getInstance().logWithMsg("4", "2021", "1-3", item.getDisplayText());
                        }
                        break;
                    case RECOMMEND_BOARD:
                        if (object instanceof SearchItem) {
                            SearchItem item = (SearchItem) object;
                            SearchManager.getInstance().addSearchHistory(item.getDisplayText());
                            openUrl(UrlManager.getBoardUrl(item.getKeyword()));
                            LogService.getInstance().logWithMsg("3", "2021", "1-3", item.getDisplayText());
                        }
                        break;
                    case RECOMMEND_MORE:
                        LogService.getInstance().logSimple("2021", "1-5");
                        // Opens another instance of this activity in jump-more mode, where
                        // onHotBooks fills the list.
                        startActivity(createJumpMoreIntent(SearchActivity.this, true));
                        break;
                }
            }
        });
        this.recyclerView.setAdapter(this.adapter);

        this.emptyView = (EmptyView) findViewById(R.id.empty_view);
        this.emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType viewType) {
                // Only the two network error types retry: home mode requests the hot words again,
                // and keyword mode re-runs page 1 with the stored keyword; clicks on other
                // empty-view types do nothing.
                switch (viewType) {
                    case NET_ERR:
                    case NO_NET:
                        if (!isKeywordSearch)
                            SearchManager.getInstance().requestHotWords();
                        else
                            doSearch(keyword, 1);
                        break;
                }
            }
        });
        // Registered before the requests below are issued so their callbacks reach this activity;
        // it is unregistered in onPause once finishing.
        SearchManager.getInstance().addSearchListener(this);
        this.jumpMore = getIntent().getBooleanExtra(JUMP_MORE_EXTRA, false);
        if (jumpMore) {
            // Jump-more mode asks only for the first page of hot books and shows the manager's
            // current keyword in the bar; later pages come from the scroll listener through
            // currentPage.
            SearchManager.getInstance().requestHotBooks(1);
            searchInputBar.setHintOrText(SearchManager.getInstance()
                    .getCurrentKeyword(), true);
        } else {
            this.jumpMore = false;
            this.keyword = getIntent().getStringExtra(KEYWORD_EXTRA);
            // An empty or missing keyword means home mode, which asks for hot words right away; a
            // non-empty keyword means keyword mode, whose search starts in the delayed runnable.
            if (TextUtils.isEmpty(keyword)) {
                this.isKeywordSearch = false;
                //First init home page search
                SearchManager.getInstance().requestHotWords();
            } else {
                this.isKeywordSearch = true;
            }
            // The bar shows the intent keyword if there is one, else the manager's current
            // keyword; the second argument is true only in home mode.
            String keywordShow = null;
            if (!TextUtils.isEmpty(keyword)) {
                keywordShow = keyword;
            } else {
                keywordShow = SearchManager.getInstance().getCurrentKeyword();
            }
            searchInputBar.setHintOrText(keywordShow, isKeywordSearch ? false : true);

            // After 500 ms keyword mode runs the page-1 search and home mode focuses the input;
            // the isFinishing check skips both if the activity is already closing.
            titleBarView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (isKeywordSearch)
                            doSearch(keyword, 1);
                        else
                            searchInputBar.setInputFocus(true);
                    }
                }
            }, 500);
        }
        this.searchInputBar.setInputListener(this);

        //search mind view
        mindListView = (ListView) findViewById(R.id.search_mind_view);
        mindListView.setVisibility(View.GONE);
        // Suggestion types 1, 2 and 3 add the text to history and open a book detail, an author
        // page or a category page by target id; any other type searches the text in place or
        // launches a keyword instance. The list is hidden after every click.
        mindListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchMindItem item = mindAdapter.getItem(position);
                switch (item.getType()) {
                    case 1:
                        SearchManager.getInstance().addSearchHistory(item.getText());
                        ReaderNavigator.openBookDetail(SearchActivity.this, item.getTargetId());
                        break;
                    case 2:
                        SearchManager.getInstance().addSearchHistory(item.getText());
                        openUrl(UrlManager.getAuthorIndexUrl(item.getTargetId()));
                        break;
                    case 3:
                        SearchManager.getInstance().addSearchHistory(item.getText());
                        openUrl(UrlManager.getCategoryUrl(item.getTargetId()));
                        break;
                    default:
                        if (isKeywordSearch) {
                            doSearch(item.getText(), 1);
                        } else {
                            startActivity(createKeywordIntent(SearchActivity.this, item.getText()));
                        }
                        break;
                }
                mindListView.setVisibility(View.GONE);
            }
        });
        // Created here and used both by the click listener above and by mindCallback, so it exists
        // before any input can trigger a suggestion request.
        mindAdapter = new SearchMindAdapter(this);
        mindListView.setAdapter(mindAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open suggestion list and only leaves the screen when the list is
        // already hidden.
        if (mindListView.getVisibility() == View.VISIBLE) {
            mindListView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The target page gets the address through the "url" extra.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(this, StartNewWebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 搜索关键词更改
     */
    @Override
    public void onKeywordChanged(String keyWord) {
        // Only home mode follows keyword changes from the manager; in keyword mode the bar keeps
        // the query being shown.
        if (!isKeywordSearch)
            this.searchInputBar.setHintOrText(keyWord, true);
    }

    @Override
    public String getPageId() {
        // Also passed to the ad banner in onCreate as its page id.
        return "SearchActivity";
    }

    /**
     * 按关键字搜索指定页
     */
    private void doSearch(String keyword, int page) {
        // Page 1 is logged and shows a loading dialog; later pages rely on the footer loading
        // state set by the scroll listener. Offline with an empty list shows the NO_NET empty
        // view; offline with content shows a toast, and for page 2 or later also sets footer state
        // 3, the same state a failed later page gets in onSearchResults.
        if (page == 1) {
            LogService.getInstance().logWithMsg("", "2021", "1-1", keyword);
        }
        if (DeviceUtils.isOnline()) {
            if (page == 1) {
                showLoading(getString(R.string.txt_searching));
            }
            // Storing the keyword before the request lets onSearchResults compare the reply's
            // keyword with it and drop replies for an older query.
            this.keyword = keyword;
            this.searchInputBar.setHintOrText(keyword, false);
            SearchManager.getInstance().requestSearch(page, this.keyword);
        } else {
            if (adapter != null && adapter.getItemCount() <= 0) {
                this.emptyView.show(EmptyView.EmptyViewType.NO_NET);
            } else {
                ToastUtil.show(R.string.txt_network_exception);
                if (adapter != null && page > 1) {
                    adapter.setFooterState(3);
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adBannerView != null) {
            this.adBannerView.resume();
        }
        if (adapter != null)
            adapter.resumeAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adBannerView != null) {
            this.adBannerView.pause();
        }
        if (adapter != null)
            adapter.pauseAd();
        // Cleanup runs here when finishing rather than in onDestroy. The shared SearchManager
        // instance stops calling back into this activity as soon as it is leaving.
        if (isFinishing()) {
            SearchManager.getInstance().removeSearchListener(this);
            SearchManager.getInstance().rotateKeyword();
            SearchManager.getInstance().release();
            // Removing the scroll listener means no load-more request is issued from this list
            // once the activity is finishing.
            this.recyclerView.removeOnScrollListener(this.scrollListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing and nulling the adapter makes the adapter null checks in the callbacks and in
        // the span lookup skip their work from this point on.
        super.onDestroy();
        if (this.adapter != null) {
            this.adapter.release();
            this.adapter = null;
        }
    }

    /**
     * 回调
     */
    @Override
    public void onHotWordsLoaded(boolean isSuccess,
                                 List<SearchItem> homeHotWords, List<BookDetail> homeRecommends) {
        // Applies only while no keyword is stored. On success the data is set, and an empty result
        // shows NO_DATA. On failure an empty list is cleared and shows NET_ERR, while a list that
        // already has content keeps it and hides the empty view.
        if (TextUtils.isEmpty(this.keyword)) {
            if (adapter != null) {
                if (isSuccess) {
                    this.adapter.setRecommendData(homeHotWords,
                            homeRecommends);
                    if (this.adapter.getItemCount() <= 0) {
                        this.emptyView.show(EmptyView.EmptyViewType.NO_DATA);
                    } else {
                        this.emptyView.setVisibility(View.GONE);
                    }

                } else {
                    if (adapter.getItemCount() == 0) {
                        this.adapter.setRecommendData((List<SearchItem>) null,
                                (List<BookDetail>) null);
                        this.emptyView.show(EmptyView.EmptyViewType.NET_ERR);
                    } else {
                        this.emptyView.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * 搜索结果回调，含加载更多
     */
    @Override
    public void onSearchResults(boolean isSuccess, String keyWord, int totalBookNumber, int totalPageNumber, int currentPageNumber, List<SearchBookItem> currentBooks) {
        // Replies are ignored unless the screen is in keyword mode and the reply's keyword equals
        // the stored keyword, so results for an earlier query never overwrite the current one.
        if (isKeywordSearch && !TextUtils.isEmpty(keyword)
                && keyword.equals(keyWord)) {
            if (adapter != null) {
                dismissLoading();
                if (isSuccess) {
                    if (totalBookNumber > 0) {
                        // Page 1 replaces the list and scrolls to the top; later pages are
                        // appended. More pages are possible while current is below total: with 3
                        // pages in total, page 1 passes true and page 3 passes false.
                        if (currentPageNumber == 1) {
                            adapter.setSearchResult(keyWord, currentBooks,
                                    currentPageNumber >= totalPageNumber ? false : true,
                                    totalBookNumber);
                            this.layoutManager.scrollToPosition(0);
                        } else {
                            adapter.appendSearchResult(keyWord, currentPageNumber,
                                    currentBooks,
                                    currentPageNumber >= totalPageNumber ? false : true);
                        }
                        this.recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        // With zero books, only page 1 shows the no-result content with the
                        // manager's cached books; the footer becomes 2 on or past the last page
                        // and 3 otherwise.
                        if (currentPageNumber == 1) {
                            adapter.setNoResult(keyWord, SearchManager
                                    .getInstance().getCachedSearchBooks());
                        }
                        adapter.setFooterState(currentPageNumber >= totalPageNumber ? 2 : 3);
                    }
                } else {
                    if (currentPageNumber == 1) {
                        adapter.setNoResult(keyWord, SearchManager
                                .getInstance().getCachedSearchBooks());
                    }
                    // A failed first page gets footer state 0 and a failed later page gets 3, the
                    // state also used by doSearch when offline.
                    adapter.setFooterState(currentPageNumber > 1 ? 3 : 0);
                }
                // The empty view is chosen from the final item count: NO_DATA after a successful
                // but empty reply, NET_ERR after a failure.
                if (adapter.getItemCount() <= 0) {
                    this.emptyView.show(isSuccess ? EmptyView.EmptyViewType.NO_DATA
                            : EmptyView.EmptyViewType.NET_ERR);
                } else {
                    this.emptyView.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onHotWords(List<SearchItem> hotWords) {
        // Skipped in keyword mode so a hot-word update never replaces the search results.
        if (!isKeywordSearch) {
            if (adapter != null) {
                adapter.updateKeywords(hotWords);
            }
        }
    }

    @Override
    public void onHistoryChanged() {
        if (!isKeywordSearch) {
            if (adapter != null) {
                adapter.refreshHistory();
            }
        }
    }

    @Override
    public void onHotBooks(boolean isSuccess, List<SearchBookItem> books, int page) {
        // Stored before the jump-more check, so the scroll listener's next hot-books request asks
        // for page + 1 even when this reply was otherwise ignored.
        this.currentPage = page;
        if (jumpMore) {
            if (adapter != null) {
                dismissLoading();
                if (isSuccess) {
                    if (books != null && !books.isEmpty()) {
                        // Page 1 replaces the list and later pages are appended; a page of 0 or
                        // less changes no data but still sets footer 0. An empty list or a failure
                        // sets footer 2.
                        if (page == 1) {
                            adapter.setAllBooks(books);
                        } else if (page > 1) {
                            adapter.appendBooks(books, true);
                        }
                        adapter.setFooterState(0);
                    } else {
                        adapter.setFooterState(2);
                    }
                } else {
                    adapter.setFooterState(2);
                }
            }
        }
    }

    @Override
    public void onLeftClick() {
        // Hides the keyboard, then goes through onBackPressed, which closes an open suggestion
        // list before leaving the screen.
        DeviceUtils.hideSoftInput(this, getCurrentFocus());
        onBackPressed();
    }

    @Override
    public void onRightClick(int type) {
        // The text is trimmed before the empty check: "  abc " searches "abc", while "   " shows
        // the please-input toast. Before a search the suggestions are cleared and hidden and the
        // keyboard is closed.
        if (type == 0) {
            String keyword = searchInputBar.getText();
            if (keyword != null)
                keyword = keyword.trim();
            if (TextUtils.isEmpty(keyword)) {
                ToastUtil.show(R.string.txt_pls_input_search_keyword);
            } else {
                mindAdapter.setData(null, null);
                mindListView.setVisibility(View.GONE);
                DeviceUtils.hideSoftInput(SearchActivity.this, getCurrentFocus());
                if (isKeywordSearch) {
                    doSearch(keyword, 1);
                } else {
                    startActivity(createKeywordIntent(this, keyword));
                }
            }
        }
    }

    @Override
    public void onSignInClick() {

    }

    @Override
    public void onInputChanged(String text) {
        // Clearing the input clears and hides the suggestions; any other text starts an
        // asynchronous suggestion request whose reply goes to mindCallback.
        if (TextUtils.isEmpty(text)) {
            mindAdapter.setData(null, null);
            mindListView.setVisibility(View.GONE);
        } else {
            SearchMindLoader.requestSearchMind(text, mindCallback);
        }
    }

    @Override
    public void onInputSubmit(String text) {
        // Submitting from the keyboard follows the same path as the type 0 title bar button.
        onRightClick(0);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Loads more only when scrolling stops, the last fully visible position is the
            // adapter's last item, and the adapter reports that more can be loaded; the footer
            // switches to loading before the request.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (lastComplete == (adapter.getItemCount() - 1)) {
                    if (adapter.canLoadMore()) {
                        if (jumpMore) {
                            adapter.setLoading();
                            SearchManager.getInstance().requestHotBooks(currentPage + 1);
                        } else {
                            adapter.setLoading();
                            // The next page comes from the adapter's own keyword and page number,
                            // not from the activity's fields.
                            doSearch(adapter.getKeyword(), adapter.getPageNo() + 1);
                        }
                    }
                }
            }
        }

        // Updated on every onScrolled call and read when the scroll state turns idle.
        private int lastComplete;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            lastComplete = layoutManager.findLastCompletelyVisibleItemPosition();
            // threshold is the visible span minus one. With positions 10 to 19 visible, threshold
            // is 9 and lastComplete 19 gives 10 > 9, so the button shows; with 0 to 9 visible, 9 -
            // 9 = 0 is not above 9, so it stays hidden.
            int threshold = layoutManager.findLastVisibleItemPosition() -
                    layoutManager.findFirstVisibleItemPosition();
            if (jumpMore || isKeywordSearch) {
                if ((lastComplete - threshold) > threshold) {
                    if (returnTopView.getVisibility() == View.GONE) {
                        if (showAnimation == null) {
                            showAnimation = AnimationUtils.loadAnimation(SearchActivity.this, R.anim.anim_return_top_show);
                        }
                        // Clearing any running animation before the visibility change stops a
                        // half-finished show or hide from overlapping the new one.
                        returnTopView.clearAnimation();
                        returnTopView.setVisibility(View.VISIBLE);
                        returnTopView.startAnimation(showAnimation);
                    }
                } else {
                    if (returnTopView.getVisibility() == View.VISIBLE) {
                        returnTopView.clearAnimation();
                        returnTopView.setVisibility(View.GONE);
                        if (hideAnimation == null) {
                            hideAnimation = AnimationUtils.loadAnimation(SearchActivity.this, R.anim.anim_return_top_hide);
                        }
                        returnTopView.startAnimation(hideAnimation);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The return-top button is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.iv_ranking_return_top:
                recyclerView.smoothScrollToPosition(0);
                break;
        }
    }

    /**
     * Adds top and bottom space around type-5 cells, adds top space to type-1 items except at
     * position 0 or right after a type-7 item, and draws a divider under each type-3 item. The
     * adapter's view types at the item's position and at the one before it choose the case.
     */
    class KeywordItemDecoration extends RecyclerView.ItemDecoration {
        Paint paint;
        Context context;
        int firstLeft;
        int lastRight;
        int left;
        int right;
        int itemTop;
        int bottom;
        int firstTop;
        int topSpacing;

        public KeywordItemDecoration(Context context) {
            this.context = context;
            firstLeft = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_first_left);
            firstTop = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_top);
            lastRight = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_last_right);
            topSpacing = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_top);
            left = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_left);
            right = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_right);
            itemTop = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_top);
            bottom = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_bottom);
            paint = new Paint();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Reads the outer activity's adapter field for the view type.
            int viewType = adapter.getItemViewType(position);
            if (viewType == 5) {
                outRect.top = itemTop;
                outRect.bottom = bottom;
            } else {
                // 类型 1 的条目紧跟在类型 7 之后时不留上间距
                if (viewType == 1 && position != 0) {
                    if (7 == adapter.getItemViewType(position - 1)) {
                        outRect.top = 0;
                    } else {
                        outRect.top = itemTop;
                    }
                } else {
                    outRect.top = 0;
                }
                outRect.bottom = 0;
                outRect.right = 0;
                outRect.left = 0;
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int count = parent.getChildCount();
            // Each divider runs from x = 0 to the parent width plus twice lastRight.
            int width = parent.getWidth() + lastRight * 2;
            for (int i = 0; i < count; i++) {
                View view = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(view);

                int viewType = adapter.getItemViewType(position);
                // 类型 3 的条目下方画分隔线，首个条目用粗线
                if (viewType == 3) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // The item at position 0 gets a 20-pixel line in gray_main and every other
                    // type-3 item gets a 1-pixel line in gray_e3, both at the view's bottom plus
                    // its top margin.
                    if (position == 0) {
                        paint.setStrokeWidth(20);
                        paint.setColor(context.getResources().getColor(R.color.gray_main));
                        c.drawLine(0, view.getBottom() + params.topMargin, width, view.getBottom() + params.topMargin, paint);
                    } else {
                        paint.setStrokeWidth(1);
                        paint.setColor(context.getResources().getColor(R.color.gray_e3));
                        c.drawLine(0, view.getBottom() + params.topMargin, width, view.getBottom() + params.topMargin + 1, paint);
                    }
                }
            }
        }
    }

    private ListView mindListView;
    private SearchMindAdapter mindAdapter;
    /**
     * A reply is applied only if the activity is not finishing, its text differs from the last
     * searched keyword, and the bar still shows that same text. For example, after typing "ab" and
     * then "abc", a late reply for "ab" is dropped. A null or empty list hides the suggestion
     * view.
     */
    private SearchMindLoader.MindCallback mindCallback = new SearchMindLoader.MindCallback() {
        @Override
        public void onResult(String text, List<SearchMindItem> items) {
            if (!isFinishing() && !text.equals(keyword) && searchInputBar.getText().equals(text)) {
                mindAdapter.setData(items, text);
                if (items == null || items.isEmpty()) {
                    mindListView.setVisibility(View.GONE);
                } else {
                    mindListView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
}
