/*
 * Shows one book's detail screen as a three-column RecyclerView grid built from a list of mixed
 * row objects: the book header, a text notice ad, the introduction, a banner ad, an optional
 * comment block, the author's other books and a recommendation row. listItems is the master copy,
 * and BookDetailAdapter renders its own copy, so every change has to be pushed with setItems or
 * setItemsRange. loadBookDetail starts the comment request and the detail request together, and
 * firstCommentLoad lets the two replies merge in either order. Posted runnables request the ads
 * and onEventMainThread receives the results; the top-slot native ad takes the first
 * recommendation cell.
 */
package com.ixneren.reader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.ads.view.AdvtisementListBannerView;
import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.dbservice.entity.comment.CommentItem;
import com.ixneren.reader.book.ShelfBookDownloader;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.AdItem;
import com.ixneren.reader.ui.dialog.BindMobileNumber;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.AlwaysMarqueeTextView;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.widget.ExpandableTextView;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.EarnMoneyUtil.*;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.EventBus.EventBusManager;
import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.comment.CommentRequestManager;
import com.ixneren.readerapi.comment.PostChapterCommentActivity;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.entity.BookRecentlyInfo;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.CacheManager;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two comment listener interfaces so it can register with CommentRequestManager and
 * CommentManager. Registration is added in onResume and loadComments. It is removed in onPause,
 * but only while listenComments is true, and again in onDestroy.
 */
public class BookDetailActivity extends AnalyticsSupportedActivity 
    implements View.OnClickListener,
        CommentRequestManager.DetailCommentListener, CommentManager.CommentListener {
    
    /**
     * Key for a Parcelable BookDetail. When it is present, the screen fills its header and shows
     * the bottom bar before the network load returns.
     */
    private static final String EXTRA_BOOK = "extra_book";
    /**
     * Key for a bare book id string, read only when no BookDetail extra was given.
     */
    private static final String EXTRA_BOOK_ID = "extra_book_id";
    /**
     * Column count of the grid. Recommendation and ad cells take one span each, so three fit in a
     * row, and every other row takes all three. It also caps how many recommendations enter the
     * list and drives the padding math in RecommendHolder.
     */
    private static final int SPAN_COUNT = 3;
    /**
     * Ad slot ids passed to AdManager.dispatchAdvert and compared with AdvertData.getAdvId() in
     * onEventMainThread. The top slot feeds the native ad placed in the recommendation row, the
     * middle slot feeds the text notice row and the banner slot feeds the shared banner view.
     */
    private static final String AD_SLOT_TOP = "GG-37";
    private static final String AD_SLOT_MIDDLE = "GG-65";
    private static final String AD_SLOT_BANNER = "GG-14";
    /**
     * View types returned by getItemViewType. A BookDetail reports its own rank, so the same class
     * renders as the header (TYPE_BOOK_DETAIL), a full-width row (TYPE_BOOK_ITEM) or a grid cell
     * (TYPE_RECOMMEND), depending on what setRank was given.
     */
    private static final int TYPE_BOOK_DETAIL = 0x01;
    private static final int TYPE_INTRO = 0x02;
    private static final int TYPE_SECTION = 0x03;
    private static final int TYPE_BOOK_ITEM = 0x04;
    private static final int TYPE_RECOMMEND = 0x05;
    private static final int TYPE_TEXT = 0x06;
    private static final int TYPE_AD_NOTICE = 0x07;
    private static final int TYPE_COMMENTS = 0x08;
    private static final int TYPE_BANNER = 0x09;
    private static final int SORT_FIRST = 0X01;
    private static final int SORT_SECOND = 0X02;
    private static final int SORT_THIRD = 0X03;
    private static final int SORT_FOURTH = 0X04;
    /**
     * Used as the log tag, as the tag passed to ApiRequests.cancelRequest and as the prefix of the
     * page id.
     */
    private static final String TAG = BookDetailActivity.class.getSimpleName();

    private EmptyView emptyView;
    private RecyclerView recyclerView;
    private View bottomBar;

    private BookDetailAdapter adapter;
    /**
     * Master list of row objects in display order. The adapter keeps its own copy, so an edit here
     * stays invisible until setItems or setItemsRange copies it over.
     */
    private List<Object> listItems;
    private BookDetail bookDetail;
    /**
     * Book id used for requests, logging, sharing and comments. When a BookDetail is given, it
     * comes from that object's title field, which parseBookDetail fills from the JSON bookId.
     */
    private String bookId;
    /**
     * Built lazily by onClick from bookDetail the first time a bottom-bar button is pressed, then
     * reused.
     */
    private ShelfBook shelfBook;

    /**
     * isPaused gates the ad runnables and the ad events. isResumed answers the banner listener's
     * isAdReady query.
     */
    private boolean isPaused;
    private boolean isResumed;

    private Handler mainHandler;
    private int screenWidth;
    private Context context;

    private BookRecentlyInfo recentlyReadInfo;
    private CacheManager recentlyReadCache;
    /**
     * Working references into the cached recently-read record, reassigned on every
     * saveRecentlyRead call.
     */
    private LinkedHashMap<String, BookRecentlyInfo.BookRecentlyInfoBean> recentlyReadMap;
    /**
     * Identity marker placed right after the book header. Its row shows the middle-slot text
     * notice and is located with indexOfItem whenever noticeAd changes.
     */
    private AdSlotMarker adSlotMarker;
    private SectionHeader briefHeader,commentHeader;
    /**
     * Comment request parameters passed to CommentRequestManager and PostChapterCommentActivity.
     * loadComments turns the key into "book_" followed by the book id.
     */
    private int commentType = CommentConstants.COMMENT_TYPE.BOOK_TYPE.value;
    private int commentSortType = CommentConstants.SORT_TYPE.HOT_TYPE.value;
    private int commentFunType = CommentConstants.FUN_TYPE.DETAIL_TYPE.value;
    private String commentBookKey = "book_";
    private String userId = "";
    /**
     * Mirrors the show status of the last CommentItem, where non-zero means shown. Section
     * headers, the comment list row and DividerDecoration all read it while binding or laying out.
     */
    private boolean commentsVisible = false;
    /**
     * Set when the watch-more link opens the full comment screen, so that onResume reloads the
     * comments once the user returns.
     */
    private boolean refreshCommentsOnResume = false;
    /**
     * When false, onPause keeps the comment listeners registered. It is cleared just before the
     * post-comment screen opens and set back to true in onResume.
     */
    private boolean listenComments = true;
    private int commentPageStart = 0;
    private int commentPage = 0;
    private int commentPageSize = 10;
    private int commentCount = 0;
    /**
     * Latest comments received in onCommentResult; CommentListHolder shows the first few of them.
     */
    private List<CommentBean> comments = new ArrayList<>();
    /**
     * Settles the race between the detail response and the first comment result. Whichever handler
     * sees it true sets it false, and the handler that runs later merges the comment block into
     * the list.
     */
    private boolean firstCommentLoad = true;
    /**
     * CommentItem kept from a comment result that arrived before the detail response, so the later
     * list rebuild can reuse it.
     */
    private CommentItem commentItem = null;

    /**
     * A single banner view, inflated once and moved between AdBannerHolder rows. Its
     * AdStatusListener updates adPositionCounter.
     */
    private AdvtisementListBannerView bannerAd;
    private AdPositionCounter adPositionCounter;

    /**
     * True while a top-slot request is outstanding, so topAdRunnable does not dispatch again.
     * onEventMainThread or the GDT callbacks clear it.
     */
    private boolean adLoading = false;
    /**
     * Ids from the latest ad events, sent back to AdManager.dispatchAdvert on the next request for
     * the same slot. The top-slot id is -1 until the first top-slot event arrives.
     */
    private int adNativeIdGg65;
    private int adIdGg37 = -1;
    /**
     * Current middle-slot notice; null hides the notice row.
     */
    private AdvertData noticeAd;

    /**
     * List index of the first recommendation cell, or -1 while no recommendation row has been
     * built. recommendCount is the number of cells, real books plus placeholders, that follow from
     * that index.
     */
    private int recommendStartIndex = -1;
    private int recommendCount;
    /**
     * Every parsed recommendation, not just the three that are shown; refreshRecommendations draws
     * from this pool.
     */
    private List<BookDetail> everyoneLookBooks;

    /**
     * Empty class whose single instance serves only as an identity key in listItems for the notice
     * ad row. Its default equals makes indexOf find that exact instance.
     */
    public class AdSlotMarker {

    }

    /**
     * Serves both as the list item for the banner row and as a show counter. position is -1 while
     * no banner is shown and moves up each time one is shown. DividerDecoration reads it to drop
     * the gap above the header that follows the banner row.
     */
    public static class AdPositionCounter {
        public static final int NO_POSITION = -1;
        int position = NO_POSITION;

        /**
         * Starting from NO_POSITION, the first call gives 0, so any shown state differs from -1.
         */
        public void advance() {
            position++;
        }

        public void reset() {
            position = NO_POSITION;
        }

        public int getPosition() {
            return position;
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        isPaused = false;
        // With a BookDetail extra the screen can render at once. Without one, only the id is known
        // and the list stays empty until the response arrives.
        bookDetail = getIntent().getParcelableExtra(EXTRA_BOOK);
        if(bookDetail == null) {
            bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        } else {
            bookId = bookDetail.getTitle();
        }
        // Nothing can be loaded without an id, so the activity closes. Later lifecycle methods
        // check for null on the fields that this early return leaves unset.
        if(TextUtils.isEmpty(bookId)) {
            finish();
            return;
        }
        LogService.getInstance().logWithDid(bookId,"5001","1-1");
        screenWidth = DeviceUtils.getScreenSize().first;
        setContentView(R.layout.act_book_detail_layout);

        // Inflated without a parent because AdBannerHolder.attachBanner attaches it to a row
        // later.
        bannerAd = (AdvtisementListBannerView) LayoutInflater.from(this)
                .inflate(R.layout.item_book_detail_ad_banner_layout, null);
        bannerAd.setAdViewListener(new AdStatusListener() {
            @Override
            public boolean isAdReady() {
                // The banner shows only while the activity is resumed.
                return isResumed;
            }

            @Override
            public void onAdShown() {
                // Notifies the banner row and the row after it, because the following section
                // header's top gap depends on adPositionCounter and has to be laid out again. The
                // trailing spacer counts in getItemCount, so index + 2 <= count means a next
                // position exists; otherwise only the banner row is refreshed.
                adPositionCounter.advance();
                int index = adapter.indexOfItem(adPositionCounter);
                if (0 <= index) {
                    if (index + 2 <= adapter.getItemCount()) {
                        adapter.notifyItemRangeChanged(index, 2);
                    } else {
                        adapter.notifyItemChanged(index);
                    }
                }
            }

            @Override
            public void onAdClosed() {
                // Resetting to NO_POSITION brings back the normal gap above the next header, which
                // is why the same two-row refresh follows.
                adPositionCounter.reset();
                int index = adapter.indexOfItem(adPositionCounter);
                if (0 <= index) {
                    if (index + 2 <= adapter.getItemCount()) {
                        adapter.notifyItemRangeChanged(index, 2);
                    } else {
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        });
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBar.setTitle(R.string.txt_book_detail);
        titleBar.setLeftDrawable(R.drawable.icon_back);
        titleBar.setRightDrawable(R.drawable.icon_share);
        titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(int id) {
                // Only the right icon with id 0 starts sharing. buildShareValues returns null when
                // no detail has been loaded.
                if(id == 0) {
                    LogService.getInstance().logWithDid(bookId,"2200","1-2");
                    Intent intent = new Intent( new Intent(BookDetailActivity.this,
                            SocialShareActivity.class));
                    intent.putExtra("share", "bookDetail");
                    intent.putExtra("content_value", buildShareValues());
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                }
            }
        });
        bottomBar = findViewById(R.id.book_detail_bottom);
        findViewById(R.id.book_detail_to_download_view).setOnClickListener(this);
        findViewById(R.id.book_detail_to_read_view).setOnClickListener(this);
        findViewById(R.id.book_detail_to_volume_view).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.book_detail_list_view);
        GridLayoutManager layoutManager = new GridLayoutManager(this, SPAN_COUNT);
        // getSpanSize runs only during layout, and by then adapter has been assigned below.
        // Recommendation cells, whether books or AdItems, take one of the three spans. Every other
        // row, including the trailing spacer with type -1, takes the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                return type == TYPE_RECOMMEND ? 1 : SPAN_COUNT;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration());
        // A zero change duration avoids a cross-fade when rows are rebound in place through
        // notifyItemChanged or notifyItemRangeChanged.
        recyclerView.getItemAnimator().setChangeDuration(0);

        adapter = new BookDetailAdapter();
        recyclerView.setAdapter(adapter);

        // These instances have to exist before any rows are added, because the list stores them by
        // identity and later lookups rely on indexOf.
        adSlotMarker = new AdSlotMarker();
        adPositionCounter = new AdPositionCounter();
        listItems = new ArrayList<>();
        everyoneLookBooks = new ArrayList<>();

        if(bookDetail == null) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
            // Marks the passed book as the header row. handleBookDetailResponse rebuilds this same
            // prefix, then adds the comments and the book lists.
            bookDetail.setRank(TYPE_BOOK_DETAIL);
            listItems.add(bookDetail);
            listItems.add(adSlotMarker);
            if (briefHeader == null) {
                briefHeader = createBriefHeader();
            }
            listItems.add(briefHeader);
            listItems.add(new SectionText(bookDetail.getIsbn(), TYPE_INTRO));
            listItems.add(adPositionCounter);
            adapter.setItems(listItems);
        }
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        // Only the network-related empty states retry; other states ignore the tap.
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                switch (type) {
                case NET_ERR:
                case NO_NET:
                    loadBookDetail(bookId);
                    break;
                default:
                    break;
                }
            }
        });
        // Created after the early-return check, so a null handler also shows that onCreate did not
        // finish. onDestroy relies on this.
        mainHandler = new Handler(Looper.getMainLooper());
        // Unregistered in onDestroy.
        EventBusManager.getInstance().register(this);
        // Starts both the comment request and the detail request; see loadBookDetail.
        loadBookDetail(bookId);
        recentlyReadCache = CacheManager.get(GlobalApp.getInstance());
    }
    
    /**
     * Requests the first page of comments for this book in the current sort order. A user with a
     * positive id replaces userId. A null user gets a login toast and no request is sent. A user
     * whose id is not positive goes ahead with the previous userId, which starts out empty.
     */
    private void loadComments() {
        if(!TextUtils.isEmpty(bookId)){
            commentBookKey = "book_" + bookId;
            AccountData mUser = GlobalApp.getInstance().getUser_2();
            if (mUser != null && mUser.getId() > 0) {
                userId = String.valueOf(mUser.getId());
            }else if(mUser == null) {
                ToastUtil.showText("请先登录！");
                return;
            }
            // Registers for the detail callbacks before sending the request, so that a fast reply
            // is not missed.
            CommentRequestManager.getInstance().addDetailListener(this);

            CommentRequestManager.getInstance().requestComments(CommentConstants.FUN_TYPE.DETAIL_TYPE.value, commentBookKey, userId,
                    commentPage, commentPageSize, commentSortType);
        }else {
            ToastUtil.showText(context.getString(R.string.comment_param_error));
        }
    }

    /**
     * Orders a copy of comments by thumbs-up count or by date. Both comparators sort ascending,
     * and the final reverse turns that into highest count first or latest date first. A copy with
     * fewer than two entries is left unchanged. With an unrecognised sort value, the copy is only
     * reversed.
     */
    public void sortComments(final int sort) {
        List<CommentBean> temp = new ArrayList<CommentBean>();
        temp.clear();
        temp.addAll(comments);
        if(temp != null && 2 <= temp.size()){
            if(CommentConstants.SORT_TYPE.HOT_TYPE.value == sort){
                Collections.sort(temp, new Comparator<CommentBean>() {
                    public int compareByHot(CommentBean lhs, CommentBean rhs) {
                        return lhs.getThumbupCount()-rhs.getThumbupCount();
                    }

                    @Override
                    public int compare(CommentBean commentBean, CommentBean t1) {
                        return compareByHot(commentBean, t1);
                    }
                });
            }else if(CommentConstants.SORT_TYPE.TIME_TYPE.value == sort){
                Collections.sort(temp, new Comparator<CommentBean>() {
                    public int compareByTime(CommentBean lhs, CommentBean rhs) {
                        return lhs.getDate().compareTo(rhs.getDate());
                    }

                    @Override
                    public int compare(CommentBean commentBean, CommentBean t1) {
                        return compareByTime(commentBean,t1);
                    }
                });
            }
            Collections.reverse(temp);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		isResumed = true;
        isPaused = false;
        if (bannerAd != null) {
            bannerAd.resume();
        }
        scheduleAdRefresh(AD_SLOT_TOP, 0);
        scheduleAdRefresh(AD_SLOT_MIDDLE, 0);
        CommentRequestManager.getInstance().addDetailListener(this);
        CommentManager.getInstance().addListener(this);
        if(refreshCommentsOnResume) {
            refreshCommentsOnResume = false;
            loadComments();
        }
        listenComments = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
        isPaused = true;
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (listenComments){
            CommentRequestManager.getInstance().removeDetailListener(this);
            CommentManager.getInstance().removeListener(this);
        }
	}

    /**
     * Uses the fields as parseBookDetail stored them: author holds the book name, wrapped in title
     * brackets; isbn holds the introduction; summary holds the cover image URL; and the landing
     * URL is built from the id kept in title. Returns null when no detail has been loaded.
     */
    private ContentValues buildShareValues() {
        ContentValues values = null;
        if (bookDetail != null){
            values = new ContentValues();
            values.put("share_title", "《" + bookDetail.getAuthor()  + "》");
            values.put("share_desc", bookDetail.getIsbn());
            values.put("share_contenturl", bookDetail.getSummary());
            values.put("share_targeturl", UrlManager.getShareLandingUrl(bookDetail.getTitle()));
            values.put("share_bookId", bookId);
        }
        return values;
    }

    private SectionHeader createBriefHeader() {
         return new SectionHeader(getString(R.string.txt_book_brief), TYPE_SECTION);
    }

    /**
     * Type 4 marks the comment header for SectionHeaderHolder. The count string is formatted from
     * commentCount when the header is created, so the header is recreated whenever the count may
     * have changed.
     */
    private SectionHeader createCommentHeader() {
        return new SectionHeader(getString(R.string.txt_book_comment),
                getString(R.string.txt_book_comment_count, commentCount),
                4);
    }

	/**
	 * Shows the loading state, starts the comment request, then queues the detail request. When
	 * offline it shows the no-network state instead, and tapping that state retries.
	 * firstCommentLoad is reset before loadComments so the two replies can merge in either order.
	 */
	private void loadBookDetail(final String id) {
        if(DeviceUtils.isOnline()) {
            showLoading();
            // The book id is sent in the path's query string; the form map and the query map are
            // both null.
            UrlRequest req = new UrlRequest(
                    UrlManager.UrlConfig.getBookDetailApi().getDomainName(),
                    0) {
                @Override
                public String getPath() {
                    return UrlManager.UrlConfig.getBookDetailApi().getRequestAddress() + "?bookid=" + id;
                }

                @Override
                public Map<String, String> getFormParamsMap() {
                    return null;
                }

                @Override
                public Map<String, String> getQueryParamsMap() {
                    return null;
                }
            };

            firstCommentLoad = true;
            loadComments();

            DataRequest<String> request = new DataRequest<>(
                    String.class, new ResponseListener<String>(){

                        @Override
                        public void onResponse(String response, RequestDataException errorMsg) {
                            // The response may arrive after the user has left, so nothing is
                            // touched once the activity is finishing.
                            if(!isFinishing()) {
                                handleBookDetailResponse(response);
                            }
                        }
                    }, req);
            ApiRequests.cancelRequest(TAG);
            ApiRequests.addRequest(request);
        } else {
            emptyView.show(EmptyView.EmptyViewType.NO_NET);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the code/msg/data envelope. Any failure (empty body, a code other than SUCCESS,
     * missing data or a JSON error) shows the error empty state when nothing is displayed yet. If
     * an earlier detail is still on screen, the failure shows only a toast.
     */
    private void handleBookDetailResponse(String resp) {
        if(!isFinishing()) {
            dismissLoading();
            if(TextUtils.isEmpty(resp)) {
                if(bookDetail == null) {
                    emptyView.showState(EmptyView.EmptyViewType.NET_ERR, -1, getString(R.string.txt_load_fail), "");
                    recyclerView.setVisibility(View.GONE);
                } else {
                    ToastUtil.show(R.string.txt_load_fail);
                }
            } else {
                try {
                    JSONObject json = new JSONObject(resp);
                    String code = JsonUtil.getString(json, "code");
                    if("SUCCESS".equals(code)) {
                        String msg = JsonUtil.getString(json, "msg");
                        JSONObject obj = JsonUtil.getJsonObject(json, "data");
                        if(obj == null) {
                            if(bookDetail == null) {
                                emptyView.showState(EmptyView.EmptyViewType.NET_ERR, -1,
                                        TextUtils.isEmpty(msg) ? getString(R.string.txt_load_fail) : msg, "");
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                ToastUtil.show(R.string.txt_load_fail);
                            }
                            return;
                        }
                        JSONObject detailObj = JsonUtil.getJsonObject(obj,"bookVo");
                        BookDetail newDetail = parseBookDetail(detailObj);
                        if(newDetail != null) {
                            // Recorded as recently read before the list is rebuilt.
                            saveRecentlyRead(newDetail);
                        }
                        if(newDetail != null) {
                            synchronized (listItems) {
                                bookDetail = newDetail;
                                bookDetail.setRank(TYPE_BOOK_DETAIL);

                                bottomBar.setVisibility(View.VISIBLE);
                                // The list is rebuilt from scratch in a fixed order: header,
                                // notice marker, intro header and text, banner counter, then the
                                // optional comments, the author's other books and the
                                // recommendations. onCommentResult inserts comments right after
                                // adPositionCounter, so this order matters.
                                listItems.clear();
                                listItems.add(bookDetail);
                                listItems.add(adSlotMarker);
                                if(briefHeader == null) {
                                    briefHeader = createBriefHeader();
                                }
                                listItems.add(briefHeader);
                                listItems.add(new SectionText(bookDetail.getIsbn(), TYPE_INTRO));
                                listItems.add(adPositionCounter);

                                // If the comments have not answered yet, a header and an empty
                                // CommentItem hold their place for onCommentResult to replace. If
                                // the comments answered first, the stored item is added only when
                                // its show status is non-zero.
                                if (firstCommentLoad) {
                                    commentHeader = createCommentHeader();
                                    listItems.add(commentHeader);
                                    listItems.add(new CommentItem());
                                    firstCommentLoad = false;
                                } else if (null != commentItem) {
                                    commentsVisible = (0 != commentItem.getShowStatus());
                                    if (commentsVisible) {
                                        commentHeader = createCommentHeader();
                                        listItems.add(commentHeader);
                                        listItems.add(commentItem);
                                    }

                                }

                                // The author's other books get a type-1 header and one full-width
                                // row each. score keeps each book's index in the source array.
                                JSONArray arr = JsonUtil.getJsonArray(obj, "otherBookList");
                                if(arr != null && 0 < arr.length()) {
                                    listItems.add(new SectionHeader(getString(R.string.txt_author_other_books), 1));
                                    BookDetail bd;
                                    for (int i = 0, size = arr.length(); i < size; i++) {
                                        bd = parseBookDetail(arr.getJSONObject(i));
                                        if(bd != null) {
                                            bd.setRank(TYPE_BOOK_ITEM);
                                            bd.setScore(i);
                                            listItems.add(bd);
                                        }
                                    }
                                }

                                // Every parsed recommendation goes into the pool, but only the
                                // first SPAN_COUNT enter the list, starting at
                                // recommendStartIndex.
                                arr = JsonUtil.getJsonArray(obj,"everyoneLookBookList");
                                if(arr != null && 0 < arr.length()) {
                                    everyoneLookBooks.clear();
                                    listItems.add(new SectionHeader(getString(R.string.txt_everyone_look), 2));
                                    recommendStartIndex = -1;
                                    recommendCount = 0;
                                    BookDetail detail;
                                    for (int i = 0, size = arr.length(); i < size; i++) {
                                        detail = parseBookDetail(arr.getJSONObject(i));
                                        if(detail != null) {
                                            everyoneLookBooks.add(detail);
                                            detail.setScore(i);
                                            detail.setRank(TYPE_RECOMMEND);
                                            if(recommendCount < SPAN_COUNT) {
                                                if(recommendStartIndex == -1) {
                                                    recommendStartIndex = listItems.size();
                                                }
                                                listItems.add(detail);
                                                recommendCount++;
                                            }
                                        }
                                    }
                                    // Each blank's score is the next cell index. For example, one
                                    // real book with score 0 gets blanks with scores 1 and 2,
                                    // which RecommendHolder binds as empty middle and right cells.
                                    // Once the row has at least one cell, the top-slot ad is
                                    // requested for it.
                                    if(0 < recommendCount && recommendCount <= 3) {
                                        // pad the recommendation row with empty placeholders
                                        for(int i = recommendCount; i < 3; i++) {
                                            detail = new BookDetail();
                                            detail.setScore(recommendCount);
                                            detail.setRank(TYPE_RECOMMEND);
                                            listItems.add(detail);
                                            recommendCount++;
                                        }
                                        scheduleAdRefresh(AD_SLOT_TOP,0);
                                    }
                                }

                                if (adapter != null) {
                                    adapter.setItems(listItems);
                                }
                            }
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // The banner is refreshed after every successful load, retries
                            // included.
                            bannerAd.refresh();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when the code is not SUCCESS or when parsing threw.
                if(bookDetail == null) {
                    emptyView.showState(EmptyView.EmptyViewType.NET_ERR, -1, getString(R.string.txt_load_fail), "");
                    recyclerView.setVisibility(View.GONE);
                } else {
                    ToastUtil.show(R.string.txt_load_fail);
                }
            }
        }
    }

    /**
     * Adds the book to the cached recently-read map under its id and writes the record back. Past
     * 50 entries, the first entry in iteration order is dropped; for example, a new 51st book
     * evicts one entry, leaving 50. The book is then removed and put again so that it sits last in
     * insertion order as the newest entry.
     */
    private void saveRecentlyRead(BookDetail detail) {
        recentlyReadInfo = (BookRecentlyInfo) recentlyReadCache.getAsObject("recently_read");
        if (recentlyReadInfo == null) {
            recentlyReadInfo = new BookRecentlyInfo();
        }
        BookRecentlyInfo.BookRecentlyInfoBean bean = new BookRecentlyInfo.BookRecentlyInfoBean();
        // Follows parseBookDetail's mapping: author holds the book name, publisher the author
        // name, summary the cover URL, isbn the introduction, coverUrl the word count and status
        // the category color.
        bean.setType(detail.getCategory());
        bean.setCover(detail.getSummary());
        bean.setName(detail.getAuthor());
        bean.setAuthor(detail.getPublisher());
        bean.setBookId(detail.getTitle());
        bean.setSummary(detail.getIsbn());
        bean.setWords(detail.getCoverUrl());
        bean.setTypeColor(detail.getStatus());
        recentlyReadMap = recentlyReadInfo.getMap();
        recentlyReadInfo.getMap().put(bean.getBookId(), bean);
        if (recentlyReadMap.size() > 50) {
            // drop the oldest entry
            String oldestKey = null;
            int count = 0;
            for (Map.Entry<String, BookRecentlyInfo.BookRecentlyInfoBean> entry : recentlyReadMap.entrySet()) {
                if (count == 0) {
                    oldestKey = entry.getKey();
                    count++;
                }
            }
            recentlyReadMap.remove(oldestKey);
        }
        if (recentlyReadMap.containsKey(bean.getBookId())) {
            recentlyReadMap.remove(bean.getBookId());
        }
        recentlyReadMap.put(bean.getBookId(), bean);
        recentlyReadCache.put("recently_read", recentlyReadInfo);
    }

    /**
     * Copies JSON fields into BookDetail setters whose names do not match their content: title
     * gets bookId, publisher gets authorName, summary gets bookImg, bookType gets bookStatue,
     * author gets bookName, isbn gets introduction, tag gets updateDate and coverUrl gets
     * wordCount. It returns null only when the object is null; missing keys get whatever
     * JsonUtil.getString returns for them.
     */
    private BookDetail parseBookDetail(JSONObject obj) {
        if(obj == null) return null;
        BookDetail bd = new BookDetail();
        bd.setTitle(JsonUtil.getString(obj, "bookId"));
        bd.setPublisher(JsonUtil.getString(obj, "authorName"));
        bd.setSummary(JsonUtil.getString(obj, "bookImg"));
        bd.setBookType(JsonUtil.getString(obj,"bookStatue"));
        bd.setAuthor(JsonUtil.getString(obj, "bookName"));
        bd.setCategory(JsonUtil.getString(obj,"categoryName"));
        bd.setIsbn(JsonUtil.getString(obj,"introduction"));
        bd.setTag(JsonUtil.getString(obj, "updateDate"));
        // Only values that start with '#' are parsed. Color.parseColor throws
        // IllegalArgumentException on bad input; that is caught, and status is left unset.
        String color = JsonUtil.getString(obj, "categoryColor");
        if(!TextUtils.isEmpty(color) && color.startsWith("#")) {
            try {
                bd.setStatus(Color.parseColor(color.trim()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bd.setCoverUrl(JsonUtil.getString(obj,"wordCount"));
        return bd;
    }

    @Override
    public String getPageId() {
        return TAG + "_" + hashCode();
    }

	@Override
    public void onClick(View v) {
        if(shelfBook == null && bookDetail != null) {
            long id = -1;
            try {
                id = Long.parseLong(bookDetail.getTitle());
            } catch (NumberFormatException e) {
                WvLogger.e(TAG, "format book id error:" + e);
            } catch (NullPointerException e2) {
                WvLogger.e(TAG, "format book id error:" + e2);
            }
            if(id != -1) {
                shelfBook = new ShelfBook(id);
                shelfBook.setAuthorName(bookDetail.getPublisher());
                shelfBook.setBookName(bookDetail.getAuthor());
                shelfBook.setBookImgUrl(bookDetail.getSummary());
                shelfBook.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                shelfBook.setBookId(bookDetail.getTitle());
            }
        }
        if(shelfBook == null) {
            ToastUtil.show(R.string.txt_loading_book_detail);
            return;
        }
        switch (v.getId()) {
        case R.id.book_detail_to_volume_view:
            ReaderNavigator.openChapterContent(this, shelfBook);
            break;
        case R.id.book_detail_to_download_view:
            LogService.getInstance().logWithDid(shelfBook.getBookId(),"5043","1-1");
            ShelfBookDownloader.downloadBook(this, shelfBook);
            break;
        case R.id.book_detail_to_read_view:
            LogService.getInstance().logWithDid(shelfBook.getBookId(),"5042","1-1");
            ReaderNavigator.openChapter(this, shelfBook, null);
            break;
        default:
            break;
        }
	}

    /**
     * Removing the pending runnable first merges repeated calls into one request. A negative delay
     * posts at once; zero or more posts after that many milliseconds. The top slot is scheduled
     * only once the recommendation row has cells, since its ad replaces one of them. Unknown ids,
     * an offline device and a cleared handler are ignored.
     */
    private void scheduleAdRefresh(String adId, long delay) {
        if (DeviceUtils.isOnline() && null != mainHandler) {
            if (AD_SLOT_TOP.equals(adId) && 0 < recommendCount) {
                mainHandler.removeCallbacks(topAdRunnable);
                if (0 <= delay) {
                    mainHandler.postDelayed(topAdRunnable, delay);
                } else {
                    mainHandler.post(topAdRunnable);
                }
            } else if (AD_SLOT_MIDDLE.equals(adId)) {
                mainHandler.removeCallbacks(middleAdRunnable);
                if (0 <= delay) {
                    mainHandler.postDelayed(middleAdRunnable, delay);
                } else {
                    mainHandler.post(middleAdRunnable);
                }
            }
        }
    }

    /**
     * Sets adLoading before dispatching, so a second run before the answer arrives does nothing.
     */
    private Runnable topAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (DeviceUtils.isOnline()
                    && !isPaused
                    && !adLoading) {
                adLoading = true;
                AdManager.dispatchAdvert(AD_SLOT_TOP, adIdGg37);
            }
        }
    };

    /**
     * The middle slot has no in-flight guard, so every run that passes the checks dispatches
     * again.
     */
    private Runnable middleAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (DeviceUtils.isOnline() && !isPaused) {
                AdManager.dispatchAdvert(AD_SLOT_MIDDLE, adNativeIdGg65);
            }
        }
    };

    /**
     * Ad results arrive as events. Every slot ignores them while this screen is paused or
     * finishing, except that a top-slot result while paused still clears adLoading.
     */
    public void onEventMainThread(AdvertData data) {
        if (!isFinishing()) {
            if (!isPaused && null != data) {
                if (AD_SLOT_TOP.equals(data.getAdvId())) {
                    // Remembers the id to send with the next top-slot dispatch.
                    adIdGg37 = data.getId();
                    if (data.isVisiable()) {
                        final AdItem item = new AdItem(AD_SLOT_TOP);
                        item.setId(data.getId());
                        item.setAdId(data.getAdId());
                        item.setAdvertData(data);
                        // Only ad type 4 from a GDT SDK id leads to a native load, and adLoading
                        // stays true until loadGdtAd's callbacks clear it. Every other top-slot
                        // outcome clears the flag right away, so the next refresh can run.
                        if (data.getAdType() != 4) {
                            adLoading = false;
                        } else {
                            if ("GDT".equals(data.getSdkId())
                                    || data.getSdkId().startsWith("GDT_SDK")) {
                                loadGdtAd(item);
                            } else {
                                adLoading = false;
                            }
                        }
                    } else {
                        adLoading = false;
                    }
                } else if (AD_SLOT_MIDDLE.equals(data.getAdvId())) {
                    // Only visible data of type 2 is shown as a notice; anything else clears
                    // noticeAd. In both cases the marker row is rebound so AdNoticeHolder can show
                    // or hide itself. The show report is sent only when the marker row is present.
                    if (data.isVisiable() && data.getAdType() == 2) {
                        adNativeIdGg65 = data.getId();
                        noticeAd = data;
                        final int position = adapter.indexOfItem(adSlotMarker);
                        if (position >= 0) {
                            adapter.notifyItemChanged(position);
                            AdvertTracker.reportShow(null, data.getAdvId(), data);
                        }
                    } else {
                        noticeAd = null;
                        final int position = adapter.indexOfItem(adSlotMarker);
                        if (position >= 0) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                } else if (AD_SLOT_BANNER.equals(data.getAdvId())) {
                    // Banner data goes straight to the shared banner view, whose listener then
                    // updates the banner row.
                    bannerAd.showBanner(data);
                }
            } else if (null != data && AD_SLOT_TOP.equals(data.getAdvId())) {
                adLoading = false;
            }
        }
    }

    /**
     * Resolves the GDT ad id and app key through AdManager, falling back to string resources when
     * either is empty, then requests one native ad. Every callback except onADStatusChanged clears
     * adLoading. When ads load, the first one is attached to the item and placed in the
     * recommendation row. An empty list, no ad or an error is reported as a failure, and the error
     * callbacks pass 2 and 1 respectively to logSdkResponse.
     */
    private void loadGdtAd(final AdItem item) {
        String adId = AdManager.getAdField(
                item.getAdvertData().getSdkId(), item.getAdId());
        String gdtAppId = AdManager.getAdAppKey(
                item.getAdvertData().getSdkId());
        if (gdtAppId.isEmpty()) {
            gdtAppId = getString(R.string.gdt_app_id);
        }
        if (adId.isEmpty()) {
            adId = getString(R.string.gdt_detail_h5_id);
        }
        if (!TextUtils.isEmpty(adId)) {
            AdvertTracker.reportLoadDetail(item.getAdId(), "GDT",
                    item.getId(), adId, gdtAppId);
            NativeAD nad = new NativeAD(this,
                    gdtAppId, adId, new NativeAD.NativeAdListener() {
                        @Override
                        @SuppressLint("DefaultLocale")
                        public void onNoAD(AdError adError) {
                            adLoading = false;
                            AdvertTracker.reportFail(item.getAdId(),
                                    item.getAdvertData());
                            if (null != adError) {
                                WvLogger.e(TAG, String.format(
                                        "showGDT, error code: %d, error msg: %s",
                                        adError.getErrorCode(),
                                        adError.getErrorMsg()));
                                AdvertTracker.logSdkResponse(item.getAdId(), "GDT",
                                        2, adError.getErrorCode() + "");
                            }
                        }

                        @Override
                        public void onADLoaded(List<NativeADDataRef> list) {
                            adLoading = false;
                            if (!isFinishing()) {
                                if (null != list && !list.isEmpty()) {
                                    // fill view with real ad
                                    NativeADDataRef adData = list.get(0);
                                    item.setNativeData(adData);
                                    replaceAdInList(item);
                                } else {
                                    AdvertTracker.reportFail(item.getAdId(),
                                            item.getAdvertData());
                                }
                            }
                        }

                        @Override
                        public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                        }

                        @Override
                        @SuppressLint("DefaultLocale")
                        public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                            adLoading = false;
                            AdvertTracker.reportFail(item.getAdId(),
                                    item.getAdvertData());
                            if (null != adError) {
                                WvLogger.e(TAG, String.format(
                                        "showGDT, error code: %d, error msg: %s",
                                        adError.getErrorCode(),
                                        adError.getErrorMsg()));
                                AdvertTracker.logSdkResponse(item.getAdId(), "GDT",
                                        1, adError.getErrorCode() + "");
                            }
                        }
                    });
            nad.loadAD(1);
        }
    }

    /**
     * Puts the native ad into the first recommendation cell. If an ad is already there, it is
     * swapped; otherwise the books shift one column right and the last cell is dropped. For
     * example, with books A, B and C at scores 0, 1 and 2, A and B get scores 1 and 2, C is
     * removed, and the row becomes ad, A, B.
     */
    private void replaceAdInList(AdItem item) {
        if (0 < recommendStartIndex && 0 < recommendCount) {
            boolean hasAd = listItems.get(recommendStartIndex)
                    instanceof AdItem;
            if (hasAd) {
                listItems.remove(recommendStartIndex);
            } else {
                for (int i = recommendStartIndex, score = 1;
                     i < recommendStartIndex + recommendCount - 1;
                     i++, score++) {
                    BookDetail detail = (BookDetail) listItems.get(i);
                    detail.setScore(score);
                }
                listItems.remove(recommendStartIndex + recommendCount - 1);
            }
            listItems.add(recommendStartIndex, item);
            // Only the recommendation cells are rebound; the cell count is unchanged because one
            // item was removed and one added.
            adapter.setItemsRange(listItems, recommendStartIndex, recommendCount);
        }
    }

    /**
     * Refills the recommendation cells with books drawn at random, without repeats, from the full
     * pool and numbers them 0, 1, 2 in cell order. A pool smaller than the row leaves the
     * remaining cells untouched; a pool of two fills only cells 0 and 1. Since an ad in the first
     * cell is replaced by a book, a new top-slot request is scheduled unless one is already in
     * flight.
     */
    private void refreshRecommendations() {
        if (null != everyoneLookBooks && !everyoneLookBooks.isEmpty()) {
            if (0 < recommendStartIndex) {
                List<BookDetail> tmp = new ArrayList<>();
                tmp.addAll(everyoneLookBooks);
                Random rnd = new Random();
                for (int i = recommendStartIndex, j = 0;
                     i < recommendStartIndex + recommendCount;
                     i++) {
                    if (tmp.isEmpty()) break;
                    listItems.remove(i);
                    int aux = rnd.nextInt(tmp.size());
                    BookDetail book = tmp.remove(aux);
                    book.setScore(j++);
                    listItems.add(i, book);
                }
                tmp.clear();
                adapter.setItemsRange(listItems, recommendStartIndex, recommendCount);
                if (!adLoading) {
                    scheduleAdRefresh(AD_SLOT_TOP, 0);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy2();
        }
        super.onDestroy();
        bookDetail = null;
        shelfBook = null;
        if (listItems != null) {
            listItems.clear();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
            EventBusManager.getInstance().unregister(this);
        }
        if (adapter != null) {
            adapter.clearItems();
        }
        CommentRequestManager.getInstance().removeDetailListener(this);
        CommentManager.getInstance().removeListener(this);
    }

    /**
     * Removes the comment header and the first CommentItem found. The loop stops right after the
     * removal, because iterating on over a modified ArrayList would throw
     * ConcurrentModificationException. A negative position does nothing.
     */
    private void removeCommentItems(int adSlotPosition) {
        if (adSlotPosition >= 0) {
            if (listItems.contains(commentHeader)) listItems.remove(commentHeader);
            for (Object o : listItems) {
                if (o instanceof CommentItem) {
                    listItems.remove(o);
                    break;
                }
            }
        }
    }

    @Override
    public void doGotComments(boolean success, int innerCode, List<CommentBean> comments) {

    }

    @Override
    public void doPosted(boolean success, String id, String allTotalComments, String allTotalUsers,
                         String todayTotalUsers){

    }

    @Override
    public void doThumbupOrNoComment(boolean success, int operate, String message) {
        // When operate is 0, the optional message is shown and the comments are reloaded, which
        // refreshes both the count and the list.
        if (0 == operate) {
            if (!TextUtils.isEmpty(message)) ToastUtil.showText(message);
            loadComments();
        }
    }

    @Override
    public void doWriteComment(boolean success, int innerCode,String message) {
        // Reloads the comments after any write result, successful or not.
        loadComments();
    }

    @Override
    public void onCommentResult(boolean success, CommentItem commentItem) {
        synchronized (listItems) {
            comments.clear();
            if(null != commentItem){
                if (null != commentItem.getData()) {
                    comments.addAll(commentItem.getData());
                    commentCount = commentItem.getCount();
                }
                commentsVisible = (0 != commentItem.getShowStatus());
            }

            if (firstCommentLoad) {
                firstCommentLoad = false;
                this.commentItem = commentItem;
            } else {
                int index = listItems.indexOf(adPositionCounter);
                if (0 <= index && commentsVisible) {
                    removeCommentItems(index);
                    commentHeader = createCommentHeader();
                    listItems.add(index + 1, commentHeader);
                    listItems.add(index + 2, commentItem);
                    adapter.setItemsRange(listItems, index + 1, listItems.size() - index - 1);
                }
            }


        }
    }

    /**
     * Renders a private copy of listItems plus one trailing spacer row. Each row's type comes from
     * the object's class, or from the rank for a BookDetail, and each holder binds only when the
     * item has the matching class.
     */
    private class BookDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> items = new ArrayList<>();
        private LayoutInflater inflater;

        BookDetailAdapter() {
            this.inflater = LayoutInflater.from(BookDetailActivity.this);
        }

        /**
         * Replaces the copy and redraws every row.
         */
        void setItems(List<Object> objs) {
            items.clear();
            if(objs != null && !objs.isEmpty()) {
                items.addAll(objs);
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the whole copy but announces only the given range as changed, so positions
         * outside the range are expected to hold the same objects as before.
         */
        void setItemsRange(List<Object> objs, int start, int count) {
            items.clear();
            if (objs != null && !objs.isEmpty()) {
                items.addAll(objs);
            }
            notifyItemRangeChanged(start, count);
        }

        /**
         * Called from onDestroy. No notify follows.
         */
        void clearItems() {
            items.clear();
        }

        /**
         * Searches with equals, which for the marker and counter classes means identity.
         */
        int indexOfItem(Object o) {
            return items.indexOf(o);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if(viewType == TYPE_BOOK_DETAIL) {
                v = inflater.inflate(R.layout.item_book_detail_layout, parent, false);
                return new BookInfoHolder(v);
            } else if(viewType == TYPE_INTRO) {
                v = inflater.inflate(R.layout.book_brief_introduction,parent,false);
                return new IntroHolder(v);
            } else if(viewType == TYPE_BOOK_ITEM) {
                v = inflater.inflate(R.layout.item_search_result_layout, parent, false);
                return new SearchResultHolder(v);
            } else if(viewType == TYPE_RECOMMEND) {
                v = inflater.inflate(R.layout.item_search_recommend_layout,parent,false);
                return new RecommendHolder(v);
            } else if(viewType == TYPE_SECTION) {
                v = inflater.inflate(R.layout.item_board_title_comment_layout, parent, false);
                return new SectionHeaderHolder(v);
            } else if(viewType == TYPE_TEXT) {
                v = inflater.inflate(R.layout.item_book_detail_vip_layout,parent,false);
                return new PlainTextHolder(v);
            } else if(viewType == TYPE_AD_NOTICE) {
                v = inflater.inflate(R.layout.ad_text_layout, parent, false);
                return new AdNoticeHolder(v);
            } else if(viewType == TYPE_COMMENTS) {
                v = inflater.inflate(R.layout.book_comment_list_layout, parent, false);
                return new CommentListHolder(v);
            } else if (viewType == TYPE_BANNER) {
                v = inflater.inflate(R.layout.ad_banner_layout, parent, false);
                return new AdBannerHolder(v);
            }
            v = new View(BookDetailActivity.this);
            return new EmptyHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The last position is the spacer and has no item behind it.
            if (position < getItemCount() - 1) {
                Object item = items.get(position);
                if (holder instanceof BookInfoHolder && item instanceof BookDetail) {
                    ((BookInfoHolder) holder).bindDetail((BookDetail) item);
                } else if (holder instanceof SectionHeaderHolder && item instanceof SectionHeader) {
                    ((SectionHeaderHolder) holder).bindHeader((SectionHeader) item);
                } else if (holder instanceof SearchResultHolder && item instanceof BookDetail) {
                    ((SearchResultHolder) holder).bindBook((BookDetail) item);
                } else if (holder instanceof RecommendHolder) {
                    // A recommendation cell holds either a book or, after replaceAdInList, an
                    // AdItem.
                    if (item instanceof BookDetail) {
                        ((RecommendHolder) holder).bindBook((BookDetail) item);
                    } else if (item instanceof AdItem) {
                        ((RecommendHolder) holder).bindAd((AdItem) item);
                    }
                } else if (holder instanceof IntroHolder && item instanceof SectionText) {
                    ((IntroHolder)holder).setText(((SectionText)item).getText());
                } else if(holder instanceof PlainTextHolder && item instanceof SectionText) {
                    ((PlainTextHolder)holder).setText(((SectionText)item).getText());
                } else if (holder instanceof AdNoticeHolder) {
                    ((AdNoticeHolder) holder).bindNotice();
                } else if (holder instanceof CommentListHolder && item instanceof CommentItem) {
                    ((CommentListHolder)holder).bindComments((CommentItem) item);
                } else if (holder instanceof AdBannerHolder && item instanceof AdPositionCounter) {
                    ((AdBannerHolder) holder).attachBanner();
                }
            }
        }

        @Override
        public int getItemCount() {
            // The extra position past the items gives the list a bottom spacer row with a fixed
            // minimum height.
            return items == null ? 0 : items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // AdItem shares TYPE_RECOMMEND with the recommendation books, so an ad fills a grid
            // cell. SectionText carries its own type, which is TYPE_INTRO for the introduction.
            if (position < 0 || position >= getItemCount() - 1) return -1;
            Object o = items.get(position);
            return (o instanceof BookDetail ? ((BookDetail) o).getRank() :
                    o instanceof SectionHeader ? TYPE_SECTION :
                            o instanceof SectionText ? ((SectionText) o).getType() :
                                    o instanceof AdItem ? TYPE_RECOMMEND :
                                            o instanceof AdSlotMarker ? TYPE_AD_NOTICE :
                                                    o instanceof CommentItem ? TYPE_COMMENTS :
                                                            o instanceof AdPositionCounter ? TYPE_BANNER :
                                                                    -1);
        }

        private class BookInfoHolder extends RecyclerView.ViewHolder {
            ImageView statusView;
            TextView nameView;
            TextView authorView;
            TextView updateView;
            TextView wordsView;
            ImageView coverView;

            BookInfoHolder(View itemView) {
                super(itemView);
                coverView = (ImageView) itemView.findViewById(R.id.book_detail_cover_view);
                statusView = (ImageView) itemView.findViewById(R.id.book_detail_status_view);
                nameView = (TextView) itemView.findViewById(R.id.book_detail_name_view);
                authorView = (TextView) itemView.findViewById(R.id.book_detail_author_view);
                updateView = (TextView) itemView.findViewById(R.id.book_detail_upd_view);
                wordsView = (TextView) itemView.findViewById(R.id.book_detail_words_view);
            }

            void bindDetail(BookDetail detail) {
                // The cover URL, kept in summary, becomes the view tag so imageLoadingListener can
                // find this view when the download finishes. A cached cover shows at once;
                // otherwise the default cover stays until the download completes.
                coverView.setTag(detail.getSummary());
                if(TextUtils.isEmpty(detail.getSummary())) {
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                } else {
                    Bitmap cached = ShelfCoverCache.getCached(detail.getSummary());
                    if(cached != null) {
                        coverView.setImageBitmap(cached);
                    } else {
                        coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                        ImageLoader.getInstance().loadImage(
                                detail.getSummary(), imageLoadingListener);
                    }
                }
                nameView.setText(detail.getAuthor());
                authorView.setText(detail.getPublisher());
                // Falls back to a fixed placeholder string when no update date is present.
                updateView.setText(
                        getString(R.string.txt_upd_time,
                                TextUtils.isEmpty(detail.getTag()) ? "暂无" : detail.getTag()));
                wordsView.setText(detail.getCoverUrl());
                // isBookType chooses between the end status icon and the serial status icon.
                if(detail.isBookType()) {
                    statusView.setImageResource(R.drawable.icon_book_end);
                } else {
                    statusView.setImageResource(R.drawable.icon_book_serial);
                }
            }
        }

        /**
         * Shows up to maxVisibleComments comments, a no-comment message when the count is 0, and a
         * watch-more link when there are more comments than fit. The row starts collapsed and
         * expands only in bindComments while commentsVisible is true.
         */
        private class CommentListHolder extends RecyclerView.ViewHolder  {
            private LinearLayout emptyContainer;
            private LinearLayout watchMoreView;
            private LinearLayout commentListContainer;
            /**
             * Upper limit of comments shown inline, and also the threshold for the watch-more
             * link.
             */
            private final int maxVisibleComments = 3;

            CommentListHolder(View itemView) {
                super(itemView);
                emptyContainer = (LinearLayout) itemView.
                        findViewById(R.id.ll_empty_book_comment);
                commentListContainer = (LinearLayout) itemView.
                        findViewById(R.id.book_comment_list_ll);
                watchMoreView = (LinearLayout) itemView.findViewById(R.id.ll_book_comment_watch_more_view);
                // For example, commentCount 5 exceeds 3, so the link shows; with 3 or fewer the
                // link is hidden.
                if (maxVisibleComments < commentCount) {
                    watchMoreView.setVisibility(View.VISIBLE);
                } else{
                    watchMoreView.setVisibility(View.GONE);
                }

                setVisible(false);

                watchMoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogService.getInstance().logWithDid(bookId,"5044","1-2");
                        // Flags a reload so that likes or new comments made on the full comment
                        // screen show up after returning.
                        refreshCommentsOnResume = true;
                        Intent intent = new Intent(BookDetailActivity.this, BookCommentActivity.class);
                        intent.putExtra("bookId", bookId);
                        startActivity(intent);
                    }
                });
            }

            void bindComments(CommentItem item){
                if (BookDetailActivity.this.commentsVisible) {
                    setVisible(true);
                    // With zero comments, the container is cleared and holds a single centered
                    // message.
                    if (0 == commentCount) {
                        TextView commentNoView = new TextView(BookDetailActivity.this);
                        commentNoView.setGravity(Gravity.CENTER);
                        commentNoView.setBackgroundColor(getResources().getColor(R.color.white));
                        commentNoView.setHeight(DeviceUtils.dpToPx(80));
                        commentNoView.setTextColor(getResources().getColor(R.color.gray_999));
                        commentNoView.setTextSize(15.0f);
                        commentNoView.setText(getString(R.string.comment_no));
                        emptyContainer.removeAllViews();

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        params.topMargin = 5;
                        params.bottomMargin = 0;
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                        emptyContainer.addView(commentNoView, params);
                    } else {
                        int size = 0;
                        List<CommentBean> tempComment = new ArrayList<>();
                        List<CommentBean> commentAll = new ArrayList<>();
                        commentAll.clear();
                        if (comments != null) {
                            commentAll.addAll(comments);
                            sortComments(CommentConstants.SORT_TYPE.HOT_TYPE.value);
                        }
                        if (null != commentAll && 0 < commentAll.size()) {
                            tempComment.clear();
                            // Keeps at most the first three comments, in the order they were
                            // received.
                            if (maxVisibleComments >= commentAll.size()) {
                                tempComment.addAll(commentAll);
                            } else {
                                for (int i = 0; i < maxVisibleComments; i++) {
                                    tempComment.add(commentAll.get(i));
                                }
                            }
                        }

                        if(null != tempComment){
                            size = tempComment.size();
                        }
                        // The list container is cleared before rebinding so that a recycled row
                        // does not stack old comments.
                        commentListContainer.removeAllViews();
                        LayoutInflater inflater = LayoutInflater.from(BookDetailActivity.this);
                        for (int i = 0; i < size; i++) {
                            ViewGroup oneComment = (ViewGroup) inflater.inflate(R.layout.item_book_commnet_layout, null);
                            ImageView commentUserIcon = (ImageView) oneComment.findViewById(R.id.iv_comment_user);
                            TextView commentUserView = (TextView) oneComment.findViewById(R.id.comment_user_view);
                            TextView commentDateView = (TextView) oneComment.findViewById(R.id.comment_user_date);
                            ExpandableTextView expTv = (ExpandableTextView) oneComment.findViewById(R.id.etv);
                            expTv.setShrinkOrExpandState(0);
                            LinearLayout commentThumbup = (LinearLayout) oneComment.findViewById(R.id.rl_comment_Thumbup_view);
                            final ImageView commentThumbupIcon = (ImageView) oneComment.findViewById(R.id.iv_comment_Thumbup);
                            final TextView commentThumbupView = (TextView) oneComment.findViewById(R.id.comment_Thumbup_view);
                            final CommentBean mCommentBean = tempComment.get(i);
                            commentThumbup.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if(!DeviceUtils.isOnline()){
                                        ToastUtil.show(R.string.txt_network_exception);
                                        return;
                                    }

                                    // Follows the same login rule as loadComments: a null user
                                    // gets a toast and the tap is aborted; a positive id updates
                                    // userId.
                                    AccountData mUser = GlobalApp.getInstance().getUser_2();
                                    if (mUser != null && mUser.getId() > 0) {
                                        userId = String.valueOf(mUser.getId());
                                    }else if(mUser == null) {
                                        ToastUtil.showText("请先登录！");
                                        return;
                                    }

                                    boolean isRead = false;
                                    // Toggles the like locally before calling the server. Liking
                                    // adds one to the count; unliking subtracts one but never goes
                                    // below 0. isRead is true only for a new like and is passed on
                                    // to thumbupComment.
                                    if (CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value == mCommentBean.getThumbupStatus()) {
                                        isRead = true;
                                        mCommentBean.setThumbupStatus(CommentConstants.THUMBUP_STATUS.THUMBUP.value);
                                        mCommentBean.setThumbupCount(mCommentBean.getThumbupCount() + 1);

                                        commentThumbupIcon.setImageResource(R.drawable.icon_thumbup1x);
                                        commentThumbupView.setTextColor(context.getResources().getColor(R.color.icon_thumbup_FF9B00));
                                    } else if (CommentConstants.THUMBUP_STATUS.THUMBUP.value == mCommentBean.getThumbupStatus()){
                                        mCommentBean.setThumbupStatus(CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value);
                                        int thumbupcount = mCommentBean.getThumbupCount()> 0 ? (mCommentBean.getThumbupCount() - 1) : 0;
                                        mCommentBean.setThumbupCount(thumbupcount);

                                        commentThumbupIcon.setImageResource(R.drawable.icon_no_thumbup1x);
                                        commentThumbupView.setTextColor(context.getResources().getColor(R.color.gray_999));
                                    }
                                    // Sent after the local toggle, with the comment id, the
                                    // current userId and the target id.
                                    CommentManager.getInstance().thumbupComment(isRead, String.valueOf(mCommentBean.getCommentId()), userId, mCommentBean.getTargetId());
                                    commentThumbupView.setText(String.valueOf(mCommentBean.getThumbupCount()));
                                }
                            });
                            // Logo paths are relative and get the image server URL in front.
                            // Comments with no user or no logo show the default header image.
                            if (null != mCommentBean.getUser() && !TextUtils.isEmpty(mCommentBean.getUser().getLogo())) {
                                ImageLoader.getInstance().displayImage(UrlManager.getImgServerUrl() + mCommentBean.getUser().getLogo(),
                                        commentUserIcon, GlobalApp.getInstance().getHeaderOptions());
                            } else {
                                commentUserIcon.setImageResource(R.drawable.img_slider_header);
                            }
                            String userName = "";
                            if (null == mCommentBean.getUser()) {
                                userName = "";
                            } else if (!TextUtils.isEmpty(userId) && userId.equals(mCommentBean.getUser().getId())) {
                                userName = "我";
                            } else {
                                userName = mCommentBean.getUser().getNickName();
                            }
                            commentUserView.setText(TextUtils.isEmpty(userName) ? "" : userName);
                            commentDateView.setText(String.valueOf(mCommentBean.getDate()));
                            expTv.setText(mCommentBean.getContent());
                            if (CommentConstants.THUMBUP_STATUS.THUMBUP.value == mCommentBean.getThumbupStatus()) {
                                commentThumbupIcon.setImageResource(R.drawable.icon_thumbup1x);
                                commentThumbupView.setTextColor(getResources().getColor(R.color.icon_thumbup_FF9B00));
                            } else if (CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value == mCommentBean.getThumbupStatus()){
                                mCommentBean.setThumbupStatus(0);
                                commentThumbupIcon.setImageResource(R.drawable.icon_no_thumbup1x);
                                commentThumbupView.setTextColor(getResources().getColor(R.color.gray_999));
                            }
                            // Negative counts are shown as 0.
                            commentThumbupView.setText(String.valueOf(mCommentBean.getThumbupCount() > 0 ? mCommentBean.getThumbupCount() : 0));


                            commentListContainer.addView(oneComment);
                            emptyContainer.removeAllViews();
                            if (0 == i) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT);
                                params.topMargin = 5;
                                params.bottomMargin = 0;
                                params.leftMargin = 0;
                                params.rightMargin = 0;
                                emptyContainer.addView(commentListContainer, params);
                            } else {
                                emptyContainer.addView(commentListContainer);
                            }
                            emptyContainer.addView(watchMoreView);
                        }
                        if (maxVisibleComments < commentCount) {
                            watchMoreView.setVisibility(View.VISIBLE);
                        } else{
                            watchMoreView.setVisibility(View.GONE);
                        }

                    }
                }
            }

            /**
             * Collapsing to zero height with GONE removes the row's space while keeping it in the
             * adapter; expanding restores wrap-content height.
             */
            void setVisible(boolean visible) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                if (visible) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    itemView.setVisibility(View.VISIBLE);
                } else {
                    itemView.setVisibility(View.GONE);
                    layoutParams.height = 0;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                itemView.setLayoutParams(layoutParams);
            }
        }

        /**
         * Shows the middle-slot notice as a marquee line next to an animated icon. A tap opens the
         * ad and schedules a new middle-slot request after 2000 ms.
         */
        private class AdNoticeHolder extends RecyclerView.ViewHolder {
            AlwaysMarqueeTextView noticeText;
            ImageView noticeIcon;
            AnimationDrawable noticeAnimation;

            public AdNoticeHolder(View itemView) {
                super(itemView);
                noticeText = (AlwaysMarqueeTextView) itemView.findViewById(R.id.adv_notice_content);
                noticeIcon = (ImageView) itemView.findViewById(R.id.adv_notice_icon_view);
                // The cast fails when the icon drawable is not an AnimationDrawable. The exception
                // is caught and noticeAnimation stays null, which setVisible checks for.
                try {
                    noticeAnimation = (AnimationDrawable) noticeIcon.getDrawable();
                    noticeAnimation.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setVisible(false);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while there is no notice. When offline, a network toast
                        // appears but the click is still passed to AdClickHandler.
                        if (null != noticeAd) {
                            if (!DeviceUtils.isOnline()) {
                                ToastUtil.show(R.string.txt_network_exception);
                            }
                            AdClickHandler.handleAdClick(BookDetailActivity.this,
                                    noticeAd, null);
                            scheduleAdRefresh(noticeAd.getAdvId(), 2000);
                            AdvertTracker.reportClickEvent(null, noticeAd.getAdvId(),
                                    noticeAd);
                        }
                    }
                });
            }

            void bindNotice() {
                if (null != noticeAd) {
                    setVisible(true);
                    // The text comes from the ad's getSdkId value. Scrolling stops and restarts
                    // 2000 ms later through mainHandler, so the marquee begins from the start
                    // after each bind.
                    noticeText.setText(noticeAd.getSdkId());
                    noticeText.stopScroll();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            noticeText.resetScroll();
                        }
                    }, 2000);
                } else {
                    setVisible(false);
                }
            }

            /**
             * A hidden notice keeps a 10 dp height and stops the icon animation; a shown notice
             * wraps its content and starts the animation.
             */
            void setVisible(boolean visible) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                if (visible) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    itemView.setVisibility(View.VISIBLE);
                    if (null != noticeAnimation) noticeAnimation.start();
                } else {
                    itemView.setVisibility(View.GONE);
                    layoutParams.height = DeviceUtils.dpToPx(10);
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    if (null != noticeAnimation) noticeAnimation.stop();
                }
                itemView.setLayoutParams(layoutParams);
            }
        }

        /**
         * Binds every section header. The header's own type picks the action: 2 gets the
         * recommendation refresh action, 4 gets the write-comment action and the count, and any
         * other type gets no action.
         */
        class SectionHeaderHolder extends RecyclerView.ViewHolder {
            View iconView;
            TextView titleView;
            TextView countView;
            TextView actionView;
            private int topPadding;

            void setVisible(boolean visible) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                if (visible) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    itemView.setVisibility(View.VISIBLE);
                } else {
                    itemView.setVisibility(View.GONE);
                    layoutParams.height = 0;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                itemView.setLayoutParams(layoutParams);
            }

            SectionHeaderHolder(View itemView) {
                super(itemView);
                topPadding = BookDetailActivity.this.getResources()
                        .getDimensionPixelSize(
                                R.dimen.board_book_top);
                iconView = itemView.findViewById(R.id.item_board_title_icon_view);
                titleView = (TextView) itemView.findViewById(R.id.item_board_title_view);
                countView = (TextView) itemView.findViewById(R.id.item_board_title_count_view);
                actionView = (TextView) itemView.findViewById(R.id.item_board_title_action_view);
            }
            
            void bindHeader(SectionHeader header) {
                // A recycled holder may have been collapsed while bound to a hidden comment
                // header, so every bind first makes it visible again.
                setVisible(true);
                itemView.setBackgroundColor(getResources().getColor(R.color.white));
                // Uses board_book_top for both the top and right padding; a visible comment header
                // later adds 5 px at the bottom.
                itemView.setPadding(0, topPadding, topPadding, 0);
                if(header.getType() == TYPE_SECTION) {
                    iconView.setVisibility(View.GONE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(header.getTitle());
                if(header.getType() == 2) {
                    actionView.setVisibility(View.VISIBLE);
                    actionView.setText("换一换");
                    Drawable icon = getResources().getDrawable(R.drawable.icon_board_refresh);
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    actionView.setCompoundDrawables(null, null, icon, null);
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reshuffles the recommendation cells from the pool.
                            refreshRecommendations();
                        }
                    });
                } else if (4 == header.getType()) {
                    // While comments are hidden, the comment header collapses just like the
                    // comment list row.
                    if (commentsVisible) {
                        setVisible(true);
                        actionView.setVisibility(View.VISIBLE);
                        actionView.setText(getString(R.string.comment_write));
                        actionView.setTextColor(getResources().getColor(R.color.write_comment));
                        actionView.setTextSize(15.0f);
                        actionView.setCompoundDrawables(null, null, null, null);
                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LogService.getInstance().logWithDid(bookId, "5044", "1-1");

                                // Writing needs a signed-in user with a bound mobile number;
                                // otherwise the user gets a login toast or the bind dialog.
                                AccountData mUser = GlobalApp.getInstance().getUser_2();
                                if(mUser == null){
                                    ToastUtil.showText("请先登录！");
                                } else if (!mUser.isBind()) {
                                    BindMobileNumber bindNumber = BindMobileNumber.newInstance(bookId);
                                    bindNumber.showInActivity(BookDetailActivity.this);
                                } else {
                                    if (context != null && !TextUtils.isEmpty(bookId)){
                                        if (commentBookKey.startsWith("book_")) {
                                            commentType = CommentConstants.COMMENT_TYPE.BOOK_TYPE.value;
                                        }

                                        commentBookKey = "book_" + bookId;
                                        String chapterId = "-1";
                                        // The chapter id defaults to -1. The first earn-integral
                                        // item with type 6 and status 1 supplies its pack value
                                        // instead, which then goes through Integer.valueOf.
                                        List<EarnIntegralItem> availableItems = EarnIntegralManager.getInstance().getAllItems();
                                        if (availableItems != null) {
                                            for (EarnIntegralItem item : availableItems) {
                                                if (item != null && "6".equalsIgnoreCase(item.getType())) {
                                                    if ("1".equalsIgnoreCase(item.getStatus())) {
                                                        chapterId = item.getPack();
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // With listenComments false, onPause keeps the comment
                                        // listeners registered while the post screen is shown.
                                        // refreshCommentsOnResume is cleared because
                                        // doWriteComment reloads the comments when a write result
                                        // arrives.
                                        refreshCommentsOnResume = false;
                                        listenComments = false;
                                        startActivity(PostChapterCommentActivity.newIntent(context,
                                                bookId, Integer.valueOf(chapterId), commentType, commentSortType, commentFunType, commentBookKey));
                                    }

                                    if (context instanceof Activity) {
                                        ((Activity) context).overridePendingTransition(
                                                R.anim.anim_myself, R.anim.anim_myself);
                                    }
                                }
                            }
                        });
                    }else {
                        setVisible(false);
                    }
                } else {
                    actionView.setVisibility(View.GONE);
                }
                // Only a visible comment header shows the count, formatted from the current
                // commentCount at bind time.
                if (4 == header.getType() && commentsVisible) {
                    itemView.setPadding(0, topPadding, topPadding, 5);
                    countView.setText(getString(R.string.txt_book_comment_count, commentCount));
                    countView.setVisibility(View.VISIBLE);
                } else {
                    countView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Backs the trailing spacer row and any unknown type, giving it the board_book_top minimum
         * height.
         */
        class EmptyHolder extends RecyclerView.ViewHolder {
            EmptyHolder(View itemView) {
                super(itemView);
                itemView.setMinimumHeight(BookDetailActivity.this.getResources()
                        .getDimensionPixelSize(
                                R.dimen.board_book_top));
            }
        }

        /**
         * The root of the inflated layout is itself the TextView.
         */
        private class PlainTextHolder extends RecyclerView.ViewHolder {
            TextView textView;

            PlainTextHolder(View v) {
                super(v);
                textView = (TextView) v;
            }

            void setText(String text) {
                textView.setText(text);
            }
        }

        private class IntroHolder extends RecyclerView.ViewHolder {
            ExpandableTextView introView;
            IntroHolder(View v) {
                super(v);
                introView = (ExpandableTextView) v.findViewById(R.id.etv);
                // Width matches the parent, and height wraps the expandable text.
                v.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            }

            void setText(String text) {
                introView.setText(text);
            }
        }

        private class RecommendHolder extends RecyclerView.ViewHolder {
            ImageView coverView;
            TextView titleView;
            TextView authorView;
            private int topPadding;
            private int leftPadding;
            private int rightPadding;
            private int innerPadding;
            RecommendHolder(View v) {
                super(v);
                topPadding = BookDetailActivity.this.getResources()
                        .getDimensionPixelSize(R.dimen.board_book_top);
                v.setBackgroundResource(R.color.gray_fb);
                leftPadding = BookDetailActivity.this.context.getResources().
                        getDimensionPixelSize(R.dimen.search_keyword_first_left);
                rightPadding = leftPadding;
                // The gap on each side of a cell is half of 6.9% of the screen width, truncated
                // twice. For example, 1080 px gives (int)74.52 = 74, then 37.
                innerPadding = (int) (screenWidth * 0.069) / 2;

                // Cell width subtracts two inner gaps for each interior column boundary plus both
                // outer paddings, then divides by SPAN_COUNT. For example, 1080 px with an inner
                // gap of 37 and outer paddings of 30 gives (1080 - 148 - 60) / 3 = 290, and the
                // cover height below becomes (int)(290 * 1.4) = 406.
                int width = (screenWidth - innerPadding * 2 * (SPAN_COUNT - 1) -
                        leftPadding - rightPadding) / SPAN_COUNT;
                coverView = (ImageView) v.findViewById(R.id.item_search_recommend_iv);
                titleView = (TextView) v.findViewById(R.id.item_search_recommend_tv);
                authorView = (TextView) v.findViewById(R.id.item_search_author_tv);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverView.getLayoutParams();
                params.width = width;
                params.height = (int) (params.width * 1.4);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                coverView.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                params.width = width;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                titleView.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) authorView.getLayoutParams();
                params.width = width;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                authorView.setLayoutParams(params);
            }

            /**
             * Padding depends on the cell's score. Score modulo 3 equal to 0 is the left column
             * with the outer left padding, 2 is the right column with the outer right padding, and
             * 1 gets inner gaps on both sides. Scores below 3 are in the first row and get the top
             * padding. A blank title marks a padding placeholder that shows nothing and is not
             * clickable.
             */
            void bindBook(final BookDetail book) {
                boolean firstRow = book.getScore() < SPAN_COUNT;
                int left = innerPadding;
                int right = innerPadding;
                if(book.getScore() % SPAN_COUNT == 0) {
                    left = leftPadding;
                } else if((book.getScore() % SPAN_COUNT) == (SPAN_COUNT - 1)) {
                    right = rightPadding;
                }
                itemView.setPadding(left, firstRow ? topPadding : 0,
                        right,topPadding);
                if(!TextUtils.isEmpty(book.getTitle())) {
                    Bitmap cached = ShelfCoverCache.getCached(book.getSummary());
                    if(cached != null && !cached.isRecycled()) {
                        coverView.setTag(book.getSummary());
                        coverView.setImageBitmap(cached);
                    } else {
                        coverView.setTag(book.getSummary());
                        coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                        if(!TextUtils.isEmpty(book.getSummary())) {
                            ImageLoader.getInstance().loadImage(book.getSummary(),imageLoadingListener);
                        }
                    }

                    titleView.setText(book.getAuthor());
                    authorView.setVisibility(View.VISIBLE);
                    authorView.setText(book.getPublisher());

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ReaderNavigator.openBookDetailInfo(BookDetailActivity.this, book);
                        }
                    });
                } else {
                    coverView.setImageBitmap(null);
                    titleView.setText("");
                    authorView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                }
            }

            /**
             * Laid out as a first-column cell. On every bind, onExposured reports the impression
             * to the native SDK and reportShow reports it to the app tracker.
             */
            void bindAd(final AdItem item) {
                itemView.setPadding(leftPadding, topPadding, innerPadding, topPadding);
                String imgUrl = null, title = null;
                if (item.getNativeData() instanceof NativeADDataRef) {
                    NativeADDataRef adData = (NativeADDataRef) item.getNativeData();
                    imgUrl = adData.getImgUrl();
                    title = adData.getTitle();
                    adData.onExposured(itemView);
                }
                AdvertTracker.reportShow(null, item.getAdId(),
                        item.getAdvertData());
                Bitmap cached = ShelfCoverCache.getCached(imgUrl);
                if (cached != null && !cached.isRecycled()) {
                    coverView.setTag(imgUrl);
                    coverView.setImageBitmap(cached);
                } else {
                    coverView.setTag(imgUrl);
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                    if (!TextUtils.isEmpty(imgUrl)) {
                        ImageLoader.getInstance().loadImage(imgUrl,imageLoadingListener);
                    }
                }
                titleView.setText(title);
                authorView.setVisibility(View.VISIBLE);
                authorView.setText("");
                // Clicks go to the SDK and to the tracker, then topAdRunnable is posted after 2000
                // ms to request a new top ad. The runnable's own checks on pause state, network
                // and adLoading still apply.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.getNativeData() instanceof NativeADDataRef) {
                            ((NativeADDataRef) item.getNativeData()).onClicked(view);
                        }
                        AdvertTracker.reportClickEvent(null, item.getAdvertData().getAdvId(),
                                item.getAdvertData());
                        if (mainHandler != null) {
                            mainHandler.postDelayed(topAdRunnable, 2000);
                        }
                    }
                });
            }
        }

        /**
         * Full-width row for the author's other books. Its fields follow parseBookDetail's
         * mapping, and the category color stored in status tints both the category label and its
         * rounded border.
         */
        private class SearchResultHolder extends RecyclerView.ViewHolder {
            ImageView coverView;
            TextView titleView;
            TextView authorView;
            TextView wordsView;
            TextView typeView;
            TextView summaryView;

            SearchResultHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundResource(R.drawable.selector_board_bg);
                coverView = (ImageView) itemView.findViewById(R.id.search_result_cover_view);
                titleView = (TextView) itemView.findViewById(R.id.search_result_title_view);
                authorView = (TextView) itemView.findViewById(R.id.search_result_author_view);
                wordsView = (TextView) itemView.findViewById(R.id.search_result_words_view);
                typeView = (TextView) itemView.findViewById(R.id.search_result_type_view);
                summaryView = (TextView) itemView.findViewById(R.id.search_result_summary_view);
            }

            void bindBook(final BookDetail book) {
                Bitmap cached = ShelfCoverCache.getCached(book.getSummary());
                if(cached != null && !cached.isRecycled()) {
                    coverView.setTag(book.getSummary());
                    coverView.setImageBitmap(cached);
                } else {
                    coverView.setTag(book.getSummary());
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                    if(!TextUtils.isEmpty(book.getSummary())) {
                        ImageLoader.getInstance().loadImage(book.getSummary(),imageLoadingListener);
                    }
                }

                titleView.setText(book.getAuthor());

                authorView.setText(book.getPublisher());

                wordsView.setText(book.getCoverUrl());
                wordsView.setBackgroundDrawable(BoardHelper
                        .createRoundedBorder(Color.parseColor("#999999")));

                typeView.setText(book.getCategory());
                typeView.setTextColor(book.getStatus());
                typeView.setBackgroundDrawable(BoardHelper
                        .createRoundedBorder(book.getStatus()));

                summaryView.setText(book.getIsbn());

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReaderNavigator.openBookDetailInfo(BookDetailActivity.this, book);
                    }
                });
            }
        }

        /**
         * Hosts the one shared banner view. A view can have only one parent, so attachBanner
         * detaches it from the row that held it before adding it here; Android would throw
         * IllegalStateException otherwise.
         */
        private class AdBannerHolder extends RecyclerView.ViewHolder {
            LinearLayout container;

            AdBannerHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView;
            }

            void attachBanner() {
                if (bannerAd.getParent() instanceof ViewGroup) {
                    final ViewGroup parentGroup = (ViewGroup) bannerAd.getParent();
                    if (null != parentGroup) {
                        parentGroup.removeView(bannerAd);
                    }
                }
                container.removeAllViews();
                container.addView(bannerAd);
            }
        }
    }

    /**
     * Text row item whose type chooses between the intro holder and the plain-text holder.
     */
    private class SectionText {
        String text;
        int type;

        SectionText(String text, int type) {
            this.text = text;
            this.type = type;
        }

        int getType() {
            return type;
        }

        String getText() {
            return text;
        }
    }

    /**
     * Header row item. Its type is not a view type; it picks the action in SectionHeaderHolder (2
     * for refresh, 4 for comments), and every SectionHeader renders as TYPE_SECTION.
     */
    private class SectionHeader {
        String title;
        int type;
        String count;
        
        SectionHeader(String title, int type) {
            this.title = title;
            this.type = type;
        }

        SectionHeader(String title, String count, int type) {
            this.title = title;
            this.count = count;
            this.type = type;
        }
        
        int getType() {
            return type;
        }
        
        String getTitle() {
            return title;
        }

        public String getCount() {
            return count;
        }
    }

    /**
     * Adds a 10 dp gap above section headers and draws a 1 px divider line under each row of the
     * author's other books.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {
        private Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int itemSpacing = DeviceUtils.dpToPx(10);

        DividerDecoration() {
            dividerPaint.setStyle(Paint.Style.FILL);
            dividerPaint.setColor(GlobalApp.getInstance()
                    .getResources().getColor(R.color.gray_e3));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int type = adapter.getItemViewType(position);
            int parentType = -1;
            // parentType is the type of the row above, or -1 for the first row.
            if (position > 0) {
                parentType = adapter.getItemViewType(position - 1);
            }

            if (type == TYPE_SECTION) {
                // No gap is added after a notice row (a hidden notice already keeps 10 dp), after
                // a hidden comment list, or after a banner row while a banner is shown.
                if ((parentType == TYPE_AD_NOTICE)
                        || (parentType == TYPE_COMMENTS && !commentsVisible)
                        || (parentType == TYPE_BANNER && adPositionCounter.getPosition() != AdPositionCounter.NO_POSITION)) {
                    outRect.top = 0;
                } else {
                    outRect.top = itemSpacing;
                }
            } else {
                outRect.top = 0;
            }
            if (type == TYPE_BOOK_ITEM) {
                // The 1 px bottom offset leaves room for the line drawn in onDraw.
                outRect.bottom = 1;
            } else {
                outRect.bottom = 0;
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
                View item = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(item);
                int type = adapter.getItemViewType(position);
                if (type == TYPE_BOOK_ITEM) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                            item.getLayoutParams();
                    // Draws across the full width of the RecyclerView just below each row of the
                    // author's other books, inside the offset reserved in getItemOffsets.
                    c.drawLine(parent.getLeft(), item.getBottom() + params.bottomMargin,
                            parent.getRight(), item.getBottom() + params.bottomMargin + 1,
                            dividerPaint);
                }
            }
        }
    }

    /**
     * Shared by all holders. On success, the bitmap goes through ShelfCoverCache.buildCover and is
     * set on the view whose tag equals the URL. Holders retag on every bind, so a recycled view
     * that now shows another book is not found and keeps its own cover. Only the first matching
     * view is updated.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            if(!isFinishing() && !TextUtils.isEmpty(s)) {
                if(bitmap != null && !bitmap.isRecycled()) {
                    bitmap = ShelfCoverCache.buildCover(s,bitmap);
                    View tagView = recyclerView.findViewWithTag(s);
                    if(tagView != null && tagView instanceof ImageView) {
                        ((ImageView)tagView).setImageBitmap(bitmap);
                    }
                }
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * Use this when a BookDetail is at hand, so the header shows before the load finishes.
     */
    public static Intent buildIntentWithBook(Context context, BookDetail book) {
        Intent intent = new Intent(context,BookDetailActivity.class);
        intent.putExtra(EXTRA_BOOK,book);
        return intent;
    }

    /**
     * Use this with only an id; the bottom bar stays hidden until the detail has loaded.
     */
    public static Intent buildIntentWithId(Context context,String bookId) {
        Intent intent = new Intent(context,BookDetailActivity.class);
        intent.putExtra(EXTRA_BOOK_ID,bookId);
        return intent;
    }
}
