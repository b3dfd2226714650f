/*
 * Drives a RecyclerView board page that mixes section titles, book lists and grids, horizontal
 * book rows, banners, a carousel, tag groups, special items, ad rows and a load-more footer, all
 * kept in one list of plain objects. Each row's view type is chosen by checking the object's class
 * with instanceof. Content is built in two phases: the add methods append to a staging list and
 * insert up to five ad slots after the sections, then reset() swaps the staged list into the
 * visible one and adds a footer. Ad slots are requested through AdManager, and AdvertData events
 * either fill them directly or start one of four SDK loaders that later rebind the row. Clicked
 * ads queue a reload that runs two seconds later unless the page is paused, and pause, resume and
 * release forward the host lifecycle to carousels and queued work.
 */
package com.ixneren.reader.index.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiCallback;
import com.ixneren.ads.ttapi.TTApiClient;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.ads.view.BoardAdView;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.AdItem;
import com.ixneren.reader.index.entity.BannerEntity;
import com.ixneren.reader.index.entity.BoardBookInfo;
import com.ixneren.reader.index.entity.BoardItem;
import com.ixneren.reader.index.entity.BoardType;
import com.ixneren.reader.index.entity.SpecialItem;
import com.ixneren.reader.index.entity.TagGroup;
import com.ixneren.reader.index.entity.TagItem;
import com.ixneren.reader.index.view.BoardCarouselBannerView;
import com.ixneren.reader.index.view.BoardImageView;
import com.ixneren.reader.index.view.FlowTagView;
import com.ixneren.reader.index.view.ImageTagView;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.AdClickReporter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.CustomHorizontalScrollView;
import com.ixneren.reader.util.EarnMoneyUtil.*;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.EventBus.EventBusManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Rows are described by plain objects in items; getItemViewType maps each object's class (and for
 * books its board type and index) to one of the constants below, and onCreateViewHolder turns that
 * constant into a holder with a matching bind method.
 */
public class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = BoardAdapter.class.getSimpleName();

    /**
     * Returned for a position outside the list or an object of no known class; onCreateViewHolder
     * has no branch for it.
     */
    public static final int VIEW_TYPE_UNKNOWN = -1;
    public static final int VIEW_TYPE_TXT_TAGS = 0;
    public static final int VIEW_TYPE_LIST_BOOK = 1;
    public static final int VIEW_TYPE_GRID_BOOK = 2;
    public static final int VIEW_TYPE_IMAGE_TAG = 3;
    public static final int VIEW_TYPE_TITLE = 4;
    public static final int VIEW_TYPE_AD = 5;
    public static final int VIEW_TYPE_SPECIAL = 6;
    /**
     * Big and small banners share one layout and one holder class; BannerHolder decides sizes and
     * margins from the banner's own type at bind time.
     */
    public static final int VIEW_TYPE_BIG_BANNER = 7;
    public static final int VIEW_TYPE_SMALL_BANNER = 8;
    public static final int VIEW_TYPE_LOAD_MORE = 9;
    public static final int VIEW_TYPE_SCROLL_BOOKS = 10;
    public static final int VIEW_TYPE_CAROUSEL = 11;
    public static final int VIEW_TYPE_EXCHANGE_BOOK = 12;
    /**
     * Used only for ONE_PLUS_FOUR_BOOK boards: the book at index 0 gets this full-width
     * search-result layout, and every later book gets VIEW_TYPE_ONE_PLUS_FOUR_RECOMMEND.
     */
    public static final int VIEW_TYPE_SEARCH_RESULT = 13;
    public static final int VIEW_TYPE_ONE_PLUS_FOUR_RECOMMEND = 14;
    public static final int VIEW_TYPE_THREE_PLUS_THREE = 15;

    /**
     * Rows currently on screen; every adapter position indexes this list. It is never reassigned,
     * so reset(), replaceBoardBooks() and the update methods change it in place and also use it as
     * their lock.
     */
    private final List<Object> items;
    /**
     * Staging list filled by the add methods; nothing in it is shown until reset() copies it into
     * items and clears it.
     */
    private List<Object> pendingItems;
    /**
     * One AdItem per ad slot key. addFirstAdSlot and addSecondAdSlot reuse an entry younger than
     * five seconds, and onEventMainThread finds the row to update through it.
     */
    private Map<String, AdItem> adEntities;
    /**
     * Slot keys that adViewListener has marked as shown. Each loader removes the key when fresh ad
     * data arrives, so hasShown returns false on the next bind of that slot.
     */
    private List<String> loadingAdIds;
    /**
     * A single shared BoardItem inserted as a spacer before sections that have no visible title.
     * BoardTitleHolder compares by identity with this object and draws it as an empty one-pixel
     * row.
     */
    private BoardItem placeholderBoard;
    private BoardRefreshListener refreshListener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Captured in onCreateViewHolder so imageLoadingListener can search the list's views for the
     * ImageView tagged with a finished cover URL.
     */
    private ViewGroup recyclerParent;
    /**
     * Screen width in pixels, read once in the constructor; every holder derives its cover widths
     * and paddings from it.
     */
    private int screenWidth;
    /**
     * Page number last passed to replaceBoardBooks; reset() sets it back to 0.
     */
    private int currentPage;
    /**
     * Passed to BoardHelper to turn slot numbers 1 to 5 into ad keys and to filter incoming ad
     * events to this board; the carousel also receives it.
     */
    private int boardId;
    private String boardKey;
    public final int slotKind0 = 0;
    public final int slotKind1 = 1;
    public final int slotKind2 = 2;
    public final int slotKind3 = 3;
    /**
     * Set by pause() and cleared by resume(). While it is true, flushPendingRunnable leaves queued
     * reloads in pendingLoads for resume() to send.
     */
    private boolean paused = false;
    /**
     * Set by onAdReturned() after an ad click whose URL type was not 0. The next resume() then
     * re-dispatches every advert remembered in advertsById.
     */
    private boolean adReportPending = false;
    /**
     * Copied into each CustomHorizontalScrollView when its holder is created and again on every
     * bind, so a change reaches existing rows only when they are rebound.
     */
    private boolean swipeRefreshLocked = false;

    /**
     * Reload requests queued by ad clicks, created on first use. Because of PendingAdLoad.equals,
     * each slot key appears at most once.
     */
    private List<PendingAdLoad> pendingLoads;
    /**
     * Every carousel view this adapter has created, kept so pause, resume and release can be
     * forwarded to each one.
     */
    private List<BoardCarouselBannerView> carouselViews;

    /**
     * Together with MAX_SECOND_AD_SLOTS this caps one build at five ad rows, matching slot numbers
     * 1–2 and 3–5.
     */
    private static final int MAX_FIRST_AD_SLOTS = 2;
    private static final int MAX_SECOND_AD_SLOTS = 3;
    /**
     * Both counters are cleared only in reset(), so the caps apply to the add calls made between
     * two resets.
     */
    private int firstAdCount = 0;
    private int secondAdCount = 0;
    /**
     * Set by reset(). The first ScrollBooksHolder bound afterwards scrolls back to its start and
     * clears the flag, so only one horizontal row is rewound per reset.
     */
    private boolean scrollResetPending = false;

    /**
     * A queued ad reload: the slot key plus the advert id that will be passed back to
     * AdManager.dispatchAdvert.
     */
    private class PendingAdLoad {
        String advId;
        /**
         * Receives the advert id from addPendingLoad and is used as the second argument of
         * AdManager.dispatchAdvert in loadPendingAds.
         */
        int position;

        PendingAdLoad(String advId, int position) {
            this.position = position;
            this.advId = advId;
        }

        @Override
        public boolean equals(Object o) {
            // Only the slot key is compared, so a second click on the same slot before the flush
            // counts as already queued even if its advert id differs.
            if (o instanceof PendingAdLoad) {
                return TextUtils.equals(advId, ((PendingAdLoad) o).advId);
            }
            return super.equals(o);
        }
    }

    /**
     * Last AdvertData per slot key, created lazily. It is filled from events for three specific
     * keys and from successful TT SDK and Baidu loads, and read by addSecondAdSlot and resume() to
     * re-request a slot with a concrete advert id.
     */
    private Map<String, AdvertData> advertsById;

    /**
     * Posted two seconds after each newly queued click reload. When the page is paused it does
     * nothing and leaves the queue for resume().
     */
    private Runnable flushPendingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!paused) loadPendingAds();
        }
    };

    /**
     * Main-looper handler for delayed work: reload flushes and carousel-time re-dispatches.
     * pause() clears everything posted to it.
     */
    private Handler mainHandler;

    /**
     * Registers with the event bus right away, so release() has to be called to unregister.
     * Nothing is shown until content has been added and reset() has been called.
     */
    public BoardAdapter(Context context, BoardRefreshListener refreshListener, int boardId, String boardKey) {
        this.context = context;
        this.refreshListener = refreshListener;
        this.boardId = boardId;
        this.boardKey = boardKey;
        screenWidth = DeviceUtils.getScreenSize().first;
        items = new ArrayList<>();
        pendingItems = new ArrayList<>();
        adEntities = new HashMap<>();
        loadingAdIds = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        placeholderBoard = new BoardItem();
        currentPage = 0;
        // Registration is what routes AdvertData events to onEventMainThread.
        EventBusManager.getInstance().register(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lifecycle work runs only after a pause, but the pending ad report is checked separately, so
     * an onAdReturned() without a pause is still handled here.
     */
    public void resume() {
        if (paused) {
            paused = false;
            if (carouselViews != null) {
                for (BoardCarouselBannerView v : carouselViews) v.resume();
            }
            // pause() removed the delayed flush from the handler, so queued reloads are sent at
            // once here instead.
            loadPendingAds();
        }
        if (adReportPending) {
            adReportPending = false;
            if (advertsById != null) {
                // Re-dispatches each remembered slot with the advert id stored for it.
                for (String id : advertsById.keySet()) {
                    AdManager.dispatchAdvert(id, advertsById.get(id).getId());
                }
            }
        }
    }

    /**
     * Stops carousel animation and cancels all delayed handler work. Queued reloads stay in
     * pendingLoads for resume().
     */
    public void pause() {
        paused = true;
        if (carouselViews != null) {
            for (BoardCarouselBannerView v : carouselViews) v.pause();
        }
        if (mainHandler != null) {
            // A null token removes every callback and message: the pending flush and any
            // carousel-time re-dispatch posted by adViewListener.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Drains the queue in first-in, first-out order, dispatching each entry, and leaves the list
     * empty.
     */
    private void loadPendingAds() {
        while (pendingLoads != null && !pendingLoads.isEmpty()) {
            PendingAdLoad p = pendingLoads.remove(0);
            AdManager.dispatchAdvert(p.advId, p.position);
        }
    }

    /**
     * Publishes the staged content. The visible list is replaced wholesale by pendingItems plus a
     * footer, the staging list is emptied, and the ad slot counters restart so the next round of
     * add calls can place slots 1 to 5 again.
     */
    public void reset() {
        synchronized (items) {
            // The counters are cleared before anything else so ad placement for the next build
            // starts at slot 1 regardless of what follows.
            firstAdCount = 0;
            secondAdCount = 0;
            items.clear();
            if (!pendingItems.isEmpty()) {
                items.addAll(pendingItems);
                // A footer is added only when the last staged row is a book, and it copies that
                // book's board id and type. Example: if staging ends with a GRID_BOOK filler of
                // board 7, the footer names board 7 with type GRID_BOOK and starts hidden, so
                // getFooterBoard() tells the pager which board to fetch next.
                Object o = items.get(items.size() - 1);
                if (o instanceof BoardBookInfo) {
                    BoardItem board = new BoardItem();
                    board.setId(((BoardBookInfo) o).getBoardId());
                    board.setType(((BoardBookInfo) o).getBoardType());
                    items.add(new LoadMoreItem(LoadMoreHolder.LOAD_STATE_HIDDEN, board));
                }
            }
            // If nothing was staged, items stays empty and the page is cleared.
            pendingItems.clear();
            // Asks the next horizontal book row bound to scroll back to its start, because
            // recycled rows may still keep their old offset.
            scrollResetPending = true;
            notifyDataSetChanged();
            currentPage = 0;
        }
    }

    // ad slots 1 and 2 of this board
    private void addFirstAdSlot() {
        // Nothing is placed before any content, and the method does nothing once two first slots
        // exist. If the key for the current slot is empty, the counter does not advance, so the
        // next section retries the same slot number.
        if (pendingItems.isEmpty() || firstAdCount >= MAX_FIRST_AD_SLOTS) return;
        String key = null;
        if (firstAdCount == 0) {
            // Slot numbers map to ad keys through BoardHelper.getGgCode for this board; slot 1 is
            // used first and slot 2 second.
            key = BoardHelper.getGgCode(boardId, 1);
        } else if (firstAdCount == 1) {
            key = BoardHelper.getGgCode(boardId, 2);
        }
        if (!TextUtils.isEmpty(key)) {
            AdItem adItem = adEntities.containsKey(key) ? adEntities.get(key) : null;
            if (adItem != null) {
                // cached ad entries older than 5 seconds are requested again
                if (adItem.getCreateTime() < (System.currentTimeMillis() - 5 * 1000)) adItem = null;
            }
            // A new slot is timestamped and requested by key, and its data arrives later as an
            // AdvertData event. A cached entry younger than five seconds, for example after two
            // resets in quick succession, is reused without a new request.
            if (adItem == null) {
                adItem = new AdItem(key);
                adItem.setCreateTime(System.currentTimeMillis());
                AdManager.dispatchAdvertById(key);
            }
            // The same AdItem object goes into adEntities and into the staging list, so an event
            // handled before reset() still fills the row that reset() later publishes.
            adEntities.put(key, adItem);
            pendingItems.add(adItem);
            firstAdCount++;
        }
    }

    // ad slots 3 to 5 of this board
    private void addSecondAdSlot() {
        // Same guard and retry behaviour as addFirstAdSlot, but for up to three slots numbered 3,
        // 4 and 5.
        if (pendingItems.isEmpty() || secondAdCount >= MAX_SECOND_AD_SLOTS) return;
        String key = null;
        if (secondAdCount == 0) {
            key = BoardHelper.getGgCode(boardId, 3);
        } else if (secondAdCount == 1) {
            key = BoardHelper.getGgCode(boardId, 4);
        } else if (secondAdCount == 2) {
            key = BoardHelper.getGgCode(boardId, 5);
        }
        if (!TextUtils.isEmpty(key)) {
            AdItem adItem = adEntities.containsKey(key) ? adEntities.get(key) : null;
            if (adItem != null) {
                if (adItem.getCreateTime() < (System.currentTimeMillis() - 5 * 1000)) adItem = null;
            }
            if (adItem == null) {
                adItem = new AdItem(key);
                adItem.setCreateTime(System.currentTimeMillis());
                // If an advert was remembered for this key, the slot is re-requested with that
                // specific advert id; otherwise it is requested by key alone.
                if (advertsById != null && advertsById.containsKey(key)) {
                    AdManager.dispatchAdvert(key, advertsById.get(key).getId());
                } else {
                    AdManager.dispatchAdvertById(key);
                }
            }
            adEntities.put(key, adItem);
            pendingItems.add(adItem);
            secondAdCount++;
        }
    }

    /**
     * Each content add ends by calling both slot helpers, so ads follow sections in this order:
     * after the first section slots 1 and 3, after the second slots 2 and 4, after the third slot
     * 5, and after later sections none. A null or empty tag list adds nothing, not even ads.
     */
    public void addTagSection(List<TagItem> items) {
        if (items != null && !items.isEmpty()) {
            pendingItems.add(this.placeholderBoard);
            pendingItems.add(new TagSection(items));
            addFirstAdSlot();
            addSecondAdSlot();
        }
    }

    /**
     * The title row is added only for a visible board. SCROLL_BOOK boards become a single
     * horizontal row, and every other type adds one row per book.
     */
    public void addBoardBooks(BoardItem board, List<BoardBookInfo> items) {
        if (board != null && items != null && !items.isEmpty()) {
            if (board.isVisible()) pendingItems.add(board);
            // Wrapping the books in ScrollBooksItem gives the whole board one adapter position
            // with its own view type.
            if (board.getType() == BoardType.SCROLL_BOOK) {
                pendingItems.add(new ScrollBooksItem(items));
            } else {
                pendingItems.addAll(items);
                if (board.getType() == BoardType.GRID_BOOK) {
                    // for fill grid book item gap
                    int size = (4 - (items.size() % 4));
                    if (size > 0 && size < 4) {
                        for (int i = 0; i < size; i++) {
                            BoardBookInfo info = new BoardBookInfo();
                            info.setIndex(items.size());
                            info.setBoardType(BoardType.GRID_BOOK);
                            info.setBoardId(board.getId());
                            pendingItems.add(info);
                        }
                    }
                }
            }
            // Ad slots are appended after the fillers, so the ad row starts on a fresh line below
            // a completed grid.
            addFirstAdSlot();
            addSecondAdSlot();
        }
    }

    /**
     * Each call contributes one half-width three-cover item. Ad slots follow only when the last
     * two staged entries are both such items, which needs two consecutive calls whose boards add
     * no visible title. With calls 1 to 4 and hidden titles, ads come after call 2 and after call
     * 4. A board of any other type adds only its title.
     */
    public void addThreePlusThree(BoardItem board, List<BoardBookInfo> items) {
        if (board != null && items != null && !items.isEmpty()) {
            if (board.isVisible()) pendingItems.add(board);
            if (board.getType() == BoardType.THREE_PLUS_THREE_BOOK) {
                pendingItems.add(new ThreePlusThreeItem(board, items));
            }
            // Checking the two last entries means a visible title, or an ad row between two items,
            // stops ads from being placed after that pair.
            if (pendingItems.size() > 1 && pendingItems.get(pendingItems.size() - 1) instanceof ThreePlusThreeItem &&
                    pendingItems.get(pendingItems.size() - 2) instanceof ThreePlusThreeItem) {
                addFirstAdSlot();
                addSecondAdSlot();
            }
        }
    }

    /**
     * Despite its name, this appends one more page of books to the visible list before the footer
     * and then shows the footer hidden again. A null or empty page changes nothing, including
     * currentPage and the footer state. The board argument is dereferenced, so it must not be
     * null.
     */
    public void replaceBoardBooks(BoardItem board, List<BoardBookInfo> items, int page) {
        if (items != null && !items.isEmpty()) {
            synchronized (this.items) {
                currentPage = page;
                int itemsCount = this.items.size();
                LoadMoreItem lli = null;
                // The footer is taken off so the new books land before it; the same footer object
                // is reused further down.
                if (itemsCount > 0) {
                    Object item = this.items.get(itemsCount - 1);
                    if (item instanceof LoadMoreItem) {
                        lli = (LoadMoreItem) item;
                        this.items.remove(item);
                    }
                }
                if (board.getType() == BoardType.GRID_BOOK) {
                    //remove trailing filler books
                    for (; ; ) {
                        itemsCount = this.items.size();
                        if (itemsCount > 0) {
                            Object item = this.items.get(itemsCount - 1);
                            if (item instanceof BoardBookInfo) {
                                String bookId = ((BoardBookInfo) item).getBookId();
                                if (TextUtils.isEmpty(bookId)) {
                                    this.items.remove(item);
                                    continue;
                                }
                            }
                        }
                        break;
                    }
                    // Numbering continues from the last real book's index, or from 0 when the list
                    // does not end in a book. Example: a first page with indices 0–5 plus two
                    // fillers loses its fillers, so the next page of 5 books gets indices 6–10,
                    // and index 11 then needs 4 − 3 = 1 filler.
                    int index = 0;
                    if (this.items.size() > 0) {
                        Object item = this.items.get(this.items.size() - 1);
                        if (item instanceof BoardBookInfo) {
                            index = ((BoardBookInfo) item).getIndex() + 1;
                        }
                    }
                    for (BoardBookInfo bookInfo : items) {
                        bookInfo.setIndex(index);
                        this.items.add(bookInfo);
                        index += 1;
                    }
                    //fill the gap of the last row
                    int size = (4 - (index % 4));
                    if (size > 0 && size < 4) {
                        for (int i = 0; i < size; i++) {
                            BoardBookInfo info = new BoardBookInfo();
                            info.setIndex(index);
                            info.setBoardType(BoardType.GRID_BOOK);
                            info.setBoardId(board.getId());
                            this.items.add(info);
                            index += 1;
                        }
                    }
                } else {
                    // Non-grid boards are appended as they are, and their stored indices are not
                    // renumbered.
                    this.items.addAll(items);
                }
                // The footer ends up hidden and pointing at the given board, which makes
                // isFooterLoadable() true again so the next scroll can ask for the following page.
                if (lli == null) {
                    lli = new LoadMoreItem(LoadMoreHolder.LOAD_STATE_HIDDEN, board);
                } else {
                    lli.update(LoadMoreHolder.LOAD_STATE_HIDDEN, board);
                }
                this.items.add(lli);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A spacer row comes first, then each banner as its own row; BannerHolder reads each banner's
     * position to place small banners two per line.
     */
    public void addBanners(List<BannerEntity> items) {
        if (items != null && !items.isEmpty()) {
            pendingItems.add(this.placeholderBoard);
            pendingItems.addAll(items);
            addFirstAdSlot();
            addSecondAdSlot();
        }
    }

    /**
     * Changes the caller's list in place for a looping carousel. For [A, B, C], appending the
     * first item gives [A, B, C, A], and inserting the element at size − 2 at the front gives [C,
     * A, B, C, A]. A single [A] becomes [A, A, A]. No spacer row and no ad slots are added.
     */
    public void addCarousel(List<BannerEntity> banners) {
        if (banners != null && !banners.isEmpty()) {
            // append the first item to the tail
            banners.add(banners.get(0));
            // prepend the last original item to the head
            banners.add(0, banners.get(banners.size() - 2));
            pendingItems.add(new CarouselItem(banners));
        }
    }

    /**
     * Special items get no title or spacer row in front of them, unlike the other sections.
     */
    public void addSpecialItems(List<SpecialItem> items) {
        if (items != null && !items.isEmpty()) {
            pendingItems.addAll(items);
            addFirstAdSlot();
            addSecondAdSlot();
        }
    }

    /**
     * A visible board's title is shown above the tags, otherwise the shared spacer. A group with
     * no tags adds nothing, not even ads.
     */
    public void addTextTags(BoardItem board, TagGroup tag) {
        if (tag != null && tag.getTagCount() > 0) {
            if (board != null && board.isVisible()) {
                pendingItems.add(board);
            } else {
                pendingItems.add(this.placeholderBoard);
            }
            pendingItems.add(tag);
            addFirstAdSlot();
            addSecondAdSlot();
        }
    }

    /**
     * Searches only the visible list for the first TagGroup with the same id, swaps in the new
     * tags and rebinds that single row. Staged groups and a missing id are left alone.
     */
    public void updateTextTags(TagGroup tag) {
        if (tag != null) {
            TagGroup tg = null;
            int index = 0;
            synchronized (items) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    Object o = items.get(i);
                    if (o instanceof TagGroup && (((TagGroup) o).getId() == tag.getId())) {
                        tg = (TagGroup) o;
                        index = i;
                        break;
                    }
                }
                if (tg != null) {
                    tg.setTags(tag.getTags());
                    notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * Refills the existing exchange-book rows of one board in place, in list order; the number of
     * rows never changes. Example: 6 rows and 4 new books give 4 new books, then up to 2 old books
     * picked at random, and empty placeholders for whatever is still missing. New books beyond the
     * row count are ignored.
     */
    public void updateExchangeBooks(int boardId, List<BoardBookInfo> bookList) {
        synchronized (items) {
            List<Integer> list = new ArrayList<>();
            List<BoardBookInfo> bookList1 = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                Object o = items.get(i);
                if (o instanceof BoardBookInfo && ((BoardBookInfo) o).getBoardType() == BoardType.EXCHANGE_BOOK && ((BoardBookInfo) o).getBoardId() == boardId) {
                    list.add(i);
                    bookList1.add(((BoardBookInfo) o));
                }
            }

            // needUpdateCount starts as the smaller of the row count and the new book count; the
            // first rows are filled from the new list.
            int needUpdateCount = 0;

            //更新部分现有栏目
            if (list.size() > bookList.size()) { // 当前显示栏目过多，需要补充为过期栏目
                needUpdateCount = bookList.size();
            } else {
                needUpdateCount = list.size();
            }

            // Indices restart at 0 so ExchangeBookHolder's two-column padding begins with the
            // first row again.
            int index = 0;
            for (int i = 0; i < needUpdateCount; i++) {
                int localPos = list.get(i);
                BoardBookInfo bookInfo = bookList.get(i);
                bookInfo.setIndex(index++);
                items.set(localPos, bookInfo);
                notifyItemChanged(localPos);
            }

            //如果书籍不够，从之前的书中随机获取填充
            if (list.size() > needUpdateCount) {
                WvLogger.i(TAG, "ExchangeBooks complement with old books");
                // Each draw removes one old book, so the loop ends when the rows are full or the
                // old books run out. An old book whose id is also in the new list is dropped, and
                // the same row is tried with another draw.
                while (needUpdateCount < list.size()) {
                    if (bookList1.isEmpty()) break;
                    Random random = new Random();
                    int index1 = random.nextInt(bookList1.size());
                    if (index1 >= bookList1.size()) continue;
                    int localPos = list.get(needUpdateCount);
                    BoardBookInfo bookInfo = bookList1.remove(index1);
                    // The duplicate check compares the drawn book's id against every book in the
                    // new list.
                    boolean duplicate = false;
                    for (BoardBookInfo bookInfo1 : bookList) {
                        if (TextUtils.equals(bookInfo.getBookId(), bookInfo1.getBookId())) {
                            duplicate = true;
                        }
                    }
                    if (!duplicate) {
                        bookInfo.setIndex(index++);
                        items.set(localPos, bookInfo);
                        notifyItemChanged(localPos);
                        needUpdateCount++;
                    }
                }
            }

            //如果书籍还不够，则填充空数据
            for (int i = needUpdateCount; i < list.size(); i++) {
                WvLogger.i(TAG, "ExchangeBooks complement with empty books");
                int localPos = list.get(i);
                // Rows left over get an empty book with only board type and id; ExchangeBookHolder
                // hides its details and clears its click.
                BoardBookInfo bookInfo = new BoardBookInfo();
                bookInfo.setBoardType(BoardType.EXCHANGE_BOOK);
                bookInfo.setBoardId(boardId);
                bookInfo.setIndex(index++);
                items.set(localPos, bookInfo);
                notifyItemChanged(localPos);
            }
        }
    }

    /**
     * The parent is stored on every call because the cover-loading listener searches it for tagged
     * image views. LIST_BOOK and SEARCH_RESULT inflate the same layout, but their holders set
     * different backgrounds.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        recyclerParent = parent;
        RecyclerView.ViewHolder holder = null;
        if (viewType == VIEW_TYPE_TITLE) {
            View view = inflater.inflate(R.layout.item_board_title_layout, parent, false);
            holder = new BoardTitleHolder(view);
        } else if (viewType == VIEW_TYPE_IMAGE_TAG) {
            View view = inflater.inflate(R.layout.item_board_image_tag_layout, parent, false);
            holder = new ImageTagHolder(view);
        } else if (viewType == VIEW_TYPE_LIST_BOOK) {
            View view = inflater.inflate(R.layout.item_search_result_layout, parent, false);
            holder = new ListBookHolder(view);
        } else if (viewType == VIEW_TYPE_GRID_BOOK) {
            View view = inflater.inflate(R.layout.item_search_recommend_layout, parent, false);
            holder = new GridRecommendHolder(view);
        } else if (viewType == VIEW_TYPE_SMALL_BANNER || viewType == VIEW_TYPE_BIG_BANNER) {
            View view = inflater.inflate(R.layout.item_board_banner_layout, parent, false);
            holder = new BannerHolder(view);
        } else if (viewType == VIEW_TYPE_SPECIAL) {
            View view = inflater.inflate(R.layout.item_board_special_layout, parent, false);
            holder = new SpecialHolder(view);
        } else if (viewType == VIEW_TYPE_TXT_TAGS) {
            View view = inflater.inflate(R.layout.item_board_txt_tags_layout, parent, false);
            holder = new TextTagsHolder(view);
        } else if (viewType == VIEW_TYPE_LOAD_MORE) {
            View view = inflater.inflate(R.layout.item_loading_more_layout, parent, false);
            holder = new LoadMoreHolder(view);
        } else if (viewType == VIEW_TYPE_AD) {
            View view = inflater.inflate(R.layout.item_board_ad_layout, parent, false);
            holder = new AdViewHolder(view);
        } else if (viewType == VIEW_TYPE_SCROLL_BOOKS) {
            View view = inflater.inflate(R.layout.item_board_scroll_books_layout, parent, false);
            holder = new ScrollBooksHolder(view);
        } else if (viewType == VIEW_TYPE_CAROUSEL) {
            // The carousel view is built in code rather than inflated, and each new one is added
            // to carouselViews so lifecycle calls reach it.
            if (carouselViews == null) carouselViews = new ArrayList<>();
            BoardCarouselBannerView view = new BoardCarouselBannerView(context);
            holder = new CarouselHolder(view);
            carouselViews.add(view);
        } else if (viewType == VIEW_TYPE_EXCHANGE_BOOK) {
            View view = inflater.inflate(R.layout.item_board_exchange_book_layout, parent, false);
            holder = new ExchangeBookHolder(view);
        } else if (viewType == VIEW_TYPE_SEARCH_RESULT) {
            View view = inflater.inflate(R.layout.item_search_result_layout, parent, false);
            holder = new OnePlusFourSearchHolder(view);
        } else if (viewType == VIEW_TYPE_ONE_PLUS_FOUR_RECOMMEND) {
            View view = inflater.inflate(R.layout.item_search_recommend_layout, parent, false);
            holder = new OnePlusFourRecommendHolder(view);
        } else if (viewType == VIEW_TYPE_THREE_PLUS_THREE) {
            View view = inflater.inflate(R.layout.item_board_three_plus_three_book_layout, parent, false);
            holder = new ThreePlusThreeHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A bind happens only when the holder class and the item class agree; otherwise the holder
        // keeps whatever it showed before. Book items check the holder class because one item
        // class feeds five view types.
        Object item = getItem(position);
        if (holder instanceof BoardTitleHolder && item instanceof BoardItem) {
            ((BoardTitleHolder) holder).bindTitle((BoardItem) item);
        } else if (holder instanceof ImageTagHolder && item instanceof TagSection) {
            ((ImageTagHolder) holder).bindTags((TagSection) item);
        } else if (item instanceof BoardBookInfo) {
            if (holder instanceof ListBookHolder) {
                ((ListBookHolder) holder).bindBook((BoardBookInfo) item);
            } else if (holder instanceof GridRecommendHolder) {
                ((GridRecommendHolder) holder).bindBook((BoardBookInfo) item);
            } else if (holder instanceof ExchangeBookHolder) {
                ((ExchangeBookHolder) holder).bindBook((BoardBookInfo) item);
            } else if (holder instanceof OnePlusFourSearchHolder) {
                ((OnePlusFourSearchHolder) holder).bindBook((BoardBookInfo) item);
            } else if (holder instanceof OnePlusFourRecommendHolder) {
                ((OnePlusFourRecommendHolder) holder).bindBook((BoardBookInfo) item);
            }
        } else if (holder instanceof BannerHolder && item instanceof BannerEntity) {
            ((BannerHolder) holder).bindBanner((BannerEntity) item);
        } else if (holder instanceof SpecialHolder && item instanceof SpecialItem) {
            ((SpecialHolder) holder).bindSpecial((SpecialItem) item);
        } else if (holder instanceof TextTagsHolder && item instanceof TagGroup) {
            ((TextTagsHolder) holder).bindTags((TagGroup) item);
        } else if (holder instanceof LoadMoreHolder && item instanceof LoadMoreItem) {
            ((LoadMoreHolder) holder).bind((LoadMoreItem) item);
        } else if (holder instanceof AdViewHolder && item instanceof AdItem) {
            ((AdViewHolder) holder).bind((AdItem) item);
        } else if (holder instanceof ScrollBooksHolder && item instanceof ScrollBooksItem) {
            ((ScrollBooksHolder) holder).bindBooks(((ScrollBooksItem) item).getBooks());
        } else if (holder instanceof CarouselHolder && item instanceof CarouselItem) {
            ((CarouselHolder) holder).bindBanners(((CarouselItem) item).getBanners());
        } else if (holder instanceof ThreePlusThreeHolder && item instanceof ThreePlusThreeItem) {
            ((ThreePlusThreeHolder) holder).bindBooks(((ThreePlusThreeItem) item).getBoard(),
                    ((ThreePlusThreeItem) item).getBooks());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Books map by board type: LIST_BOOK to list, EXCHANGE_BOOK to exchange,
        // ONE_PLUS_FOUR_BOOK at index 0 to search result and at later indices to recommend, and
        // any other type to the four-column grid. Banners are small only for SMALL_BANNER and big
        // otherwise.
        if (position >= 0 && position < getItemCount()) {
            Object item = getItem(position);
            if (item instanceof BoardItem) {
                return VIEW_TYPE_TITLE;
            } else if (item instanceof TagSection) {
                return VIEW_TYPE_IMAGE_TAG;
            } else if (item instanceof BoardBookInfo) {
                return ((BoardBookInfo) item).getBoardType() == BoardType.LIST_BOOK ? VIEW_TYPE_LIST_BOOK :
                        (((BoardBookInfo) item).getBoardType() == BoardType.EXCHANGE_BOOK ? VIEW_TYPE_EXCHANGE_BOOK :
                                ((((BoardBookInfo) item).getBoardType() == BoardType.ONE_PLUS_FOUR_BOOK) ?
                                        (((BoardBookInfo) item).getIndex() == 0 ? VIEW_TYPE_SEARCH_RESULT : VIEW_TYPE_ONE_PLUS_FOUR_RECOMMEND) : VIEW_TYPE_GRID_BOOK));
            } else if (item instanceof BannerEntity) {
                return ((BannerEntity) item).getBannerType() == BoardType.SMALL_BANNER ? VIEW_TYPE_SMALL_BANNER : VIEW_TYPE_BIG_BANNER;
            } else if (item instanceof SpecialItem) {
                return VIEW_TYPE_SPECIAL;
            } else if (item instanceof TagGroup) {
                return VIEW_TYPE_TXT_TAGS;
            } else if (item instanceof LoadMoreItem) {
                return VIEW_TYPE_LOAD_MORE;
            } else if (item instanceof AdItem) {
                return VIEW_TYPE_AD;
            } else if (item instanceof ScrollBooksItem) {
                return VIEW_TYPE_SCROLL_BOOKS;
            } else if (item instanceof CarouselItem) {
                return VIEW_TYPE_CAROUSEL;
            } else if (item instanceof ThreePlusThreeItem) {
                return VIEW_TYPE_THREE_PLUS_THREE;
            }
        }
        return VIEW_TYPE_UNKNOWN;
    }

    /**
     * Returns the board named by a trailing footer, or null when the last row is not a footer, for
     * example after a reset whose staged content did not end in a book.
     */
    public BoardItem getFooterBoard() {
        int size = getItemCount();
        if (size > 0) {
            Object item = getItem(size - 1);
            if (item instanceof LoadMoreItem) {
                return ((LoadMoreItem) item).getBoard();
            }
        }
        return null;
    }

    /**
     * Loading may start from the hidden state and also after a failure, so failures can be
     * retried, but not while a load is running or once there are no more pages.
     */
    public boolean isFooterLoadable() {
        int size = getItemCount();
        if (size > 0) {
            Object item = getItem(size - 1);
            if (item instanceof LoadMoreItem) {
                return ((LoadMoreItem) item).state == LoadMoreHolder.LOAD_STATE_HIDDEN ||
                        ((LoadMoreItem) item).state == LoadMoreHolder.LOAD_STATE_FAIL;
            }
        }
        return false;
    }

    /**
     * The footer setters only change the state field and rebind the last row, and without a footer
     * they do nothing. replaceBoardBooks later puts the state back to hidden after a page arrives.
     */
    public void setFooterLoading() {
        int size = getItemCount();
        if (size > 0) {
            Object item = getItem(size - 1);
            if (item instanceof LoadMoreItem) {
                ((LoadMoreItem) item).state = LoadMoreHolder.LOAD_STATE_LOADING;
                notifyItemChanged(size - 1);
            }
        }
    }

    public boolean isFooterLoading() {
        int size = getItemCount();
        if (size > 0) {
            Object item = getItem(size - 1);
            if (item instanceof LoadMoreItem) {
                return ((LoadMoreItem) item).state == LoadMoreHolder.LOAD_STATE_LOADING;
            }
        }
        return false;
    }

    /**
     * Marks the last page request as failed; isFooterLoadable() then allows another attempt.
     */
    public void setFooterFailed() {
        int size = getItemCount();
        if (size > 0) {
            Object item = getItem(size - 1);
            if (item instanceof LoadMoreItem) {
                ((LoadMoreItem) item).state = LoadMoreHolder.LOAD_STATE_FAIL;
                notifyItemChanged(size - 1);
            }
        }
    }

    /**
     * Final state: isFooterLoadable() stays false until replaceBoardBooks resets the footer to
     * hidden.
     */
    public void setFooterNoMore() {
        int size = getItemCount();
        if (size > 0) {
            Object item = getItem(size - 1);
            if (item instanceof LoadMoreItem) {
                ((LoadMoreItem) item).state = LoadMoreHolder.LOAD_STATE_NO_MORE;
                notifyItemChanged(size - 1);
            }
        }
    }

    /**
     * Page passed to the last non-empty replaceBoardBooks call, or 0 after reset().
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * For New Advert Data Event
     */
    public void onEventMainThread(AdvertData event) {
        // Handles AdvertData events from the bus registered in the constructor. An event counts
        // only if slots exist, its key is non-empty, the key belongs to this board, and an AdItem
        // already exists for that key.
        if (event != null && !adEntities.isEmpty() && !TextUtils.isEmpty(event.getAdvId()) &&
                BoardHelper.matchesGgCode(boardId, event.getAdvId())) {
            AdItem adItem = adEntities.containsKey(event.getAdvId()) ? adEntities.get(event.getAdvId()) : null;
            if (adItem != null) {
                // For a visible event the ids and the event are stored on the slot first, because
                // every later branch and loader reads them from the AdItem.
                if (event.isVisiable()) {
                    adItem.setId(event.getId());
                    adItem.setAdId(event.getAdId());
                    adItem.setAdvertData(event);
                    // Ad type 4 is loaded through a third-party SDK chosen by the sdk id prefix.
                    // An sdk id that matches none of the four leaves the row as it is.
                    if (event.getAdType() == 4) {
                        // GDT matches either the exact id or the GDT_SDK prefix; the other SDKs
                        // match by prefix only.
                        if ("GDT".equals(event.getSdkId()) || event.getSdkId().startsWith("GDT_SDK")) {
                            loadGdtAd(adItem);
                        } else if (event.getSdkId().startsWith("TT_API")) {
                            loadTtApiAd(adItem);
                        } else if (event.getSdkId().startsWith("BAI_DU")) {
                            loadBaiduAd(adItem);
                        } else if (event.getSdkId().startsWith("TT_SDK")) {
                            loadTtSdkAd(adItem);
                        }
                    } else {
                        // For other ad types the event itself is the ad data. Only these three
                        // keys are remembered for re-dispatch by advert id.
                        if (event.getAdvId().equals("GG-69") || event.getAdvId().equals("GG-70") || event.getAdvId().equals("GG-71")) {
                            if (advertsById == null) {
                                advertsById = new HashMap<>();
                            }
                            advertsById.put(event.getAdvId(), event);
                        }
                        adItem.setAdData(event);
                        // Clearing the shown mark lets BoardAdView treat the next bind of this
                        // slot as a new ad.
                        loadingAdIds.remove(adItem.getAdvId());
                        // A result of −1 means the slot is still only staged; its data then stays
                        // on the AdItem until reset() publishes it.
                        int index = items.indexOf(adItem);
                        if (index != -1) {
                            AdItem ai = (AdItem) items.get(index);
                            ai.setAdData(adItem.getAdData());
                            ai.setAdId(adItem.getAdId());
                            ai.setId(adItem.getId());
                            notifyItemChanged(index);
                        }
                    }
                } else {
                    // An invisible event removes the row from the visible list only; the AdItem
                    // stays in adEntities.
                    int index = items.indexOf(adItem);
                    if (index != -1) {
                        items.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            }
        }
    }

    /**
     * Code id comes from AdManager's configuration for this sdk and key, with a string resource as
     * fallback. One banner is requested at screen width by 90 dp. On success the banner becomes
     * the slot's ad data, its advert is remembered and the row is rebound; on error the failure is
     * only reported and the row keeps what it had.
     */
    private void loadTtSdkAd(AdItem adItem) {
        String codeId = AdManager.getAdField(adItem.getAdvertData().getSdkId(), adItem.getAdvId());
        if (codeId.isEmpty()) {
            codeId = context.getString(R.string.ttsdk_board_banner_id);
        }
        // The load attempt is reported with the code id before the request is made.
        AdvertTracker.reportLoadDetail(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), adItem.getId(), codeId,"默认");

        final AdSlot adSlot = new AdSlot.Builder()
                .setAdCount(1)
                .setCodeId(codeId)
                .setImageAcceptedSize(DeviceUtils.getScreenSize().first, DeviceUtils.dpToPx(90))
                .build();

        TTAdHelper.getAdManager()
                .createAdNative(context)
                .loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        AdvertTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                        AdvertTracker.logSdkResponse(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), 1, "" + message);
                    }

                    @Override
                    public void onBannerAdLoad(TTBannerAd ad) {
                        // A null banner is ignored without a failure report.
                        if (ad != null) {
                            adItem.setAdData(ad);
                            loadingAdIds.remove(adItem.getAdvId());
                            final int index = items.indexOf(adItem);

                            if (advertsById == null) {
                                advertsById = new HashMap<>();
                            }
                            // Remembering the advert lets resume() and addSecondAdSlot re-request
                            // this slot by advert id.
                            advertsById.put(adItem.getAdvertData().getAdvId(), adItem.getAdvertData());

                            if (index != -1) {
                                AdItem ai = (AdItem) items.get(index);
                                ai.setAdData(adItem.getAdData());
                                ai.setAdvertData(adItem.getAdvertData());
                                ai.setAdId(adItem.getAdId());
                                ai.setId(adItem.getId());
                                notifyItemChanged(index);
                            }
                        }
                    }
                });
    }

    /**
     * Same flow as loadTtSdkAd: the configured id or a resource fallback, then the first ad of the
     * response fills the slot, its advert is remembered and the row is rebound. An empty response
     * is reported as a failure, like an error callback.
     */
    private void loadBaiduAd(AdItem adItem) {
        String appId = AdManager.getAdField(adItem.getAdvertData().getSdkId(), adItem.getAdvId());
        if (appId.isEmpty()) {
            appId = context.getString(R.string.baidu_board_banner_id);
        }
        AdvertTracker.reportLoadDetail(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), adItem.getId(), appId,"默认");
        com.baidu.mobad.feeds.BaiduNative baiduNativeAd = new com.baidu.mobad.feeds.BaiduNative(context, appId, new com.baidu.mobad.feeds.BaiduNative.BaiduNativeNetworkListener() {
            @Override
            public void onNativeLoad(List<NativeResponse> list) {
                // release() sets context to null, so a response that arrives afterwards is
                // dropped.
                if (context != null) {
                    if (list != null && !list.isEmpty()) {
                        NativeResponse nativeResponse = list.get(0);
                        adItem.setAdData(nativeResponse);
                        loadingAdIds.remove(adItem.getAdvId());
                        final int index = items.indexOf(adItem);

                        if (advertsById == null) {
                            advertsById = new HashMap<>();
                        }
                        advertsById.put(adItem.getAdvertData().getAdvId(), adItem.getAdvertData());

                        if (index != -1) {
                            AdItem ai = (AdItem) items.get(index);
                            ai.setAdData(adItem.getAdData());
                            ai.setAdvertData(adItem.getAdvertData());
                            ai.setAdId(adItem.getAdId());
                            ai.setId(adItem.getId());
                            notifyItemChanged(index);
                        }
                    } else {
                        AdvertTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                        AdvertTracker.logSdkResponse(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), 1, "");
                    }
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode nativeErrorCode) {
                AdvertTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                if (nativeErrorCode != null) {
                    AdvertTracker.logSdkResponse(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), 1, "" + nativeErrorCode.name());
                }
            }
        });
        baiduNativeAd.makeRequest(new com.baidu.mobad.feeds.RequestParameters.Builder().c(1).a());
    }

    /**
     * App id and code id come from configuration with resource fallbacks. The fallback code id
     * exists only for six slot keys, split into a first and a second group. Any other key without
     * a configured code gets no request and no failure report. Unlike the TT SDK and Baidu
     * loaders, success here does not add the advert to advertsById.
     */
    private void loadTtApiAd(final AdItem adItem) {
        String codeId = AdManager.getAdField(adItem.getAdvertData().getSdkId(), adItem.getAdvId());
        String appId = AdManager.getAdAppKey(adItem.getAdvertData().getSdkId());
        if (appId.isEmpty()) {
            appId = context.getString(R.string.tt_app_id);
        }
        if (codeId.isEmpty()) {
            if ("GG-45".equals(adItem.getAdvId()) || "GG-58".equals(adItem.getAdvId()) || "GG-60".equals(adItem.getAdvId())) {
                codeId = context.getString(R.string.tt_board_first);
            } else if ("GG-57".equals(adItem.getAdvId()) || "GG-59".equals(adItem.getAdvId()) || "GG-61".equals(adItem.getAdvId())) {
                codeId = context.getString(R.string.tt_board_second);
            }
        }

        // With no code id, no request is made and the row stays a bare AdItem.
        if (!TextUtils.isEmpty(codeId)) {

            AdvertTracker.reportLoadDetail(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), adItem.getId(), codeId, appId);

            TTApiClient.loadBook(codeId, appId, new TtApiCallback() {
                @Override
                public void onResult(TtApiAd ttApiAd, int i) {
                    // Responses that arrive after release() are ignored; a null ad is reported as
                    // a failure together with the returned code.
                    if (context != null) {
                        if (ttApiAd != null) {
                            loadingAdIds.remove(adItem.getAdvId());
                            adItem.setAdData(ttApiAd);
                            final int index = items.indexOf(adItem);
                            if (index != -1) {
                                AdItem ai = (AdItem) items.get(index);
                                ai.setAdData(adItem.getAdData());
                                ai.setAdvertData(adItem.getAdvertData());
                                ai.setAdId(adItem.getAdId());
                                ai.setId(adItem.getId());
                                notifyItemChanged(index);
                            }
                        } else {
                            AdvertTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                            AdvertTracker.logSdkResponse(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), 1, "" + i);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same id resolution as loadTtApiAd, including the same two fallback groups of slot keys. The
     * first returned native ad fills the slot and rebinds the row; an empty list, no-ad and error
     * callbacks only report failures.
     */
    private void loadGdtAd(final AdItem adItem) {
        String posId = AdManager.getAdField(adItem.getAdvertData().getSdkId(), adItem.getAdvId());
        String appId = AdManager.getAdAppKey(adItem.getAdvertData().getSdkId());
        if (appId.isEmpty()) {
            appId = context.getString(R.string.gdt_app_id);
        }
        if (posId.isEmpty()) {
            if ("GG-45".equals(adItem.getAdvId()) || "GG-58".equals(adItem.getAdvId()) || "GG-60".equals(adItem.getAdvId())) {
                posId = context.getString(R.string.gdt_board_first);
            } else if ("GG-57".equals(adItem.getAdvId()) || "GG-59".equals(adItem.getAdvId()) || "GG-61".equals(adItem.getAdvId())) {
                posId = context.getString(R.string.gdt_board_second);
            }
        }

        if (!TextUtils.isEmpty(posId)) {
            AdvertTracker.reportLoadDetail(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), adItem.getId(), posId, appId);
            NativeAD gdtNativeAD = new NativeAD(context, appId,
                    posId, new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    // After release() the context is null and loaded ads are discarded.
                    if (context != null) {
                        if (list != null && !list.isEmpty()) {
                            NativeADDataRef gdtNative = list.get(0);
                            adItem.setAdData(gdtNative);
                            loadingAdIds.remove(adItem.getAdvId());
                            final int index = items.indexOf(adItem);
                            if (index != -1) {
                                AdItem ai = (AdItem) items.get(index);
                                ai.setAdData(adItem.getAdData());
                                ai.setAdvertData(adItem.getAdvertData());
                                ai.setAdId(adItem.getAdId());
                                ai.setId(adItem.getId());
                                notifyItemChanged(index);
                            }
                        } else {
                            AdvertTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                        }
                    }
                }

                @Override
                @SuppressLint("DefaultLocale")
                public void onNoAD(AdError adError) {
                    // No-ad and error callbacks both report a failure and log the SDK's error
                    // code, each with its own category value.
                    AdvertTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                    if (adError != null) {
                        WvLogger.e(TAG, String.format("showGDT, error code: %d, error msg: %s"
                                , adError.getErrorCode(), adError.getErrorMsg()));
                        AdvertTracker.logSdkResponse(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), 2, "" + adError.getErrorCode());
                    }
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                }

                @Override
                @SuppressLint("DefaultLocale")
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    AdvertTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                    if (adError != null) {
                        WvLogger.e(TAG, String.format("showGDT, error code: %d, error msg: %s"
                                , adError.getErrorCode(), adError.getErrorMsg()));
                        AdvertTracker.logSdkResponse(adItem.getAdvId(), adItem.getAdvertData().getSdkId(), 1, "" + adError.getErrorCode());
                    }
                }
            });
            // Asks the SDK for a single ad, matching the use of only the first list element above.
            gdtNativeAD.loadAD(1);
        }
    }

    /**
     * URL type of the last clicked AdvertData ad, or −1 when none has been clicked since the last
     * onAdReturned().
     */
    private int lastAdUrlType = -1;

    /**
     * Any value other than 0, including −1 when nothing was clicked, marks a pending re-dispatch
     * for the next resume(). The type is always cleared afterwards.
     */
    public void onAdReturned() {
        if (lastAdUrlType != 0) {
            adReportPending = true;
        }
        lastAdUrlType = -1;
    }

    /**
     * After release the adapter holds no content, context or inflater, and asynchronous ad
     * callbacks that check context do nothing. Carousel views are released and forgotten. Binding
     * new holders after this would need a context again.
     */
    public void release() {
        EventBusManager.getInstance().unregister(this);
        items.clear();
        pendingItems.clear();
        adEntities.clear();
        // The null context is the signal the loader callbacks check before touching the list.
        context = null;
        refreshListener = null;
        inflater = null;
        if (carouselViews != null) {
            for (BoardCarouselBannerView v : carouselViews) v.release();
            carouselViews.clear();
            carouselViews = null;
        }
    }

    /**
     * Called by a title's action when its subtitle is the client refresh URI, so the host can
     * reload that board.
     */
    public interface BoardRefreshListener {
        void onBoardRefresh(BoardItem board);
    }

    private class BoardTitleHolder extends RecyclerView.ViewHolder {
        /**
         * The field initializer reads context while the holder is being built, so context must
         * still be set when holders are created.
         */
        private int sidePadding = context.getResources().getDimensionPixelSize(R.dimen.board_book_top);
        private View iconView;
        private TextView titleView;
        private TextView actionView;

        public BoardTitleHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.item_board_title_icon_view);
            titleView = (TextView) view.findViewById(R.id.item_board_title_view);
            actionView = (TextView) view.findViewById(R.id.item_board_title_action_view);
        }

        public void bindTitle(final BoardItem item) {
            // Identity comparison with the shared spacer object: the spacer shows no text or icon
            // and keeps only a transparent one-pixel strip.
            if (item == BoardAdapter.this.placeholderBoard) {
                iconView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                actionView.setVisibility(View.GONE);
                itemView.setPadding(0, 1, 0, 0);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.gray_fb));
                itemView.setPadding(sidePadding, 0, sidePadding, 0);
                iconView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(item.getTitle());
                // getMoreUrl provides the action's label text, while the click target comes from
                // getSubtitle.
                if (!TextUtils.isEmpty(item.getMoreUrl())) {
                    actionView.setVisibility(View.VISIBLE);
                    actionView.setText(item.getMoreUrl());
                    // Text-tag and exchange boards get the refresh icon, all others the more icon.
                    // Bounds are set by hand because setCompoundDrawables uses the drawable's
                    // existing bounds.
                    if (item.getType() == BoardType.TXT_TAG || item.getType() == BoardType.EXCHANGE_BOOK) {
                        Drawable img = context.getResources().getDrawable(R.drawable.icon_board_refresh);
                        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                        actionView.setCompoundDrawables(null, null, img, null);
                    } else {
                        Drawable img = context.getResources().getDrawable(R.drawable.icon_board_more);
                        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                        actionView.setCompoundDrawables(null, null, img, null);
                    }
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The special refresh URI, compared case-insensitively, goes to the
                            // listener; any other subtitle is opened as a link by BoardHelper.
                            if ("client://refresh_text_tag".equalsIgnoreCase(item.getSubtitle())) {
                                refreshListener.onBoardRefresh(item);
                            } else {
                                BoardHelper.handleUrl(context, item.getSubtitle());
                            }
                        }
                    });
                } else {
                    actionView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Wraps image tags so getItemViewType can tell them apart from TagGroup text tags.
     */
    private class TagSection {
        private List<TagItem> tags;

        public TagSection(List<TagItem> tags) {
            this.tags = tags;
        }

        public List<TagItem> getTags() {
            return tags;
        }
    }

    private class ImageTagHolder extends RecyclerView.ViewHolder {
        private ImageTagView tagView;

        public ImageTagHolder(View view) {
            super(view);
            // The inflated root itself is the ImageTagView.
            tagView = (ImageTagView) view;
        }

        public void bindTags(TagSection item) {
            tagView.setTags(item.getTags());
        }
    }

    private class ListBookHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView authorView;
        TextView wordsView;
        TextView typeView;
        TextView summaryView;

        public ListBookHolder(View view) {
            super(view);
            view.setBackgroundResource(R.drawable.selector_board_bg);
            coverView = (ImageView) view.findViewById(R.id.search_result_cover_view);
            titleView = (TextView) view.findViewById(R.id.search_result_title_view);
            authorView = (TextView) view.findViewById(R.id.search_result_author_view);
            wordsView = (TextView) view.findViewById(R.id.search_result_words_view);
            typeView = (TextView) view.findViewById(R.id.search_result_type_view);
            summaryView = (TextView) view.findViewById(R.id.search_result_summary_view);
        }

        void bindBook(final BoardBookInfo bookInfo) {
            // Cover pattern shared by all book holders: a live cached bitmap is shown at once;
            // otherwise the default cover is shown and the image is loaded asynchronously. The tag
            // is set in both branches so the loading listener can find this view by URL, and a
            // recycled view that now carries another URL will not be matched.
            Bitmap bm = ShelfCoverCache.getCached(bookInfo.getCoverUrl());
            if (bm != null && !bm.isRecycled()) {
                coverView.setTag(bookInfo.getCoverUrl());
                coverView.setImageBitmap(bm);
            } else {
                coverView.setTag(bookInfo.getCoverUrl());
                coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                if (!TextUtils.isEmpty(bookInfo.getCoverUrl())) {
                    // The result is delivered through imageLoadingListener, not to this holder
                    // directly.
                    ImageLoader.getInstance().loadImage(bookInfo.getCoverUrl(), imageLoadingListener);
                }
            }
            titleView.setText(bookInfo.getBookName());
            authorView.setText(bookInfo.getAuthor());
            wordsView.setText(bookInfo.getWords());
            wordsView.setBackgroundDrawable(BoardHelper.createDefaultBorder());
            typeView.setText(bookInfo.getCategory());
            typeView.setTextColor(bookInfo.getCategoryColor());
            typeView.setBackgroundDrawable(BoardHelper.createRoundedBorder(bookInfo.getCategoryColor()));
            summaryView.setText(bookInfo.getSummary());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReaderNavigator.openBookDetailInfo(context, bookInfo);
                }
            });
        }
    }

    /**
     * Four-column grid cell. Example with a 1080 px screen and a 30 px first-column padding:
     * hSpace = 33, itemWidth = (1080 − 99 − 60) / 4 = 230, second-column padding = 270 − 230 − 16
     * = 24, third = 16, last = 270 − 230 − 30 = 10, and the cover is about 322 px tall.
     */
    private class GridRecommendHolder extends RecyclerView.ViewHolder {
        private int topPadding = context.getResources().getDimensionPixelSize(R.dimen.board_book_top);
        private int firstColumnPadding;
        private int secondColumnPadding;
        private int thirdColumnPadding;
        private int lastColumnPadding;
        private ImageView coverView;
        private TextView titleView;
        private TextView authorView;

        public GridRecommendHolder(View view) {
            super(view);
            view.setBackgroundResource(R.color.gray_fb);
            firstColumnPadding = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_first_left);
            // The horizontal gap between columns is 3.1 percent of the screen width, truncated to
            // whole pixels.
            int hSpace = (int) (screenWidth * 0.031);
            int itemWidth = (screenWidth - (hSpace * 3) - firstColumnPadding * 2) / 4;
            secondColumnPadding = screenWidth / 4 - itemWidth - hSpace / 2;
            thirdColumnPadding = hSpace / 2;
            lastColumnPadding = screenWidth / 4 - itemWidth - firstColumnPadding;

            coverView = (ImageView) view.findViewById(R.id.item_search_recommend_iv);
            titleView = (TextView) view.findViewById(R.id.item_search_recommend_tv);
            authorView = (TextView) view.findViewById(R.id.item_search_author_tv);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = (int) (layoutParams.width * 1.4);
            coverView.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams1.width = itemWidth;
            titleView.setLayoutParams(layoutParams1);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) authorView.getLayoutParams();
            layoutParams2.width = itemWidth;
            authorView.setLayoutParams(layoutParams2);
        }

        void bindBook(final BoardBookInfo bookInfo) {
            boolean isFirstRowData = bookInfo.getIndex() < 4;
            // Row and column come only from the stored index: indices below 4 are the first row
            // and get top padding, and index % 4 chooses the left padding. Example: index 5 is in
            // the second row, column 1, so it gets secondColumnPadding and no top padding.
            int left = bookInfo.getIndex() % 4 == 0 ? firstColumnPadding : (bookInfo.getIndex() % 4 == 3 ? lastColumnPadding :
                    (bookInfo.getIndex() % 4 == 1 ? secondColumnPadding : (bookInfo.getIndex() % 4 == 2 ? thirdColumnPadding : 0)));
            itemView.setPadding(left, (isFirstRowData ? topPadding : 0), 0, topPadding);
            if (!TextUtils.isEmpty(bookInfo.getBookId())) {
                Bitmap bm = ShelfCoverCache.getCached(bookInfo.getCoverUrl());
                if (bm != null && !bm.isRecycled()) {
                    coverView.setTag(bookInfo.getCoverUrl());
                    coverView.setImageBitmap(bm);
                } else {
                    coverView.setTag(bookInfo.getCoverUrl());
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                    if (!TextUtils.isEmpty(bookInfo.getCoverUrl())) {
                        ImageLoader.getInstance().loadImage(bookInfo.getCoverUrl(), imageLoadingListener);
                    }
                }
                titleView.setText(bookInfo.getBookName());
                authorView.setVisibility(View.VISIBLE);
                authorView.setText(bookInfo.getAuthor());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReaderNavigator.openBookDetailInfo(context, bookInfo);
                    }
                });
            } else {
                // Fillers without a book id show a blank, unclickable cell that keeps the grid's
                // column alignment.
                coverView.setImageBitmap(null);
                titleView.setText("");
                authorView.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }

        }
    }

    /**
     * Two-column exchange cell. Example with a 1080 px screen: middlePadding = 89 / 2 = 44, and
     * the cover is 180 px wide and about 252 px tall.
     */
    private class ExchangeBookHolder extends RecyclerView.ViewHolder {
        private int topPadding;
        private int leftPadding;
        private int rightPadding;
        private int middlePadding;
        private ImageView coverView;
        private TextView titleView;
        private TextView authorView;
        private TextView wordsView;
        private TextView typeView;

        public ExchangeBookHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.item_title_tv);
            authorView = (TextView) view.findViewById(R.id.item_author_tv);
            wordsView = (TextView) view.findViewById(R.id.search_result_words_view);
            typeView = (TextView) view.findViewById(R.id.search_result_type_view);
            coverView = (ImageView) view.findViewById(R.id.item_cover_iv);

            view.setBackgroundResource(R.color.gray_fb);

            topPadding = context.getResources().getDimensionPixelSize(R.dimen.board_book_top);
            leftPadding = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_first_left);
            rightPadding = leftPadding;
            middlePadding = (int) (screenWidth * 0.083) / 2;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverView.getLayoutParams();
            layoutParams.width = (int) (screenWidth * 0.1667);
            layoutParams.height = (int) (layoutParams.width * 1.4);
            coverView.setLayoutParams(layoutParams);
        }

        void bindBook(final BoardBookInfo bookInfo) {
            // Indices 0 and 1 form the first row, which gets top padding.
            boolean isFirstRowData = bookInfo.getIndex() < 2;
            int left = middlePadding, right = middlePadding;
            // Even indices sit in the left column with the edge padding on the left and half the
            // gap on the right; odd indices mirror that.
            if (bookInfo.getIndex() % 2 == 0) {
                left = leftPadding;
            } else if (bookInfo.getIndex() % 2 == 1) {
                right = rightPadding;
            }
            itemView.setPadding(left, (isFirstRowData ? topPadding : 0), right, topPadding);
            if (!TextUtils.isEmpty(bookInfo.getBookId())) {
                Bitmap bm = ShelfCoverCache.getCached(bookInfo.getCoverUrl());
                if (bm != null && !bm.isRecycled()) {
                    coverView.setTag(bookInfo.getCoverUrl());
                    coverView.setImageBitmap(bm);
                } else {
                    coverView.setTag(bookInfo.getCoverUrl());
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                    if (!TextUtils.isEmpty(bookInfo.getCoverUrl())) {
                        ImageLoader.getInstance().loadImage(bookInfo.getCoverUrl(), imageLoadingListener);
                    }
                }
                titleView.setText(bookInfo.getBookName());
                authorView.setVisibility(View.VISIBLE);
                authorView.setText(bookInfo.getAuthor());
                wordsView.setVisibility(View.VISIBLE);
                wordsView.setText(bookInfo.getWords());
                wordsView.setBackgroundDrawable(BoardHelper.createDefaultBorder());
                typeView.setVisibility(View.VISIBLE);
                typeView.setText(bookInfo.getCategory());
                typeView.setTextColor(bookInfo.getCategoryColor());
                typeView.setBackgroundDrawable(BoardHelper.createRoundedBorder(bookInfo.getCategoryColor()));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReaderNavigator.openBookDetailInfo(context, bookInfo);
                    }
                });
            } else {
                // Empty placeholders from updateExchangeBooks hide every detail view and cannot be
                // clicked.
                coverView.setImageBitmap(null);
                titleView.setText("");
                authorView.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
                wordsView.setVisibility(View.GONE);
                typeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the same column math as GridRecommendHolder, but no row gets top padding.
     */
    private class OnePlusFourRecommendHolder extends RecyclerView.ViewHolder {
        private int topPadding = context.getResources().getDimensionPixelSize(R.dimen.board_book_top);
        private int firstColumnPadding;
        private int secondColumnPadding;
        private int thirdColumnPadding;
        private int lastColumnPadding;
        private ImageView coverView;
        private TextView titleView;
        private TextView authorView;

        public OnePlusFourRecommendHolder(View view) {
            super(view);
            view.setBackgroundResource(R.color.gray_fb);
            firstColumnPadding = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_first_left);
            int hSpace = (int) (screenWidth * 0.031);
            int itemWidth = (screenWidth - (hSpace * 3) - firstColumnPadding * 2) / 4;
            secondColumnPadding = screenWidth / 4 - itemWidth - hSpace / 2;
            thirdColumnPadding = hSpace / 2;
            lastColumnPadding = screenWidth / 4 - itemWidth - firstColumnPadding;

            coverView = (ImageView) view.findViewById(R.id.item_search_recommend_iv);
            titleView = (TextView) view.findViewById(R.id.item_search_recommend_tv);
            authorView = (TextView) view.findViewById(R.id.item_search_author_tv);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = (int) (layoutParams.width * 1.4);
            coverView.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams1.width = itemWidth;
            titleView.setLayoutParams(layoutParams1);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) authorView.getLayoutParams();
            layoutParams2.width = itemWidth;
            authorView.setLayoutParams(layoutParams2);
        }

        void bindBook(final BoardBookInfo bookInfo) {
            // index 0 is the large first book, the rest form rows of four
            int left = (bookInfo.getIndex() - 1) % 4 == 0 ? firstColumnPadding : ((bookInfo.getIndex() - 1) % 4 == 3 ? lastColumnPadding :
                    ((bookInfo.getIndex() - 1) % 4 == 1 ? secondColumnPadding : ((bookInfo.getIndex() - 1) % 4 == 2 ? thirdColumnPadding : 0)));
            // Shifting by one puts index 1 in column 0, index 4 in column 3 and index 5 back in
            // column 0. For index 0, Java's remainder gives −1, which matches no column, so the
            // left padding is 0.
            itemView.setPadding(left, 0, 0, topPadding);
            if (!TextUtils.isEmpty(bookInfo.getBookId())) {
                Bitmap bm = ShelfCoverCache.getCached(bookInfo.getCoverUrl());
                if (bm != null && !bm.isRecycled()) {
                    coverView.setTag(bookInfo.getCoverUrl());
                    coverView.setImageBitmap(bm);
                } else {
                    coverView.setTag(bookInfo.getCoverUrl());
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                    if (!TextUtils.isEmpty(bookInfo.getCoverUrl())) {
                        ImageLoader.getInstance().loadImage(bookInfo.getCoverUrl(), imageLoadingListener);
                    }
                }
                titleView.setText(bookInfo.getBookName());
                authorView.setVisibility(View.VISIBLE);
                authorView.setText(bookInfo.getAuthor());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReaderNavigator.openBookDetailInfo(context, bookInfo);
                    }
                });
            } else {
                coverView.setImageBitmap(null);
                titleView.setText("");
                authorView.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }

        }
    }

    /**
     * The same layout and binding as ListBookHolder, but with a flat background instead of the
     * pressed-state selector.
     */
    private class OnePlusFourSearchHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView authorView;
        TextView wordsView;
        TextView typeView;
        TextView summaryView;

        public OnePlusFourSearchHolder(View view) {
            super(view);
            view.setBackgroundResource(R.color.gray_fb);
            coverView = (ImageView) view.findViewById(R.id.search_result_cover_view);
            titleView = (TextView) view.findViewById(R.id.search_result_title_view);
            authorView = (TextView) view.findViewById(R.id.search_result_author_view);
            wordsView = (TextView) view.findViewById(R.id.search_result_words_view);
            typeView = (TextView) view.findViewById(R.id.search_result_type_view);
            summaryView = (TextView) view.findViewById(R.id.search_result_summary_view);
        }

        void bindBook(final BoardBookInfo bookInfo) {
            Bitmap bm = ShelfCoverCache.getCached(bookInfo.getCoverUrl());
            if (bm != null && !bm.isRecycled()) {
                coverView.setTag(bookInfo.getCoverUrl());
                coverView.setImageBitmap(bm);
            } else {
                coverView.setTag(bookInfo.getCoverUrl());
                coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                if (!TextUtils.isEmpty(bookInfo.getCoverUrl())) {
                    ImageLoader.getInstance().loadImage(bookInfo.getCoverUrl(), imageLoadingListener);
                }
            }
            titleView.setText(bookInfo.getBookName());
            authorView.setText(bookInfo.getAuthor());
            wordsView.setText(bookInfo.getWords());
            wordsView.setBackgroundDrawable(BoardHelper.createDefaultBorder());
            typeView.setText(bookInfo.getCategory());
            typeView.setTextColor(bookInfo.getCategoryColor());
            typeView.setBackgroundDrawable(BoardHelper.createRoundedBorder(bookInfo.getCategoryColor()));
            summaryView.setText(bookInfo.getSummary());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReaderNavigator.openBookDetailInfo(context, bookInfo);
                }
            });
        }
    }

    private class BannerHolder extends RecyclerView.ViewHolder {
        private BoardImageView bannerView;
        private int sideMargin;

        public BannerHolder(View view) {
            super(view);
            bannerView = (BoardImageView) view.findViewById(R.id.item_board_banner_iv);
            sideMargin = context.getResources().getDimensionPixelSize(R.dimen.board_left);
        }

        public void bindBanner(final BannerEntity item) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            int width, height;
            String evt = "";
            String name = "";
            // Small banners sit two per line: an even position gets the full margin on the left
            // and half on the right, an odd position the reverse. Positions 2 and above get a top
            // margin, forming the second line.
            if (item.getBannerType() == BoardType.SMALL_BANNER) {
                itemView.setPadding(0, 0, 0, 0);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                // Example with a 1080 px screen: width = 453 and height = 135.
                width = (int) (screenWidth * 0.42);
                height = (int) (width * 0.3);
                if (item.getPosition() % 2 == 0) {
                    layoutParams.leftMargin = sideMargin;
                    layoutParams.rightMargin = sideMargin / 2;
                } else {
                    layoutParams.leftMargin = sideMargin / 2;
                    layoutParams.rightMargin = sideMargin;
                }
                if (item.getPosition() >= 2) {
                    layoutParams.topMargin = sideMargin / 2;
                } else {
                    layoutParams.topMargin = 0;
                }
                // Only positions 0 to 3 get a log name; any other position logs an empty name.
                switch (item.getPosition()) {
                    case 0:
                        name = "banner1";
                        break;
                    case 1:
                        name = "banner2";
                        break;
                    case 2:
                        name = "banner3";
                        break;
                    case 3:
                        name = "banner4";
                        break;
                }
                // Small and big banners use different click event codes, and each logs its own
                // impression code on every bind.
                evt = "2030";
                LogService.getInstance().logWithMsg("" + item.getId(), "2031", "", name);
            } else {
                // A big banner takes the full width minus both side margins at 36 percent height;
                // with a 1080 px screen and 30 px margins that is 1020 × 367.
                itemView.setPadding(sideMargin, sideMargin, sideMargin, sideMargin);
                itemView.setBackgroundColor(Color.WHITE);
                width = screenWidth - sideMargin * 2;
                height = (int) (width * 0.36);
                name = item.getName();
                evt = "2028";
                LogService.getInstance().logWithMsg("" + item.getId(), "2029", "", name);
            }
            layoutParams.width = width;
            layoutParams.height = height;
            bannerView.setLayoutParams(layoutParams);
            bannerView.setTag(item.getImageUrl());
            bannerView.setImageDefault(item.getBannerType() == BoardType.BIG_BANNER);
            // Small banners load with the app's no-cache options, and big banners with the
            // loader's default options (null).
            ImageLoader.getInstance().displayImage(item.getImageUrl(), bannerView, item.getBannerType() == BoardType.SMALL_BANNER ? GlobalApp.getInstance().getNoCacheOptions() : null);
            // Final copies so the click listener can log the event chosen for this bind.
            final String clickEvt = evt;
            final String clickName = name;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is always passed to BoardHelper, but the click is logged only when
                    // the link is non-empty.
                    BoardHelper.handleUrl(context, item.getLinkUrl());
                    if (!TextUtils.isEmpty(item.getLinkUrl())) {
                        LogService.getInstance().logWithMsg("" + item.getId(), clickEvt, "", clickName);
                    }
                }
            });
        }
    }

    private class SpecialHolder extends RecyclerView.ViewHolder {
        private View contentView;
        private TextView nameView;
        private TextView descView;
        private BoardImageView imageView;

        public SpecialHolder(View view) {
            super(view);
            contentView = view.findViewById(R.id.item_board_special_content_view);
            nameView = (TextView) view.findViewById(R.id.item_board_special_name_view);
            descView = (TextView) view.findViewById(R.id.item_board_special_des_view);
            imageView = (BoardImageView) view.findViewById(R.id.item_board_special_img_view);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            // The image is 36 percent of the screen width tall, for example 388 px on a 1080 px
            // screen.
            layoutParams.height = (int) (screenWidth * 0.36);
            imageView.setLayoutParams(layoutParams);
        }

        public void bindSpecial(final SpecialItem item) {
            nameView.setText(item.getName());
            if (TextUtils.isEmpty(item.getDescription())) {
                descView.setVisibility(View.GONE);
                descView.setText("");
            } else {
                descView.setText(item.getDescription());
                descView.setVisibility(View.VISIBLE);
            }
            imageView.setTag(item.getImageUrl());
            // The default image is applied first in both branches, so a recycled view never shows
            // the previous item's picture while loading.
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                imageView.setImageDefault(true);
                ImageLoader.getInstance().displayImage(item.getImageUrl(), imageView);
            } else {
                imageView.setImageDefault(true);
            }
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardHelper.handleUrl(context, item.getLinkUrl());
                    if (!TextUtils.isEmpty(item.getLinkUrl())) {
                        LogService.getInstance().logWithMsg("" + item.getId(), "2032", "", item.getName());
                    }
                }
            });
            // The impression is logged every time the row is bound, including rebinds after
            // scrolling.
            LogService.getInstance().logWithMsg("" + item.getId(), "2033", "", item.getName());
        }
    }

    private class TextTagsHolder extends RecyclerView.ViewHolder {
        private FlowTagView tagsView;

        public TextTagsHolder(View view) {
            super(view);
            tagsView = (FlowTagView) view.findViewById(R.id.item_board_txt_tags_view);
        }

        public void bindTags(TagGroup tagGroup) {
            tagsView.setTags(tagGroup.getTags());
        }
    }

    /**
     * Wraps a whole board's books into one horizontally scrolling row.
     */
    private class ScrollBooksItem {
        private List<BoardBookInfo> books;

        ScrollBooksItem(List<BoardBookInfo> books) {
            this.books = books;
        }

        public List<BoardBookInfo> getBooks() {
            return books;
        }
    }

    private class ScrollBooksHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        private int itemWidth;
        private int itemHeight;
        private int leftPadding;
        private int rightPadding;
        private int itemGap;

        public ScrollBooksHolder(View view) {
            super(view);
            // Cells use the same quarter-screen width as the grid. Example with 1080 px: itemGap =
            // (int) 10.26 = 10.
            int firstColumnPadding = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_first_left);
            int hSpace = (int) (screenWidth * 0.031);
            itemWidth = (screenWidth - hSpace * 3 - firstColumnPadding * 2) / 4;
            itemHeight = (int) (itemWidth * 1.4);
            leftPadding = context.getResources().getDimensionPixelSize(R.dimen.board_left);
            rightPadding = context.getResources().getDimensionPixelSize(R.dimen.board_right);
            itemGap = (int) (screenWidth * 0.019 / 2);
            // The root view is a CustomHorizontalScrollView, which receives the swipe-refresh lock
            // here and again on every bind.
            container = (LinearLayout) view.findViewById(R.id.scroll_books_view);
            ((CustomHorizontalScrollView) itemView).setSwipeRefreshEnabledLock(swipeRefreshLocked);
        }

        void bindBooks(List<BoardBookInfo> bookInfos) {
            ((CustomHorizontalScrollView) itemView).setSwipeRefreshEnabledLock(swipeRefreshLocked);
            // Cells are rebuilt on every bind: all old ones are removed and one is inflated per
            // book. The first cell gets the left padding, the last gets the right padding, and a
            // single book gets both.
            container.removeAllViews();
            if (bookInfos != null && !bookInfos.isEmpty()) {
                int size = bookInfos.size();
                for (int i = 0; i < size; i++) {
                    BoardBookInfo bookInfo = bookInfos.get(i);
                    // Inflated without a parent; the layout params given to addView supply the
                    // margins.
                    View view = inflater.inflate(R.layout.item_search_recommend_layout, null, false);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = i == 0 ? leftPadding : itemGap;
                    layoutParams.rightMargin = i == (size - 1) ? rightPadding : itemGap;
                    container.addView(view, layoutParams);
                    view.setBackgroundResource(R.drawable.selector_board_bg);
                    bindBook(view, bookInfo);
                }
            }
            if (scrollResetPending) {
                // Clearing the flag before scrolling means only the first row bound after reset()
                // is rewound.
                scrollResetPending = false;
                ((CustomHorizontalScrollView) itemView).scrollTo(0, 0);
            }
        }

        /**
         * Sizes and centers each cell's views, then applies the shared cover pattern; a book
         * without an id shows an empty, unclickable cell.
         */
        private void bindBook(View itemView, final BoardBookInfo bookInfo) {
            ImageView coverView = (ImageView) itemView.findViewById(R.id.item_search_recommend_iv);
            TextView titleView = (TextView) itemView.findViewById(R.id.item_search_recommend_tv);
            TextView authorView = (TextView) itemView.findViewById(R.id.item_search_author_tv);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            coverView.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams1.width = itemWidth;
            layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
            titleView.setLayoutParams(layoutParams1);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) authorView.getLayoutParams();
            layoutParams2.width = itemWidth;
            layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
            authorView.setLayoutParams(layoutParams2);

            if (!TextUtils.isEmpty(bookInfo.getBookId())) {
                Bitmap bm = ShelfCoverCache.getCached(bookInfo.getCoverUrl());
                if (bm != null && !bm.isRecycled()) {
                    coverView.setTag(bookInfo.getCoverUrl());
                    coverView.setImageBitmap(bm);
                } else {
                    coverView.setTag(bookInfo.getCoverUrl());
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                    if (!TextUtils.isEmpty(bookInfo.getCoverUrl())) {
                        ImageLoader.getInstance().loadImage(bookInfo.getCoverUrl(), imageLoadingListener);
                    }
                }
                titleView.setText(bookInfo.getBookName());
                authorView.setVisibility(View.VISIBLE);
                authorView.setText(bookInfo.getAuthor());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReaderNavigator.openBookDetailInfo(context, bookInfo);
                    }
                });
            } else {
                coverView.setImageBitmap(null);
                titleView.setText("");
                authorView.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }
        }

    }

    /**
     * Footer row model. Its state is changed directly by the footer setters, and its board tells
     * the pager which board the next page belongs to.
     */
    private class LoadMoreItem {
        private int state;
        private BoardItem board;

        public LoadMoreItem(int state, BoardItem board) {
            this.state = state;
            this.board = board;
        }

        public BoardItem getBoard() {
            return board;
        }

        public void update(int state, BoardItem board) {
            this.state = state;
            this.board = board;
        }
    }

    /**
     * The hidden state keeps the footer row in the list but makes it GONE. Any state other than
     * hidden, failed or no-more is drawn as loading, with a white background and the progress bar.
     */
    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        public static final int LOAD_STATE_HIDDEN = 0;
        public static final int LOAD_STATE_LOADING = 1;
        public static final int LOAD_STATE_FAIL = 2;
        public static final int LOAD_STATE_NO_MORE = 3;

        private TextView textView;
        private ProgressBar progressBar;

        public LoadMoreHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.item_load_more_view);
            progressBar = (ProgressBar) view.findViewById(R.id.item_load_more_pg);
        }

        void bind(LoadMoreItem item) {
            if (item.state == LOAD_STATE_HIDDEN) {
                itemView.setVisibility(View.GONE);
            } else if (item.state == LOAD_STATE_FAIL) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                textView.setText(R.string.txt_load_fail);
                progressBar.setVisibility(View.GONE);
            } else if (item.state == LOAD_STATE_NO_MORE) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                textView.setText(R.string.txt_no_more);
                progressBar.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
                textView.setText(R.string.txt_loading);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * BoardAdView draws the ad and reports shown state through adViewListener. Click handling
     * depends on the class of the loaded ad data, and every clickable path ends by queueing a
     * reload of the slot.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        private BoardAdView adView;

        public AdViewHolder(View view) {
            super(view);
            adView = (BoardAdView) view.findViewById(R.id.item_board_ad_view);
        }

        public void bind(AdItem item) {
            adView.bindAd(item, adViewListener);
            if (item != null) {
                if (item.getAdData() != null) {
                    final AdvertData advert = item.getAdvertData();
                    // For the GDT native ad, the SDK receives the click first, and the click is
                    // then reported without an Activity.
                    if (item.getAdData() instanceof NativeADDataRef) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final NativeADDataRef data = (NativeADDataRef) item.getAdData();
                                data.onClicked(v);
                                AdvertTracker.reportClickEvent(null, item.getAdvId(), advert);
                                reportEarnMoneyClick(data.getIconUrl());
                                addPendingLoad(item.getAdvId(), advert.getId());
                            }
                        });
                    } else if (item.getAdData() instanceof AdvertData) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The URL type is stored before the click is handled so
                                    // onAdReturned() can decide whether to re-dispatch. Any
                                    // exception, for example a context that is not an Activity, is
                                    // caught and printed, and no reload is queued.
                                    lastAdUrlType = ((AdvertData) item.getAdData()).getAdUrlType();
                                    AdClickHandler.handleAdExposure((Activity) context, (AdvertData) item.getAdData(), null);
                                    addPendingLoad(item.getAdvId(), advert.getId());
                                } catch (Exception e) {
                                    System.out.print("程序异常~");
                                }
                            }
                        });
                    } else if (item.getAdData() instanceof TtApiAd) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TtApiAd ttAd = (TtApiAd) item.getAdData();
                                AdvertTracker.reportClickEvent((Activity) context, item.getAdvId(), advert);
                                TTApiClient.handleAdClick((Activity) context, ttAd);
                                reportEarnMoneyClick(ttAd.getIconUrl());
                                addPendingLoad(item.getAdvId(), advert.getId());
                            }
                        });
                    } else if (item.getAdData() instanceof NativeResponse) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NativeResponse baiduAd = (NativeResponse) item.getAdData();
                                AdvertTracker.reportClickEvent((Activity) context, item.getAdvId(), advert);
                                baiduAd.handleClick(v);
                                reportEarnMoneyClick(baiduAd.d());
                                addPendingLoad(item.getAdvId(), advert.getId());
                            }
                        });
                    } else if (item.getAdData() instanceof TTBannerAd) {
                        // Row clicks are cleared for this type; clicks arrive through the banner's
                        // interaction listener instead. The reported ad code is the sdk id
                        // followed by a random digit from 0 to 4.
                        itemView.setOnClickListener(null);
                        TTBannerAd ttBannerAd = (TTBannerAd) item.getAdData();
                        ttBannerAd.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int type) {
                                AdvertTracker.reportClickEvent((Activity) context, item.getAdvId(), advert);
                                reportEarnMoneyClick(advert.getSdkId() + new Random().nextInt(5));
                                addPendingLoad(item.getAdvId(), advert.getId());
                            }

                            @Override
                            public void onAdShow(View view, int type) {
                            }
                        });
                        // Choosing a dislike reason empties the ad view, but the ad row stays in
                        // the list.
                        ttBannerAd.setShowDislikeIcon(new TTAdDislike.DislikeInteractionCallback() {
                            @Override
                            public void onSelected(int i, String s) {
                                adView.removeAllViews();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } else {
                        // Ad data of any other class gets no click handling.
                        itemView.setOnClickListener(null);
                    }
                } else {
                    // A slot whose data has not arrived yet is not clickable.
                    itemView.setOnClickListener(null);
                }
            }
        }

        // queues a reload of the clicked ad slot, flushed 2 seconds later
        private void addPendingLoad(String adId, int advertId) {
            // An equal request for the same slot key is already queued, so nothing more is
            // scheduled. Each newly queued key posts its own delayed flush, and the first flush to
            // run sends every entry.
            if (pendingLoads == null) pendingLoads = new ArrayList<>();
            PendingAdLoad p = new PendingAdLoad(adId, advertId);
            if (!pendingLoads.contains(p)) {
                pendingLoads.add(p);
                if (mainHandler != null) mainHandler.postDelayed(flushPendingRunnable, 2 * 1000);
            }
        }

        /**
         * Reports the click only when the host implements EarnStatusProvider and its integral
         * equals AdClickHandler.SOURCE_EARN_MONEY_TASK, passing the host's status and the ad code.
         */
        private void reportEarnMoneyClick(String adCode) {
            if (context instanceof EarnStatusProvider) {
                int integral = ((EarnStatusProvider) context).getIntegral();
                int status = ((EarnStatusProvider) context).getStatus();
                if (integral == AdClickHandler.SOURCE_EARN_MONEY_TASK) {
                    AdClickReporter.reportAdClick(status, 0, 9, adCode);
                }
            }
        }
    }

    private BoardAdView.AdActionListener adViewListener = new BoardAdView.AdActionListener() {
        // an empty key counts as already shown
        @Override
        public boolean hasShown(String adKey) {
            // Returns true when the key is in loadingAdIds. The list allows duplicates and
            // List.remove drops only the first match, so a key marked twice stays shown after one
            // removal.
            return !TextUtils.isEmpty(adKey) ? loadingAdIds.contains(adKey) : true;
        }

        @Override
        public void markShown(String adKey) {
            if (!TextUtils.isEmpty(adKey)) loadingAdIds.add(adKey);
        }

        @Override
        public void onAdLoaded(final AdvertData event) {
            // A positive carousel time schedules a re-dispatch of the same advert after that many
            // seconds, for example 30 gives 30000 ms. pause() cancels it, and resume() does not
            // post it again.
            if (event != null && event.getCarouselTime() > 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.dispatchAdvert(event.getAdvId(), event.getId());
                    }
                }, event.getCarouselTime() * 1000);
            }
        }
    };

    /**
     * One half-width block: the board's title and extra text plus the books behind its covers.
     */
    private class ThreePlusThreeItem {
        private BoardItem board;
        private List<BoardBookInfo> books;

        ThreePlusThreeItem(BoardItem board, List<BoardBookInfo> books) {
            this.board = board;
            this.books = books;
        }

        public BoardItem getBoard() {
            return board;
        }

        public List<BoardBookInfo> getBooks() {
            return books;
        }
    }

    /**
     * Three covers fit in half the screen. Example with a 1080 px screen and padding values of 10,
     * 30 and 15 px: itemWidth = (540 − 20 − 30 − 15) / 3 = 158, height = 221.
     */
    private class ThreePlusThreeHolder extends RecyclerView.ViewHolder {
        private int paddingTop;
        private int paddingLeft;
        private int paddingRight;
        private int paddingBottom;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView cover1;
        private ImageView cover2;
        private ImageView cover3;

        public ThreePlusThreeHolder(View view) {
            super(view);
            view.setBackgroundResource(R.color.gray_fb);
            paddingTop = context.getResources().getDimensionPixelSize(R.dimen.board_book_top);
            paddingLeft = context.getResources().getDimensionPixelSize(R.dimen.board_left);
            paddingRight = context.getResources().getDimensionPixelSize(R.dimen.board_three_plus_three_right);
            paddingBottom = context.getResources().getDimensionPixelSize(R.dimen.board_three_plus_three_bottom);
            int pad = context.getResources().getDimensionPixelSize(R.dimen.board_three_plus_three_padding);
            int itemWidth = (screenWidth / 2 - pad * 2 - paddingLeft - paddingRight) / 3;
            int itemHeight = (int) (itemWidth * 1.4);

            titleView = (TextView) view.findViewById(R.id.board_title_view);
            subtitleView = (TextView) view.findViewById(R.id.item_board_second_title_view);
            cover1 = (ImageView) view.findViewById(R.id.book_cover_view_1);
            cover2 = (ImageView) view.findViewById(R.id.book_cover_view_2);
            cover3 = (ImageView) view.findViewById(R.id.book_cover_view_3);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cover1.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            cover1.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) cover2.getLayoutParams();
            layoutParams1.width = itemWidth;
            layoutParams1.height = itemHeight;
            cover2.setLayoutParams(layoutParams1);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) cover3.getLayoutParams();
            layoutParams2.width = itemWidth;
            layoutParams2.height = itemHeight;
            cover3.setLayoutParams(layoutParams2);
        }

        void bindBooks(final BoardItem board, List<BoardBookInfo> books) {
            itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            if (!TextUtils.isEmpty(board.getTitle())) {
                titleView.setText(board.getTitle());
            } else {
                titleView.setText("");
            }
            if (!TextUtils.isEmpty(board.getExtra())) {
                subtitleView.setText(board.getExtra());
            } else {
                subtitleView.setText("");
            }
            // All three covers are made INVISIBLE first, which keeps their space, and then one is
            // shown for each of the first three books; books after the third are ignored.
            cover1.setVisibility(View.INVISIBLE);
            cover2.setVisibility(View.INVISIBLE);
            cover3.setVisibility(View.INVISIBLE);
            for (int i = 0; i < books.size(); i++) {
                final BoardBookInfo bookInfo = books.get(i);
                ImageView cover = i == 0 ? cover1 : (i == 1 ? cover2 : (i == 2 ? cover3 : null));
                if (cover != null) {
                    cover.setVisibility(View.VISIBLE);
                    if (bookInfo != null && !TextUtils.isEmpty(bookInfo.getBookId())) {
                        Bitmap bm = ShelfCoverCache.getCached(bookInfo.getCoverUrl());
                        if (bm != null && !bm.isRecycled()) {
                            cover.setTag(bookInfo.getCoverUrl());
                            cover.setImageBitmap(bm);
                        } else {
                            cover.setTag(bookInfo.getCoverUrl());
                            cover.setImageBitmap(ShelfCoverCache.getDefaultCover());
                            if (!TextUtils.isEmpty(bookInfo.getCoverUrl())) {
                                ImageLoader.getInstance().loadImage(bookInfo.getCoverUrl(), imageLoadingListener);
                            }
                        }
                        // The click target is the whole block, not a single cover: it opens the
                        // board's subtitle link through BoardHelper.
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BoardHelper.handleUrl(context, board.getSubtitle());
                            }
                        });
                    } else {
                        cover.setImageBitmap(null);
                        itemView.setOnClickListener(null);
                    }
                }
            }

        }
    }

    /**
     * Holds the wrapped list built by addCarousel.
     */
    private class CarouselItem {
        List<BannerEntity> banners;

        CarouselItem(List<BannerEntity> banners) {
            this.banners = banners;
        }

        public List<BannerEntity> getBanners() {
            return banners;
        }
    }

    private class CarouselHolder extends RecyclerView.ViewHolder {
        BoardCarouselBannerView carouselView;

        public CarouselHolder(View view) {
            super(view);
            carouselView = (BoardCarouselBannerView) view;
        }

        void bindBanners(List<BannerEntity> banners) {
            // The board id goes along with the banners, for the carousel view's own use.
            carouselView.setData(banners, boardId);
        }

    }

    /**
     * Only stores the flag; existing horizontal rows pick it up the next time they are bound or
     * created.
     */
    public void setSwipeRefreshLocked(boolean locked) {
        this.swipeRefreshLocked = locked;
    }

    /**
     * Shared by every holder's cover load; the holders' own views are found again by URL tag when
     * a load finishes.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Needs the list parent, a non-empty URI and a live bitmap. The loaded image is turned
            // into a cover through ShelfCoverCache.buildCover even if no view is found to show it.
            if (recyclerParent != null && !TextUtils.isEmpty(imageUri) && (loadedImage != null && !loadedImage.isRecycled())) {
                Bitmap bm = ShelfCoverCache.buildCover(imageUri, loadedImage);
                // findViewWithTag returns the first view under the parent whose tag equals the
                // URL; a view that has since been rebound to another URL is not matched.
                View imageView = recyclerParent.findViewWithTag(imageUri);
                if (imageView != null && imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(bm);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };
}
