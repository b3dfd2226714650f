/*
 * Drives a mixed book-store list in a RecyclerView. One items list holds book entries, a trailing
 * footer, an empty-state marker and ad entries, and getItemViewType maps each entry's class to a
 * view type that onCreateViewHolder and onBindViewHolder dispatch on. Callers page in data with
 * addBooks, which keeps one footer at the tail. They then move that footer through its states with
 * showLoading, showLoadFailed and showNoMore, and query it with canLoadMore, isLoadingMore and
 * getFooterObject. Ads go through a NativeAdLoader built on the same items list and adapter, while
 * adIds records which ad ids count as exposed; covers load asynchronously and are matched back to
 * rows by view tag.
 */
package com.ixneren.reader.index.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.NativeAdLoader;
import com.ixneren.ads.view.StoreAdView;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.AdItem;
import com.ixneren.reader.index.entity.BookStoreListBean;
import com.ixneren.reader.index.entity.EmptyViewState;
import com.ixneren.reader.index.entity.FooterItem;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class BookStoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType; TYPE_NONE marks a position that is out of range
     * or holds an unrecognized class, and onCreateViewHolder builds no holder for it.
     */
    private static final int TYPE_NONE = -1;
    private static final int TYPE_BOOK = 0;
    private static final int TYPE_LOAD_MORE = TYPE_BOOK + 1;
    private static final int TYPE_EMPTY = TYPE_LOAD_MORE + 1;
    private static final int TYPE_AD = TYPE_EMPTY + 1;

    private Context context;
    /**
     * Last parent passed to onCreateViewHolder; the image listener searches it for the row tagged
     * with a finished cover URL, and it stays null until the first holder is created.
     */
    private ViewGroup parentView;
    private LayoutInflater inflater;

    /**
     * Shared backing list: clear, addBooks and showEmpty lock on it while rewriting it, and the
     * constructor hands the same list to the ad loader.
     */
    private final List<Object> items;
    private int coverWidth;
    private int coverHeight;
    private EmptyView.EmptyViewListener emptyListener;
    /**
     * Set by setPageType; only the values 1 and 2 produce a click log entry in BookViewHolder.
     */
    private int pageType;

    /**
     * Ids that the exposure filter reports as already exposed; markExposed adds to it and the ad
     * load listener removes from it.
     */
    private List<String> adIds;

    private NativeAdLoader adManager;

    private StoreAdView.OnAdItemClickListener adClickListener;

    public BookStoreAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.coverWidth = DeviceUtils.dpToPx(85);
        // Covers keep a 1:1.4 width-to-height ratio; for example, a width of 200 px gives (int)
        // 280.0 = 280 px. Each BookViewHolder applies both sizes to its cover view.
        this.coverHeight = (int) (this.coverWidth * 1.4);

        this.adIds = new ArrayList<>();

        this.adManager = new NativeAdLoader(context, items, this);
        this.adManager.setClickListener(new NativeAdLoader.ClickListener() {
            @Override
            public void onAdClick(View view, String itemUrl) {
                if(null != adClickListener)
                    adClickListener.onAdClick(view, itemUrl);
            }
        });
        this.adManager.setLoadListener(new NativeAdLoader.LoadListener() {
            @Override
            public void onAdLoaded(String adId) {
                // A loaded ad has its exposure mark cleared, so hasExposed returns false for that
                // id until markExposed records it again.
                adIds.remove(adId);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parentView = parent;
        RecyclerView.ViewHolder viewHolder = null;
        // Only the four known types yield a holder; any other value leaves viewHolder null.
        if (viewType == TYPE_LOAD_MORE) {
            View view = inflater.inflate(R.layout.item_loading_more_layout, parent, false);
            viewHolder = new LoadMoreViewHolder(view);
        }
        if (viewType == TYPE_BOOK) {
            View view = inflater.inflate(R.layout.item_search_result_layout, parent, false);
            viewHolder = new BookViewHolder(view);
        }
        if (viewType == TYPE_EMPTY) {
            View view = inflater.inflate(R.layout.item_no_result_layout, parent, false);
            viewHolder = new EmptyViewHolder(view);
        }
        if (viewType == TYPE_AD) {
            View view = inflater.inflate(R.layout.item_store_ad_layout, parent, false);
            viewHolder = new AdViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binds only when the holder class and item class agree; on a mismatch the holder keeps
        // whatever it last displayed.
        Object item = items.get(position);
        if (holder instanceof LoadMoreViewHolder && item instanceof FooterItem) {
            ((LoadMoreViewHolder) holder).bind((FooterItem) item);
        } else if (holder instanceof BookViewHolder && item instanceof BookStoreListBean.DataListBean) {
            ((BookViewHolder) holder).bind((BookStoreListBean.DataListBean) item);
        } else if (holder instanceof EmptyViewHolder && item instanceof EmptyViewState) {
            ((EmptyViewHolder) holder).bind((EmptyViewState) item);
        } else if (holder instanceof AdViewHolder && item instanceof AdItem) {
            ((AdViewHolder) holder).bind((AdItem)item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The range check makes an out-of-range position return TYPE_NONE instead of throwing.
        if (position >= 0 && position < getItemCount()) {
            Object item = items.get(position);
            if (item instanceof BookStoreListBean.DataListBean) {
                return TYPE_BOOK;
            } else if (item instanceof FooterItem) {
                return TYPE_LOAD_MORE;
            } else if (item instanceof EmptyViewState) {
                return TYPE_EMPTY;
            } else if (item instanceof AdItem) {
                return TYPE_AD;
            }
        }
        return TYPE_NONE;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        synchronized (items) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a page of books and keeps the footer as the last entry, pointing it at the newest
     * item. Example: [b1, b2, footer] plus [b3] removes the footer, giving [b1, b2, b3]. It then
     * calls update(0, b3) on that same footer object and re-appends it, giving [b1, b2, b3,
     * footer]. With an empty page and a list holding only the footer, the footer is removed,
     * lastItem is null, and the saved footer is put back unchanged.
     */
    public void addBooks(List<BookStoreListBean.DataListBean> books) {
        synchronized (items) {
            // save the footer item
            FooterItem footerViewState = null;
            // A footer is detected only at the tail; a footer anywhere else stays in place.
            if(getItemCount() > 0) {
                Object item = items.get(getItemCount() - 1);
                if(item instanceof FooterItem) {
                    footerViewState = (FooterItem) item;
                    items.remove(item);
                }
            }

            // add all items
            items.addAll(books);

            // add or update the footer item
            Object lastItem = getItemCount() > 0 ? items.get(getItemCount() - 1) : null;
            // A new footer is created only when the list ends with a non-footer entry and no
            // footer was saved.
            if(lastItem != null && !(lastItem instanceof FooterItem)) {
                if(footerViewState != null) { // update the footer
                    footerViewState.update(0, lastItem);
                }
                else { // add the footer item
                    footerViewState = new FooterItem(0, lastItem);
                }
                items.add(footerViewState);
            }
            else if(lastItem == null && footerViewState != null) {
                items.add(footerViewState);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces every entry, including books, ads and the footer, with a single empty marker.
     */
    public void showEmpty(EmptyView.EmptyViewType type) {
        synchronized (items) {
            items.clear();
            items.add(new EmptyViewState(type));
            notifyDataSetChanged();
        }
    }

    /**
     * Checks only the last entry. The result is true only for NO_DATA and NO_NET markers, so other
     * empty types, or a list ending in a book or footer, give false.
     */
    public boolean isEmptyState() {
        boolean empty = false;
        if(getItemCount() > 0) {
            Object item = items.get(getItemCount() - 1);
            if(item instanceof EmptyViewState) {
                empty = ((EmptyViewState) item).getType() == EmptyView.EmptyViewType.NO_DATA
                        || ((EmptyViewState) item).getType() == EmptyView.EmptyViewType.NO_NET;
            }
        }
        return empty;
    }

    /**
     * True when the tail footer is idle (0) or failed (2), so a failed page can be retried. False
     * with no tail footer, while loading (1) or after no more data (3).
     */
    public boolean canLoadMore() {
        boolean canLoadMore = false;
        if(getItemCount() > 0) {
            Object item = items.get(getItemCount() - 1);
            if(item instanceof FooterItem) {
                canLoadMore = ((FooterItem) item).state == 0
                        || ((FooterItem) item).state == 2;
            }
        }
        return canLoadMore;
    }

    public boolean isLoadingMore() {
        boolean loadingMore = false;
        if(getItemCount() > 0) {
            Object item = items.get(getItemCount() - 1);
            if(item instanceof FooterItem) {
                loadingMore = ((FooterItem) item).state == 1;
            }
        }
        return loadingMore;
    }

    /**
     * These three state setters change the tail footer in place and refresh only that row; without
     * a tail footer they do nothing.
     */
    public void showLoading() {
        if(getItemCount() > 0) {
            Object item = items.get(getItemCount() - 1);
            if(item instanceof FooterItem) {
                ((FooterItem) item).state = 1;
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    public void showLoadFailed() {
        if(getItemCount() > 0) {
            Object item = items.get(getItemCount() - 1);
            if(item instanceof FooterItem) {
                ((FooterItem) item).state = 2;
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    public void showNoMore() {
        if(getItemCount() > 0) {
            Object item = items.get(getItemCount() - 1);
            if(item instanceof FooterItem) {
                ((FooterItem) item).state = 3;
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    /**
     * Returns the entry the footer was attached to, which addBooks sets to the last appended item;
     * null when the list does not end in a footer.
     */
    public Object getFooterObject() {
        if(getItemCount() > 0) {
            Object item = items.get(getItemCount() - 1);
            if(item instanceof FooterItem) {
                return ((FooterItem) item).getItem();
            }
        }
        return null;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    /**
     * 设置空视图回调
     *
     * @param emptyViewListener 回调
     */
    public void setEmptyListener(EmptyView.EmptyViewListener emptyViewListener) {
        this.emptyListener = emptyViewListener;
    }

    public void loadAd(String layoutId, AdvertData adData) {
        if(null != adManager) adManager.loadAd(layoutId, adData);
    }

    public void releaseAds() {
        if (null != adManager)
            adManager.destroyAll();
    }

    public void removeAd(String layoutId) {
        if(null != adManager) adManager.removeAd(layoutId);
    }

    public void setAdClickListener(StoreAdView.OnAdItemClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }

    public final class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView authorView;
        TextView wordCountView;
        TextView categoryView;
        TextView summaryView;

        /**
         * The cover view's layout params must be FrameLayout params or the cast throws; each cover
         * is then fixed to the adapter-wide size.
         */
        public BookViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundResource(R.color.gray_fb);
            coverView = (ImageView) itemView.findViewById(R.id.search_result_cover_view);
            titleView = (TextView) itemView.findViewById(R.id.search_result_title_view);
            authorView = (TextView) itemView.findViewById(R.id.search_result_author_view);
            wordCountView = (TextView) itemView.findViewById(R.id.search_result_words_view);
            categoryView = (TextView) itemView.findViewById(R.id.search_result_type_view);
            summaryView = (TextView) itemView.findViewById(R.id.search_result_summary_view);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coverView.getLayoutParams();
            params.width = coverWidth;
            params.height = coverHeight;
            coverView.setLayoutParams(params);
        }

        /**
         * Shows the cached cover when one exists and is not recycled. Otherwise it shows the
         * default cover and, if there is a URL, starts an async download that imageLoadingListener
         * places by tag.
         */
        public void bind(final BookStoreListBean.DataListBean item) {
            Bitmap cover = ShelfCoverCache.getCached(item.getCover());
            if(null != cover && !cover.isRecycled()) {
                // The tag is set on both paths, so a recycled row always carries its current URL.
                // A late download for the row's previous URL then finds no view with that tag.
                coverView.setTag(item.getCover());
                coverView.setImageBitmap(cover);
            }
            else {
                coverView.setTag(item.getCover());
                coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                if (!TextUtils.isEmpty(item.getCover())) {
                    // 异步加载
                    ImageLoader.getInstance().loadImage(item.getCover(), imageLoadingListener);
                }
            }
            titleView.setText(item.getNewBookName());
            authorView.setText(item.getAuthorName());
            wordCountView.setText(item.getWordCount());
            wordCountView.setBackgroundDrawable(BoardHelper.createDefaultBorder());
            categoryView.setText(item.getCategoryName());

            // Category color falls back to white, and only values starting with '#' are parsed. A
            // malformed value such as "#12" throws IllegalArgumentException, which is swallowed so
            // that white stays.
            int color = Color.parseColor("#ffffff");
            if (!TextUtils.isEmpty(item.getCategoryColor())
                    && item.getCategoryColor().startsWith("#")) {
                try {
                    color = Color.parseColor(item.getCategoryColor().trim());
                } catch (IllegalArgumentException ignored) {
                }
            }
            categoryView.setTextColor(color);
            categoryView.setBackgroundDrawable(BoardHelper.createRoundedBorder(color));
            summaryView.setText(item.getIntro());

            // The listener is recreated on each bind so it captures the item this row currently
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isOnline = DeviceUtils.isOnline();
                    // Offline taps only show a toast; nothing is opened or logged.
                    if (!isOnline) {
                        ToastUtil.showToast(R.string.txt_network_exception);
                        return;
                    }

                    BookDetail book = new BookDetail();
                    book.setPublisher(item.getAuthorName());
                    book.setTitle(item.getBookid());
                    book.setSummary(item.getCover());
                    book.setAuthor(item.getNewBookName());
                    book.setIsbn(item.getIntro());
                    book.setCategory(item.getCategoryName());

                    // Recomputes the category color with the same fallback rules as bind.
                    int status = Color.parseColor("#ffffff");
                    if (!TextUtils.isEmpty(item.getCategoryColor())
                            && item.getCategoryColor().startsWith("#")) {
                        try {
                            status = Color.parseColor(item.getCategoryColor().trim());
                        } catch (IllegalArgumentException ignored) {
                        }
                    }

                    book.setStatus(status);
                    book.setCoverUrl(item.getWordCount());
                    ReaderNavigator.openBookDetailInfo(context, book);
                    // Only page types 1 and 2 log the click, each with its own argument; any other
                    // value logs nothing.
                    if (pageType == 1) {
                        LogService.getInstance().logWithMsg(item.getBookid(), "2310", "1-1", item.getNewBookName());
                    } else if (pageType == 2) {
                        LogService.getInstance().logWithMsg(item.getBookid(), "2310", "1-2", item.getNewBookName());
                    }
                }
            });
        }
    }

    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyView emptyView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            // The inflated layout's root must itself be an EmptyView or this cast throws.
            emptyView = (EmptyView) itemView;
        }

        void bind(EmptyViewState item) {
            // NO_DATA shows the board's no-data text, NO_NET uses the view's own network state,
            // and any other type hides the view.
            if (item.getType() == EmptyView.EmptyViewType.NO_DATA) {
                emptyView.showState(EmptyView.EmptyViewType.NO_DATA, -1,
                        context.getString(R.string.txt_board_no_data), "");
            } else if (item.getType() == EmptyView.EmptyViewType.NO_NET) {
                emptyView.show(EmptyView.EmptyViewType.NO_NET);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
                @Override
                public void onEmptyClick(EmptyView.EmptyViewType type) {
                    // Reads emptyListener at click time, so a listener set after binding still
                    // receives clicks.
                    if (emptyListener != null) {
                        emptyListener.onEmptyClick(type);
                    }
                }
            });
        }
    }

    public final class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        TextView loadMoreText;
        ProgressBar loadMoreProgress;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            loadMoreText = (TextView) itemView.findViewById(R.id.item_load_more_view);
            loadMoreProgress = (ProgressBar) itemView.findViewById(R.id.item_load_more_pg);
        }

        void bind(FooterItem item) {
            // footer states: 0 idle, 1 loading, 2 load failed, 3 no more data
            if(item.state == 0) {
                itemView.setVisibility(View.GONE);
            }
            else if(item.state == 2) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                loadMoreText.setText(R.string.txt_load_fail);
                loadMoreProgress.setVisibility(View.GONE);
            }
            else if(item.state == 3) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                loadMoreText.setText(R.string.txt_no_more);
                loadMoreProgress.setVisibility(View.GONE);
            }
            else {
                // The loading look is the only one with a white background and a visible progress
                // bar.
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                loadMoreText.setText(R.string.txt_loading);
                loadMoreProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    public final class AdViewHolder extends RecyclerView.ViewHolder {
        StoreAdView adView;

        public AdViewHolder(View itemView) {
            super(itemView);
            adView = (StoreAdView) itemView.findViewById(R.id.item_store_ad_view);
        }

        void bind(AdItem item) {
            // Passes adFilter so the ad view can check and record exposure against adIds.
            adView.showAd(item, adFilter);
            adView.setOnAdClickListener(new StoreAdView.OnAdItemClickListener() {
                @Override
                public void onAdClick(View view, String itemUrl) {
                    if(null != adClickListener)
                        adClickListener.onAdClick(view, itemUrl);
                }
            });
        }
    }

    /**
     * Empty ids report as already exposed and are never recorded. Other ids count as exposed from
     * markExposed until the load listener removes them.
     */
    private StoreAdView.AdExposureCallback adFilter = new StoreAdView.AdExposureCallback() {
        @Override
        public boolean hasExposed(String adId) {
            if(!TextUtils.isEmpty(adId)) {
                return adIds.contains(adId);
            }
            return true;
        }

        @Override
        public void markExposed(String adId) {
            if(!TextUtils.isEmpty(adId)) {
                adIds.add(adId);
            }
        }
    };

    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap fullImage) {
            // Skips results that arrive before any holder exists, that have no URL, or whose
            // bitmap is missing or recycled.
            if(null != parentView && !TextUtils.isEmpty(imageUri)
                    && null != fullImage && !fullImage.isRecycled())
            {
                Bitmap cover = ShelfCoverCache.buildCover(imageUri, fullImage);

                // find the cover view
                View coverView = parentView.findViewWithTag(imageUri);
                if(null != coverView && coverView instanceof ImageView) { // replaced with real cover
                    ((ImageView) coverView).setImageBitmap(cover);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };
}
