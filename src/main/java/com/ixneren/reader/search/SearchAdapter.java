/*
 * Feeds a RecyclerView on the search screen from one mixed list of row objects, where each
 * object's class picks the view type and the holder. Public setters rebuild or extend that list
 * for three screens: recommendations (hot keywords, an ad-titled block of up to ten ranked books,
 * search history), search results with a paging footer, and a no-result screen with suggested
 * books. Paging is driven from outside through canLoadMore, setLoading, the append methods and
 * setFooterState, which all work on a LoadMoreItem kept as the last row. An event-bus subscription
 * and a main-thread Handler fetch the advert shown in the ad title row, and release undoes both.
 * Holders report taps through OnItemClickListener.
 */
package com.ixneren.reader.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.EventBus.EventBusManager;
import com.ixneren.readerapi.content.ReadLauncher;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adverts are requested, accepted from the event bus or rescheduled after a click only when
     * their id equals this value.
     */
    private static final String SEARCH_AD_ID = "GG-66";//搜索页广告位

    /* 是否编辑状态 */
    private boolean editMode;
    /* 搜索关键字 */
    private String keyword;
    /**
     * Page of results last shown. Every full rebuild resets it to 1 and appendSearchResult sets
     * it, so callers can ask for getPageNo() + 1 next.
     */
    private int pageNo;

    /* 搜索页上方推荐或者历史等显示item */
    private List<Object> dataList;
    /* 搜索页顶部推荐词item */
    private List<SearchItem> keywordItems;

    private Context context;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    /**
     * First parent seen in onCreateViewHolder. imageLoadListener searches it by tag to find the
     * cover view for a finished download.
     */
    private ViewGroup parentView;

    /**
     * Title row heading the ranked books. It is created once and reused, so dataList.indexOf finds
     * the same instance when an advert arrives.
     */
    private TitleItem adTitleItem;
    /**
     * Set by pauseAd. While it is true, queued requests do nothing and incoming adverts are
     * dropped.
     */
    private boolean adPaused = false;
    /**
     * Id of the last advert shown, sent with the next request; -1 before any advert.
     */
    private int adId = -1;
    /**
     * Advert shown in the ad title row; null makes that row show the plain "more" action instead.
     */
    private AdvertData advertData;
    /**
     * Main-looper handler created lazily by setRecommendData. It is null before that and after
     * release, and then scheduleAdRequest does nothing.
     */
    private Handler handler;
    /**
     * Result count printed in the tips line of the first result row; set by setSearchResult.
     */
    private int totalCount;

    /**
     * Single marker instances per adapter. The holders read keywordItems and the search history
     * themselves, and contains/indexOf find these rows by identity.
     */
    private KeywordsItem keywordsItem;
    private HistoryItem historyItem;

    /**
     * Starts with an empty list, page 1 and edit mode off. Nothing is registered or scheduled
     * until setRecommendData runs.
     */
    public SearchAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        dataList = new ArrayList<>();
        inflater = LayoutInflater.from(this.context);

        pageNo = 1;
        editMode = false;

        historyItem = new HistoryItem();
        keywordsItem = new KeywordsItem();
    }

    /**
     * Runs on the handler and asks the ad manager for a new advert, passing the last shown id; the
     * answer arrives through onEventMainThread. It checks the network and the pause flag again
     * because it may fire after a delay.
     */
    private Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            if (DeviceUtils.isOnline() && !adPaused) {
                AdManager.dispatchAdvert("GG-66", adId);
            }
        }
    };

    // footer states
    public static final int FOOTER_STATE_HIDDEN = 0;
    public static final int FOOTER_STATE_LOADING = 1;
    public static final int FOOTER_STATE_NO_MORE = 2;
    public static final int FOOTER_STATE_FAILED = 3;
    // view types
    public static final int VIEW_TYPE_TITLE = 1;
    public static final int VIEW_TYPE_KEYWORDS = 2;
    public static final int VIEW_TYPE_RESULT = 3;
    public static final int VIEW_TYPE_LOAD_MORE = 4;
    public static final int VIEW_TYPE_RANKING = 5;
    public static final int VIEW_TYPE_NO_RESULT = 6;
    public static final int VIEW_TYPE_HISTORY = 7;

    /**
     * Shared by both cover-loading holders. Covers are loaded without a target view, so when a
     * bitmap arrives the ImageView is found by its tag, which bind sets to the cover URL. If the
     * holder was rebound to another book in the meantime, its tag no longer matches and nothing is
     * set.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Skips results after release, when parentView is null, and bitmaps that are already
            // recycled.
            if (parentView != null && !TextUtils.isEmpty(imageUri) && loadedImage != null && !loadedImage.isRecycled()) {
                Bitmap cover = ShelfCoverCache.buildCover(imageUri, loadedImage);
                View findView = parentView.findViewWithTag(imageUri);
                if (findView != null && findView instanceof ImageView) {
                    ((ImageView)findView).setImageBitmap(cover);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Removes any queued adRunnable first, so repeated calls leave only one pending request. A
     * delay of zero or more posts after that many milliseconds, and a negative delay posts at
     * once. The shown callers pass 100 from setRecommendData, -1 from resumeAd and 2000 after an
     * ad click.
     */
    private void scheduleAdRequest(String advertId, long delay) {
        if (DeviceUtils.isOnline() && this.handler != null && SEARCH_AD_ID.equals(advertId)) {
            this.handler.removeCallbacks(this.adRunnable);
            if (delay >= 0) {
                this.handler.postDelayed(this.adRunnable, delay);
            } else {
                this.handler.post(this.adRunnable);
            }
        }
    }

    /**
     * Event-bus callback, reached by its name once setRecommendData registers the adapter. It
     * handles only adverts for SEARCH_AD_ID, and only while not paused and before release (context
     * non-null). A visible advert of type 2 replaces advertData and redraws the ad title row; any
     * other advert clears advertData, so the row falls back to "more".
     */
    public void onEventMainThread(AdvertData data) {
        if (context != null && !adPaused && null != data && SEARCH_AD_ID.equals(data.getAdvId())) {
            if (data.isVisiable() && data.getAdType() == 2) {
                adId = data.getId();
                advertData = data;
                int index = dataList.indexOf(adTitleItem);
                // The show is reported only when the ad title row is in the list, that is, when
                // the advert can be drawn.
                if (index >= 0) {
                    notifyItemChanged(index);
                    AdvertTracker.reportShow(null, data.getAdvId(),data );
                }
            } else {
                advertData = null;
                int index = dataList.indexOf(adTitleItem);
                if (index >= 0) {
                    notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * Rebuilds the recommendation screen in this order: keyword title, keyword row, ad title,
     * books, history title, history row. Each block is skipped when its source is empty. Clearing
     * keyword and page takes the adapter out of result mode.
     */
    public void setRecommendData(List<SearchItem> items, List<BookDetail> books) {
        dataList.clear();

        keyword = null;
        pageNo = 1;
        this.keywordItems = items;

        if (items != null && !items.isEmpty()) {
            dataList.add(new TitleItem(TitleType.KEYWORDS, context.getString(R.string.txt_search_title_keyword)));
            dataList.add(keywordsItem);
        }
        if (books != null && !books.isEmpty()) {
            // The guard matters because setRecommendData can run many times, and the bus must not
            // hold the adapter twice.
            if (!EventBusManager.getDefault().isRegistered(this)) {
                EventBusManager.getDefault().register(this);
            }
            if (null == adTitleItem) {
                adTitleItem = new TitleItem(TitleType.BOOKS_AD, context.getString(R.string.txt_search_title_all));
            }
            dataList.add(adTitleItem);
            // At most ten books are added. With 25 books only indexes 0 to 9 go in; with 7 books
            // all seven do.
            if (books.size() >= 10) {
                dataList.addAll(books.subList(0, 10));
            } else {
                dataList.addAll(books);
            }
            if (null == handler) {
                handler = new Handler(Looper.getMainLooper());
            }
            // The first ad request goes out 100 ms after the rows are in place.
            scheduleAdRequest(SEARCH_AD_ID, 100L);
        }

        if (!SearchManager.getInstance().getSearchHistory().isEmpty()) {
            dataList.add(new TitleItem(TitleType.HISTORY, context.getString(R.string.txt_search_history)));
            dataList.add(historyItem);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the hot keywords in place and redraws only that row. It does nothing when the new
     * list is empty, when no keywords were shown before, or when the keyword row is absent, so it
     * cannot add a keyword block to a screen that had none.
     */
    public void updateKeywords(List<SearchItem> items) {
        if (items != null && !items.isEmpty() && this.keywordItems != null && !this.keywordItems.isEmpty() && dataList.contains(keywordsItem)) {
            int index = dataList.indexOf(keywordsItem);
            this.keywordItems = items;
            notifyItemChanged(index);
        }
    }

    /**
     * Pending posts still run but see the flag and do nothing; incoming adverts are ignored too.
     */
    public void pauseAd() {
        adPaused = true;
    }

    /**
     * Acts only on a change from paused to running. A request posts immediately when an ad title
     * row exists, since adverts were dropped while paused.
     */
    public void resumeAd() {
        if (adPaused) {
            adPaused = false;
            if (this.adTitleItem != null) {
                // A negative delay is passed, so the request posts at once.
                scheduleAdRequest(SEARCH_AD_ID, -1L);
            }
        }
    }

    /**
     * Keeps the history block in step with SearchManager's history. When the history is empty, the
     * history row and the entry just before it (its title) are removed; a row at index 0 has
     * nothing before it, so only that row goes. When history exists, the title and row are
     * appended if missing, and the list redraws either way so a changed history shows.
     */
    public void refreshHistory() {
        if (SearchManager.getInstance().getSearchHistory().isEmpty()) {
            if (dataList.contains(historyItem)) {
                int index = dataList.indexOf(historyItem);
                dataList.remove(index);
                if (index != 0) {
                    dataList.remove(index - 1);
                }
                notifyDataSetChanged();
            }
        } else {
            if (dataList.indexOf(historyItem) < 0) {
                dataList.add(new TitleItem(TitleType.HISTORY, context.getString(R.string.txt_search_history)));
                dataList.add(historyItem);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces everything with result rows. A footer in state 0 is added only when there are books
     * and more exist, so canLoadMore allows the next page. An empty book list leaves the list
     * empty.
     */
    public void setSearchResult(String keyword, List<SearchBookItem> books, boolean isExistMore, int totalCount) {
        dataList.clear();
        this.keyword = keyword;
        pageNo = 1;
        if (books != null && !books.isEmpty()) {
            dataList.addAll(books);
            if (isExistMore) {
                dataList.add(new LoadMoreItem(0));
            }
        }

        this.totalCount = totalCount;
        notifyDataSetChanged();
    }

    /**
     * The leading LoadingItem maps to VIEW_TYPE_NO_RESULT and draws the no-result layout, with
     * suggested books under a recommend title after it. There is no footer, so canLoadMore stays
     * false.
     */
    public void setNoResult(String keyword, List<SearchBookItem> books) {
        dataList.clear();
        this.keyword = keyword;

        pageNo = 1;

        dataList.add(new LoadingItem());
        if (books != null && !books.isEmpty()) {
            dataList.add(new TitleItem(TitleType.BOOKS, context.getString(R.string.txt_search_title_recommend)));
            dataList.addAll(books);
        }

        notifyDataSetChanged();
    }

    /**
     * Same title-plus-books layout, but it always ends with a hidden footer, so paging is allowed
     * until appendBooks reports no more.
     */
    public void setAllBooks(List<SearchBookItem> books) {
        dataList.clear();
        pageNo = 1;
        if (books != null && !books.isEmpty()) {
            dataList.add(new TitleItem(TitleType.BOOKS, context.getString(R.string.txt_search_title_all)));
            dataList.addAll(books);
            dataList.add(new LoadMoreItem(0));
        }
        notifyDataSetChanged();
    }

    /**
     * Adds one page and records its keyword and page number. The trailing footer is removed first
     * so new books follow the last book, then a fresh footer in state 0 is added if more exist.
     * With an empty page the old footer stays with its current state and only keyword and page
     * change; callers then set the state with setFooterState.
     */
    public void appendSearchResult(String keyword, int pageNo, List<SearchBookItem> books, boolean isExistMore) {
        this.keyword = keyword;
        this.pageNo = pageNo;
        if (books != null && !books.isEmpty()) {
            if (dataList.size() > 0) {
                Object obj = dataList.get(dataList.size() - 1);
                if (obj instanceof LoadMoreItem) {
                    dataList.remove(obj);
                }
            }
            dataList.addAll(books);
            if (isExistMore) {
                dataList.add(new LoadMoreItem(0));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Works like appendSearchResult but leaves keyword and page unchanged, for the all-books
     * listing.
     */
    public void appendBooks(List<SearchBookItem> books, boolean isExistMore) {
        if (books != null && !books.isEmpty()) {
            if (dataList.size() > 0) {
                Object obj = dataList.get(dataList.size() - 1);
                if (obj instanceof LoadMoreItem) {
                    dataList.remove(obj);
                }
            }
            dataList.addAll(books);
            if (isExistMore) {
                dataList.add(new LoadMoreItem(0));
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept from the first call; later tag lookups in imageLoadListener search this view.
        if (parentView == null) {
            parentView = parent;
        }

        RecyclerView.ViewHolder holder = null;
        // The keyword row and the history row share one layout and differ only in how their
        // holders fill it.
        if (viewType == 1) {
            holder = new TitleViewHolder(inflater.inflate(R.layout.item_search_title_layout, parent, false));
        } else if (viewType == 2) {
            holder = new RecommendHistoryViewHolder(inflater.inflate(R.layout.item_search_history, parent, false));
        } else if (viewType == 3) {
            holder = new ResultViewHolder(inflater.inflate(R.layout.item_search_result_layout, parent, false));
        } else if (viewType == 4) {
            holder = new LoadMoreViewHolder(inflater.inflate(R.layout.item_loading_more_layout, parent, false));
        } else if (viewType == 6) {
            holder = new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_search_no_result_layout, parent, false)) {
            };
        } else if (viewType == 5) {
            holder = new RankingViewHolder(inflater.inflate(R.layout.item_search_rankings_layout, parent, false));
        } else if (viewType == 7) {
            holder = new HistoryViewHolder(inflater.inflate(R.layout.item_search_history, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binds only when holder type and row type agree; any other pairing leaves the holder as
        // it was.
        Object item = getItem(position);
        if (holder instanceof TitleViewHolder && item instanceof TitleItem) {
            ((TitleViewHolder) holder).bind((TitleItem) item);
        } else if (holder instanceof RecommendHistoryViewHolder && item instanceof KeywordsItem) {
            ((RecommendHistoryViewHolder) holder).bind();
        } else if (holder instanceof ResultViewHolder && item instanceof SearchBookItem) {
            // True for the first book of a run: position 0, or a row before it that is not a book.
            // For the list [book, book, footer] it is true at 0 and false at 1, so the count tips
            // and buttons show once, at the top.
            boolean isDivider = position != 0 && getItem(position - 1) instanceof SearchBookItem ? false : true;
            ((ResultViewHolder) holder).bind((SearchBookItem) item, isDivider);
        } else if (holder instanceof LoadMoreViewHolder && item instanceof LoadMoreItem) {
            ((LoadMoreViewHolder) holder).bindFooter((LoadMoreItem) item);
        } else if(holder instanceof RankingViewHolder && item instanceof BookDetail){
            ((RankingViewHolder) holder).bind((BookDetail)item);
        }else if (holder instanceof HistoryViewHolder && item instanceof HistoryItem) {
            ((HistoryViewHolder) holder).bind();
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Ends the adapter's use: it leaves the event bus, drops every queued ad request, and clears
     * rows and references. Afterwards context is null, so incoming adverts are ignored.
     */
    public void release() {
        context = null;
        EventBusManager.getDefault().unregister(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        dataList.clear();
        listener = null;
        if (keywordItems != null) {
            keywordItems.clear();
        }
        keywordItems = null;
        parentView = null;
    }

    /**
     * Maps the row's class to a view type. BookDetail rows are the ranked books from
     * setRecommendData, and SearchBookItem rows come from the result setters. Position -1 and
     * unknown classes give -1.
     */
    @Override
    public int getItemViewType(int position) {
        int type = -1;
        if (position != -1) {
            Object item = getItem(position);
            if (item instanceof TitleItem) {
                return 1;
            } else if (item instanceof SearchBookItem) {
                return VIEW_TYPE_RESULT;
            } else if (item instanceof KeywordsItem) {
                return VIEW_TYPE_KEYWORDS;
            } else if (item instanceof LoadMoreItem) {
                return VIEW_TYPE_LOAD_MORE;
            } else if (item instanceof LoadingItem) {
                return VIEW_TYPE_NO_RESULT;
            } else if (item instanceof BookDetail) {
                return VIEW_TYPE_RANKING;
            } else if (item instanceof HistoryItem) {
                return VIEW_TYPE_HISTORY;
            }
        }
        return type;
    }

    /**
     * Positions outside 0 to size-1 make dataList.get throw IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return dataList.get(position);
    }

    /**
     * True only when the last row is a footer in state 0 (idle) or 3 (failed, so retry). A footer
     * that is loading or has no more, or no footer at all, stops further loads.
     */
    public boolean canLoadMore() {
        if (dataList.size() > 0 && dataList.get(dataList.size() - 1) instanceof LoadMoreItem) {
            LoadMoreItem item = (LoadMoreItem) dataList.get(dataList.size() - 1);
            if (item.footerState == 0 || item.footerState == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the footer into state 1 and redraws it. Since canLoadMore is false in that state,
     * calling this before fetching stops a second scroll from starting another load.
     */
    public void setLoading() {
        if (dataList.size() > 0 && dataList.get(dataList.size() - 1) instanceof LoadMoreItem) {
            LoadMoreItem item = (LoadMoreItem) dataList.get(dataList.size() - 1);
            item.footerState = 1;
            notifyItemChanged(dataList.size() - 1);
        }
    }

    /**
     * Sets any footer state, such as 2 after the last page or 3 after a failed request. It does
     * nothing when there is no footer.
     */
    public void setFooterState(int state) {
        if (dataList.size() > 0 && dataList.get(dataList.size() - 1) instanceof LoadMoreItem) {
            LoadMoreItem item = (LoadMoreItem) dataList.get(dataList.size() - 1);
            item.footerState = state;
            notifyItemChanged(dataList.size() - 1);
        }
    }

    public String getKeyword() {
        return keyword;
    }

    public int getPageNo() {
        return pageNo;
    }


    /**
     * One callback for every tap: it receives the row's data object and the kind of tap, so the
     * host can tell a history word from a result book.
     */
    public interface OnItemClickListener {

        void onItemClick(Object o, ClickItemType clickItemType);
    }

    public enum ClickItemType {
        HISTORY,
        RECOMMEND_KEYWORD,
        RECOMMEND_KEYWORD_BOOK,
        RECOMMEND_BOOK,
        RESULT_BOOK,
        RECOMMEND_AUTHOR,
        RECOMMEND_CLASSIFY,
        RECOMMEND_BOARD,
        RECOMMEND_MORE
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView actionText;
        private ImageView iconView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.item_search_title_view);
            actionText = (TextView) itemView.findViewById(R.id.item_search_title_action_view);
            iconView = (ImageView) itemView.findViewById(R.id.item_board_title_icon_view);
        }

        /**
         * Hides the icon and then sets the action view for the current title type, because a
         * recycled holder may still hold another type's text, drawable or listener.
         */
        public void bind(final TitleItem item) {
            iconView.setVisibility(View.GONE);
            titleText.setText(item.title);
            if (TitleType.BOOKS.equals(item.titleType)) {
                actionText.setVisibility(View.GONE);
            } else if (TitleType.KEYWORDS.equals(item.titleType)) {
                actionText.setVisibility(View.VISIBLE);
                actionText.setText(R.string.txt_to_change);
                Drawable drawable = context.getResources().getDrawable(R.drawable.icon_board_refresh);
                if (drawable != null) {
                    // setCompoundDrawables draws nothing unless the drawable has bounds, so they
                    // are set to its intrinsic size first.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    actionText.setCompoundDrawables(null, null, drawable, null);
                }
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogService.getInstance().logSimple("2021", "1-6");
                        // Logs the tap and asks SearchManager to refresh the hot words.
                        SearchManager.getInstance().notifyHotWords();
                    }
                });
            } else if (TitleType.HISTORY.equals(item.titleType)) {
                actionText.setText(R.string.txt_clear_search_history);
                Drawable drawable = context.getResources().getDrawable(R.drawable.icon_delete_gray);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    actionText.setCompoundDrawables(null, null, drawable, null);
                }
                actionText.setVisibility(View.VISIBLE);

                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogService.getInstance().logSimple("2021", "1-8");
                        // Clears the history and leaves edit mode; this handler does not redraw
                        // the rows itself.
                        SearchManager.getInstance().clearSearchHistory();
                        editMode = false;
                    }
                });
            } else if (TitleType.BOOKS_AD.equals(item.titleType)) {
                // With an advert loaded, the action shows the advert's text, capped at six ems,
                // with an icon on the left.
                if (advertData != null) {
                    actionText.setVisibility(View.VISIBLE);
                    actionText.setMaxEms(6);
                    actionText.setText(advertData.getSdkId());
                    Drawable drawable = context.getResources().getDrawable(R.drawable.icon_sound_3);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    actionText.setCompoundDrawables(drawable, null, null, null);

                    actionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (advertData != null) {
                                if(!DeviceUtils.isOnline()){
                                    ToastUtil.show(R.string.txt_network_exception);
                                }
                                // The click is handled even when offline, after the toast. A new
                                // advert is then requested two seconds later and the click is
                                // reported.
                                AdClickHandler.handleAdClick((Activity) context, advertData,null);
                                scheduleAdRequest(advertData.getAdvId(), 2000L);
                                AdvertTracker.reportClickEvent(null, advertData.getAdvId(),advertData );
                            }
                        }
                    });
                } else {
                    // Without an advert, the action shows "more" with an arrow, and a tap sends
                    // the title item as RECOMMEND_MORE.
                    actionText.setVisibility(View.VISIBLE);
                    actionText.setText("更多");
                    Drawable drawable = context.getResources().getDrawable(R.drawable.icon_to_right);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        actionText.setCompoundDrawables(null, null, drawable, null);
                    }

                    actionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(item, ClickItemType.RECOMMEND_MORE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Grid cell for one ranked book on the recommendation screen, placed in one of five columns.
     */
    private class RankingViewHolder extends RecyclerView.ViewHolder{

        private ImageView coverView;
        private ImageView rankView;
        private TextView titleView;
        private RelativeLayout container;
        private int margin0,margin1,margin2,margin3,margin4;


        public RankingViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.item_search_recommend_iv);
            rankView  = (ImageView)itemView.findViewById(R.id.search_result_ranking_view);
            titleView = (TextView)itemView.findViewById(R.id.item_search_recommend_tv);
            container = (RelativeLayout)itemView.findViewById(R.id.rl_search_rankings_content);

            titleView.setMaxLines(2);
            titleView.setTextSize(13);

            // The cover size is worked out once per holder: width is a fifth of the screen width
            // left after eleven keyword gaps, and height is 1.4 times the width. With a 1080 px
            // screen and a 10 px gap, width is (1080 - 110) / 5 = 194 and height is 271.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)coverView.getLayoutParams();
            layoutParams.width = (int)((float) (DeviceUtils.getScreenSize().first -  (11 * context.getResources().getDimensionPixelSize(R.dimen.search_keyword_top)))*1/5f);
            layoutParams.height = (int)(layoutParams.width * 1.4);
            coverView.setLayoutParams(layoutParams );

            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = layoutParams.width;
            container.setLayoutParams(params);

            // Per-column left margins. Continuing the example with a 15 px last-right margin: the
            // fifth is 216 and k is 20. That gives margin0 15, margin4 216-15-194 = 7, margin1
            // 20-7 = 13, margin3 216-13-194 = 9 and margin2 20-9 = 11.
            int halfScreenWidth =  DeviceUtils.getScreenSize().first /5;
            int k = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_top)*2;
            margin0 = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_last_right);
            margin4 = halfScreenWidth - margin0 - layoutParams.width;
            margin1 = k - margin4;
            margin3 = halfScreenWidth - margin1 - layoutParams.width;
            margin2 = k - margin3;
        }

        void bind(final BookDetail book){
            // The tag lets imageLoadListener find this cover when the download ends.
            coverView.setTag(book.getCoverUrl());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
            // The column is rank % 5, so ranks 0 and 5 get margin0, ranks 1 and 6 get margin1, and
            // so on.
            if(book.getRank() % 5 == 0) {
                layoutParams.setMargins(margin0,0,0,0);
            } else if (book.getRank() % 5 == 4) {
                layoutParams.setMargins(margin4,0,0,0);
            } else if (book.getRank() % 5 == 1) {
                layoutParams.setMargins(margin1,0,0,0);
            } else if (book.getRank() % 5 == 3) {
                layoutParams.setMargins(margin3,0,0,0);
            } else if (book.getRank() % 5 == 2) {
                layoutParams.setMargins(margin2,0,0,0);
            }

            // A cached cover shows at once. Otherwise the default cover shows while the image
            // loads and imageLoadListener swaps it in. An empty URL shows only the default.
            if (!TextUtils.isEmpty(book.getCoverUrl())) {
                Bitmap cache =  ShelfCoverCache.getCached(book.getCoverUrl());
                if (cache != null) {
                    coverView.setImageBitmap(cache);
                } else {
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                    ImageLoader.getInstance().loadImage(book.getCoverUrl(), imageLoadListener);
                }
            } else {
                coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
            }

            titleView.setText(book.getTitle());

            // Ranks 0 to 9 get the badge for place rank+1. Other ranks hide and clear the badge,
            // so a recycled cell shows none.
            switch (book.getRank()){
                case 0:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top1_small);
                    break;
                case 1:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top2_small);
                    break;
                case 2:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top3_small);
                    break;
                case 3:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top4_small);
                    break;
                case 4:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top5_small);
                    break;
                case 5:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top6_small);
                    break;
                case 6:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top7_small);
                    break;
                case 7:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top8_small);
                    break;
                case 8:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top9_small);
                    break;
                case 9:
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setImageResource(R.drawable.icon_ranking_top10_small);
                    break;
                default:
                    rankView.setVisibility(View.GONE);
                    rankView.setImageBitmap(null);
                    break;
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(book, ClickItemType.RECOMMEND_BOOK);
                    }
                }
            });


        }
    }

    /**
     * Row for one search result or suggested book, with an optional count line and read/add
     * buttons.
     */
    private class ResultViewHolder extends RecyclerView.ViewHolder {

        ImageView coverView;
        TextView titleView;
        TextView authorView;
        TextView wordsView;
        TextView typeView;
        TextView summaryView;
        TextView readCountView;

        ImageView rankView;

        TextView tipsView;
        View bottomLayout;
        Button readButton;
        Button addButton;

        public ResultViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.search_result_cover_view);
            titleView = (TextView) itemView.findViewById(R.id.search_result_title_view);
            authorView = (TextView) itemView.findViewById(R.id.search_result_author_view);
            wordsView = (TextView) itemView.findViewById(R.id.search_result_words_view);
            typeView = (TextView) itemView.findViewById(R.id.search_result_type_view);
            summaryView = (TextView) itemView.findViewById(R.id.search_result_summary_view);
            summaryView.setMaxLines(3);
            readCountView = (TextView) itemView.findViewById(R.id.search_result_read_count_view);

            rankView = (ImageView) itemView.findViewById(R.id.search_result_ranking_view);

            tipsView = (TextView) itemView.findViewById(R.id.txt_search_result_tips);
            bottomLayout = itemView.findViewById(R.id.search_result_btm_layout);
            readButton = (Button) itemView.findViewById(R.id.search_result_to_read_btn);
            addButton = (Button) itemView.findViewById(R.id.search_result_to_add_btn);

        }

        void bind(final SearchBookItem bookItem, boolean isDivider) {
            // The tag lets imageLoadListener match this view to its cover URL when the bitmap
            // arrives.
            coverView.setTag(bookItem.getCoverUrl());
            if (!TextUtils.isEmpty(bookItem.getCoverUrl())) {
                Bitmap cache =  ShelfCoverCache.getCached(bookItem.getCoverUrl());
                if (cache != null) {
                    coverView.setImageBitmap(cache);
                } else {
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                    ImageLoader.getInstance().loadImage(bookItem.getCoverUrl(), imageLoadListener);
                }
            } else {
                coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
            }
            titleView.setText(bookItem.getTitle());
            authorView.setText(bookItem.getAuthor());
            wordsView.setText(bookItem.getPublisher());
            wordsView.setBackgroundDrawable(BoardHelper.createDefaultBorder());
            typeView.setText(bookItem.getCategory());
            // The status value is used directly as the colour of the category text and of its
            // rounded border.
            typeView.setTextColor(bookItem.getStatus());
            typeView.setBackgroundDrawable(BoardHelper.createRoundedBorder(bookItem.getStatus()));
            summaryView.setText(bookItem.getSummary());
            // Editable items reach the listener as RECOMMEND_BOOK and others as RESULT_BOOK.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(bookItem, bookItem.isEditable() ? ClickItemType.RECOMMEND_BOOK : ClickItemType.RESULT_BOOK);
                    }
                }
            });

            // Editable items come in two kinds. Checked ones show a rank badge and hide the tips,
            // buttons and read count; unchecked ones hide only the tips and buttons. Non-editable
            // items are plain results and always have their badge hidden.
            if (bookItem.isEditable()) {
                if (bookItem.isChecked()) {
                    bottomLayout.setVisibility(View.GONE);
                    tipsView.setVisibility(View.GONE);
                    readCountView.setVisibility(View.GONE);
                    // For ranks below 3, the badge margins are set to the cover insets from
                    // ShelfCoverCache.
                    if (bookItem.getRank() < 3) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rankView.getLayoutParams();
                        params.leftMargin = ShelfCoverCache.getLeftInset();
                        params.topMargin = ShelfCoverCache.getTopInset();
                    }
                    switch (bookItem.getRank()) {
                        case 0:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top1);
                            break;
                        case 1:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top2);
                            break;
                        case 2:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top3);
                            break;
                        case 3:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top4);
                            break;
                        case 4:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top5);
                            break;
                        case 5:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top6);
                            break;
                        case 6:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top7);
                            break;
                        case 7:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top8);
                            break;
                        case 8:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top9);
                            break;
                        case 9:
                            rankView.setVisibility(View.VISIBLE);
                            rankView.setImageResource(R.drawable.icon_ranking_top10);
                            break;
                        default:
                            rankView.setVisibility(View.GONE);
                            rankView.setImageBitmap(null);
                            break;
                    }
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    tipsView.setVisibility(View.GONE);
                }
            } else {
                rankView.setVisibility(View.GONE);
                rankView.setImageBitmap(null);

                // Only the first result of a run carries the count line and buttons; see isDivider
                // in onBindViewHolder.
                if (isDivider) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    tipsView.setVisibility(View.VISIBLE);
                    SpannableString mText = null;
                    // The count is coloured from character 4 to the end of the number, so the
                    // formatted resource string must put the number at offset 4. For 57 results
                    // the span is 4 to 6; for 1200 results the text is "999+" and the span is 4 to
                    // 8.
                    int textEnd = 4;
                    if (totalCount > 999) {
                        mText = new SpannableString(GlobalApp.getInstance().getString(R.string.txt_search_result_count, "999+"));
                        textEnd = 4 + "999+".length();
                    } else {
                        textEnd = 4 + String.valueOf(totalCount).length();
                        mText = new SpannableString(GlobalApp.getInstance().getString(R.string.txt_search_result_count, totalCount + ""));
                    }
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.mfszs));
                    mText.setSpan(colorSpan, 4, textEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tipsView.setText(mText);

                    readButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the book in the reader without adding it to the shelf, using
                            // the ISBN as the book id.
                            ShelfBook book = new ShelfBook();
                            book.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                            book.setBookName(bookItem.getTitle());
                            book.setBookId(bookItem.getIsbn());
                            book.setAuthorName(bookItem.getAuthor());
                            ReadLauncher.openBook((Activity) context, book, "");
                        }
                    });

                    // Shelf membership is checked on each bind, so a book already on the shelf
                    // never shows the add button.
                    if (BookShelfManager.getInstance().isBookInShelf(bookItem.getIsbn())) {
                        addButton.setVisibility(View.GONE);
                    } else {
                        addButton.setVisibility(View.VISIBLE);
                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ShelfBook book = new ShelfBook();
                                book.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                                book.setBookName(bookItem.getTitle());
                                book.setBookId(bookItem.getIsbn());
                                book.setAuthorName(bookItem.getAuthor());
                                // The book goes on the shelf with its last-read time set to now.
                                book.setLastReadTime(System.currentTimeMillis());
                                BookShelfManager.getInstance().addBook(book);
                                ToastUtil.show(context.getString(R.string.txt_added_bookshelf, bookItem.getTitle()));
                                // Hides the button at once; later binds hide it through the shelf
                                // check.
                                addButton.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    tipsView.setVisibility(View.GONE);
                }
            }
        }
    }

    private class RecommendHistoryViewHolder extends RecyclerView.ViewHolder {

        private SearchHistoryLayout historyLayout;

        public RecommendHistoryViewHolder(View itemView) {
            super(itemView);
            historyLayout = (SearchHistoryLayout) itemView.findViewById(R.id.item_search_history_view);
        }

        /**
         * Fills the layout only when keywords exist; otherwise the layout keeps whatever it showed
         * before.
         */
        public void bind() {
            if (keywordItems != null && !keywordItems.isEmpty()) {
                historyLayout.setCallback(new SearchHistoryLayout.OnKeywordClickListener() {
                    @Override
                    public void onKeywordClick(Object keyword) {
                        if (keyword instanceof SearchItem) {
                            SearchItem clickItem = (SearchItem) keyword;
                            if (listener != null) {
                                // Keyword types 0 to 4 map to the five recommend click kinds;
                                // other types are ignored.
                                switch (clickItem.getType()) {
                                    case 0:
                                        listener.onItemClick(clickItem, ClickItemType.RECOMMEND_KEYWORD);
                                        break;
                                    case 1:
                                        listener.onItemClick(clickItem, ClickItemType.RECOMMEND_KEYWORD_BOOK);
                                        break;
                                    case 2:
                                        listener.onItemClick(clickItem, ClickItemType.RECOMMEND_AUTHOR);
                                        break;
                                    case 3:
                                        listener.onItemClick(clickItem, ClickItemType.RECOMMEND_BOARD);
                                        break;
                                    case 4:
                                        listener.onItemClick(clickItem, ClickItemType.RECOMMEND_CLASSIFY);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                });
                historyLayout.setSearchItems(keywordItems, editMode);
            }
        }
    }

    private class HistoryViewHolder extends RecyclerView.ViewHolder {

        private SearchHistoryLayout historyLayout;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            historyLayout = (SearchHistoryLayout) itemView.findViewById(R.id.item_search_history_view);
        }

        /**
         * Reads the history from SearchManager on every bind, so notifyDataSetChanged after a
         * history change is enough to show it.
         */
        public void bind() {
            List<String> items = SearchManager.getInstance().getSearchHistory();
            historyLayout.setCallback(new SearchHistoryLayout.OnKeywordClickListener() {
                @Override
                public void onKeywordClick(Object keyword) {
                    if (listener != null) {
                        listener.onItemClick(keyword, ClickItemType.HISTORY);
                    }
                }
            });
            historyLayout.setKeywords(editMode, items);
        }
    }

    private class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        private TextView loadText;
        private ProgressBar loadProgress;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            loadText = (TextView) itemView.findViewById(R.id.item_load_more_view);
            loadProgress = (ProgressBar) itemView.findViewById(R.id.item_load_more_pg);
        }

        /**
         * State 0 hides the footer while paging is idle. States 3 and 2 show fixed text with no
         * spinner. Any other value, which setLoading makes 1, shows the spinner on a white
         * background.
         */
        void bindFooter(LoadMoreItem loadMoreItem) {
            if (loadMoreItem.footerState == 0) {
                itemView.setVisibility(View.GONE);
            } else if (loadMoreItem.footerState == 3) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                loadText.setText(R.string.txt_load_fail);
                loadProgress.setVisibility(View.GONE);
            } else if (loadMoreItem.footerState == 2) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                loadText.setText(R.string.txt_no_more);
                loadProgress.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
                loadText.setText(R.string.txt_loading);
                loadProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Chooses the action that TitleViewHolder shows beside the title.
     */
    private enum TitleType {
        HISTORY,
        KEYWORDS,
        BOOKS,
        BOOKS_AD
    }

    private class TitleItem {

        private TitleType titleType;
        private String title;

        public TitleItem(TitleType titleType, String title) {
            this.titleType = titleType;
            this.title = title;
        }
    }

    private class HistoryItem {

    }

    private class KeywordsItem {

    }

    /**
     * Marks the no-result row; setNoResult adds a new one each time.
     */
    private class LoadingItem {

    }

    /**
     * Footer row. footerState holds one of the FOOTER_STATE values and is changed in place by
     * setLoading and setFooterState, which then redraw the last row.
     */
    private class LoadMoreItem {

        private int footerState;

        public LoadMoreItem(int footerState) {
            this.footerState = footerState;
        }
    }
}
