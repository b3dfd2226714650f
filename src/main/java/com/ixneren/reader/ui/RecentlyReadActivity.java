/*
 * Shows the user's recently read books as a list rebuilt from a "recently_read" BookRecentlyInfo
 * object in CacheManager each time the activity resumes. refreshList copies the cached map into
 * bookList and hands it to RecentAdapter. The adapter binds each row, loads covers asynchronously
 * and, for rows missing summary, word count or type, fetches the book's details from the network.
 * A fetched result is written back into the same cached object and refreshList runs again, so the
 * cache is the state shared by the activity, the adapter and the network callback. The title bar's
 * right button either asks to clear the cache or opens the home tab when nothing is listed.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.ui.dialog.SampleConfirmDialog;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.reader.util.ShelfCoverCache;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConfirmListener so the clear-history dialog reports the user's choice back to
 * onCancel and onConfirm.
 */
public class RecentlyReadActivity extends AnalyticsSupportedActivity implements SampleConfirmDialog.ConfirmListener {
    private static final String TAG = RecentlyReadActivity.class.getSimpleName();

    public static final int MAX_SIZE = 50;

    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private RecentAdapter adapter;
    private CacheManager cacheManager;
    private BookRecentlyInfo recentInfo;
    /**
     * Rows last loaded by refreshList; the adapter keeps its own copy, so this list is what the
     * title bar's right button checks for emptiness.
     */
    private List<BookRecentlyInfo.BookRecentlyInfoBean> bookList;
    private SampleConfirmDialog confirmDialog;

    private TitleBarView titleBarView;

    private boolean isRefreshing;
    private Handler uiHandler;
    private Runnable networkCheckTask = new Runnable() {
        @Override
        public void run() {
            if (DeviceUtils.isOnline()) {
            }
        }
    };
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recently_read);
        context = this;

        initViews();
        uiHandler = new Handler(Looper.getMainLooper());
    }

    private void initViews() {
        titleBarView = findViewById(R.id.title_bar_view);
        titleBarView.setTitle("最近浏览记录");
        titleBarView.setLeftDrawable(R.drawable.icon_back);
        titleBarView.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                RecentlyReadActivity.this.finish();
            }

            @Override
            public void onRightClick(int right) {
                // bookList is filled only by refreshList, so an empty list means the cache had no
                // record or an empty map; both cases lead home instead of offering to clear.
                if (bookList.size() > 0) {
                    LogService.getInstance().logSimple("2040","1-1");
                    showClearConfirmDialog();
                } else {//空数据，点击图标，回首页
                    ReaderNavigator.openFrameTab1(RecentlyReadActivity.this);
                }
            }
        });

        recyclerView = findViewById(R.id.recently_read_list_view);
        emptyView = findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        adapter = new RecentAdapter();
        recyclerView.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        // Created here because refreshList reads cacheManager and bookList, and onResume, which
        // calls refreshList, runs after onCreate.
        cacheManager = CacheManager.get(GlobalApp.getInstance());
        bookList = new ArrayList<>();
    }

    private void refreshList() {
        // Cleared first so that repeated calls (on every resume, after clearing, after each
        // fetched detail) rebuild the list rather than append to it.
        bookList.clear();
        recentInfo = (BookRecentlyInfo) cacheManager.getAsObject("recently_read");
        if (recentInfo != null) {
            Map<String, BookRecentlyInfo.BookRecentlyInfoBean> map = recentInfo.getMap();
            if (map.size() > 0) {
                Set<String> keys = map.keySet();
                for (String s : keys) {
                    bookList.add(map.get(s));
                }
            }
            // Reverses the map's iteration order; for a map that keeps insertion order, the entry
            // added last is shown first.
            Collections.reverse(bookList);
            //显示
            titleBarView.setRightText("清空");
            // A cached object with an empty map still takes this branch, showing an empty list
            // with the clear text rather than the empty view.
            adapter.setData(bookList);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {//空数据
            // Reached when the cache key is missing, including right after onConfirm removed it.
            titleBarView.setRightDrawable(R.drawable.icon_home);
            emptyView.show(EmptyView.EmptyViewType.NO_DATA);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageId() {
        return null;
    }

    //弹出清空记录的确认窗口
    private void showClearConfirmDialog() {
        // Passes this activity as the listener, so the dialog's two buttons call onCancel and
        // onConfirm.
        confirmDialog = SampleConfirmDialog.newInstance(null, "真的要清空记录吗？", "取消",
                "确定", context.getResources().getColor(R.color.black_28),
                context.getResources().getColor(R.color.black_28), this);
        confirmDialog.show(this);
    }

    @Override
    public void onCancel() {
        LogService.getInstance().logSimple("2040","1-2");
        confirmDialog.dismiss();
    }

    @Override
    public void onConfirm() {
        LogService.getInstance().logSimple("2040","1-3");
        // Removing the whole key, not just emptying the map, makes refreshList find null and
        // switch to the empty view with the home icon.
        cacheManager.remove("recently_read");
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume shows the cache as it is whenever the screen returns to the
        // foreground, and also gives the first display.
        refreshList();
    }

    private class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.ResultViewHolder> {

        private List<BookRecentlyInfo.BookRecentlyInfoBean> itemList;
        private LayoutInflater inflater;
        /**
         * Holds the book most recently built by openBook and handed to the reader.
         */
        private ShelfBook currentBook;

        class ResultViewHolder extends RecyclerView.ViewHolder {
            ImageView coverView;
            TextView titleView;
            TextView summaryView;
            TextView wordsView;
            TextView typeView;
            TextView authorView;

            public ResultViewHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundResource(R.drawable.selector_board_bg);
                coverView = itemView.findViewById(R.id.search_result_cover_view);
                titleView = itemView.findViewById(R.id.search_result_title_view);
                summaryView = itemView.findViewById(R.id.search_result_summary_view);
                wordsView = itemView.findViewById(R.id.search_result_words_view);
                typeView = itemView.findViewById(R.id.search_result_type_view);
                authorView = itemView.findViewById(R.id.search_result_author_view);
            }

            void bindData(final BookRecentlyInfo.BookRecentlyInfoBean info) {
                Bitmap bitmap = ShelfCoverCache.getCached(info.getCover());
                if (bitmap != null && !bitmap.isRecycled()) {
                    // The URL is set as the view's tag in both branches so onLoadingComplete can
                    // find this view by URL; a recycled holder gets the new row's URL, so a late
                    // load for its old row no longer matches it.
                    coverView.setTag(info.getCover());
                    coverView.setImageBitmap(bitmap);
                } else {//先设置默认图标，再去异步获取图片
                    coverView.setTag(info.getCover());
                    coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                    // An empty cover URL keeps the default cover and starts no load.
                    if (!TextUtils.isEmpty(info.getCover())) {
                        ImageLoader.getInstance().loadImage(info.getCover(), imageLoadingListener);
                    }
                }

                authorView.setText(info.getAuthor());
                titleView.setText(info.getName());
                // Any one of summary, words or type missing counts as incomplete: all three are
                // blanked, including borders left from a recycled row, and details are requested.
                if (TextUtils.isEmpty(info.getSummary()) || TextUtils.isEmpty(info.getWords()) ||
                        TextUtils.isEmpty(info.getType())) {
                    typeView.setText("");
                    typeView.setBackgroundDrawable(null);
                    summaryView.setText("");//请求补全信息
                    wordsView.setText("");
                    wordsView.setBackgroundDrawable(null);
                    // Ids containing '/' are not fetched; openBook treats non-numeric ids as file
                    // paths of local books.
                    if (!TextUtils.isEmpty(info.getBookId())
                            && !info.getBookId().contains("/")) {
                        // On success the fetched details replace this entry in the cache and
                        // refreshList rebinds the rows, after which a complete entry takes the
                        // else branch.
                        fetchBookInfo(info.getBookId(), info.isHaveRead());
                    }
                } else {
                    summaryView.setText(info.getSummary());
                    typeView.setText(info.getType());
                    wordsView.setText(info.getWords());
                    // Word count gets a fixed grey border, while type uses the per-category
                    // typeColor for both its text and its border.
                    wordsView.setBackgroundDrawable(BoardHelper.createRoundedBorder(Color.parseColor("#999999")));
                    typeView.setTextColor(info.getTypeColor());
                    typeView.setBackgroundDrawable(BoardHelper.createRoundedBorder(info.getTypeColor()));
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // haveRead equal to 1 opens the book straight in the reader through
                        // openBook; any other value opens the detail page by id.
                        if (info.isHaveRead() == 1) {//本地打开
                            openBook(info);
                        } else {
                            ReaderNavigator.openBookDetail(RecentlyReadActivity.this, info.getBookId());
                        }
                    }
                });
            }
        }

        private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Checks isFinishing so a load completing after the activity closes does not touch
                // its views, and ignores recycled bitmaps.
                if (!isFinishing() && !TextUtils.isEmpty(imageUri) && loadedImage != null
                        && !loadedImage.isRecycled()) {
                    Bitmap bitmap = ShelfCoverCache.buildCover(imageUri, loadedImage);
                    // The view is found by its URL tag because loadImage was called without a
                    // target view; if the row now shows another book its tag differs and nothing
                    // is set. With two rows sharing one URL, only the first match is updated.
                    View imageView = recyclerView.findViewWithTag(imageUri);
                    if (imageView != null && imageView instanceof ImageView) {
                        ((ImageView) imageView).setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        RecentAdapter() {
            itemList = new ArrayList<>();
            inflater = LayoutInflater.from(RecentlyReadActivity.this);
        }

        public void setData(List<BookRecentlyInfo.BookRecentlyInfoBean> list) {
            itemList.clear();
            // Null or empty input leaves the list empty; items are copied, so later changes to the
            // caller's list reach the adapter only through another setData call.
            if (list != null && !list.isEmpty()) {
                itemList.addAll(list);
            }
            notifyDataSetChanged();
        }


        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows reuse the search-result item layout and its view ids.
            return new ResultViewHolder(inflater.inflate(R.layout.item_search_result_layout,
                    parent, false));
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            BookRecentlyInfo.BookRecentlyInfoBean info = itemList.get(position);
            if (info != null) {
                holder.bindData(info);
            }
        }

        @Override
        public int getItemCount() {
            return itemList == null ? 0 : itemList.size();
        }

        private void openBook(BookRecentlyInfo.BookRecentlyInfoBean infoBean) {
            // -1 marks an id that could not be parsed: a local book, whose id is its file path.
            long id = -1;
            try {
                // Example: "12345" gives 12345 and takes the online branch; a file path throws
                // NumberFormatException and a null id NullPointerException, both leaving id at -1.
                // A stored id of "-1" also lands in the local branch.
                id = Long.parseLong(infoBean.getBookId());
            } catch (NumberFormatException e) {
                WvLogger.e(TAG, "format book id error:" + e);
            } catch (NullPointerException e){
                WvLogger.e(TAG, "format book id error:" + e);
            }
            if (id != -1) {
                currentBook = new ShelfBook(id);
                currentBook.setAuthorName(infoBean.getAuthor());
                currentBook.setBookName(infoBean.getName());
                currentBook.setBookImgUrl(infoBean.getCover());
                // Online books are stored with the ordinal of Type_IxneRen, while the local branch
                // sets Type_Txt as a custom type.
                currentBook.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                currentBook.setBookId(infoBean.getBookId());
            } else if (!TextUtils.isEmpty(infoBean.getBookId())) {
                // 本地书的书号是文件路径，按本地 TXT 打开（与导入书架时的类型相同）
                currentBook = new ShelfBook();
                currentBook.setBookName(infoBean.getName());
                currentBook.setCustomBookType(IBook.BookType.Type_Txt);
                currentBook.setBookId(infoBean.getBookId());
            } else {
                // A null or empty id gives the reader nothing to open, so the click does nothing.
                return;
            }
            ReaderNavigator.openChapter(RecentlyReadActivity.this, currentBook, null);
        }

        private void fetchBookInfo(final String bookId, final int haveRead) {
            //联网才请求最新的更新
            if (DeviceUtils.isOnline()) {
                // Offline, no request is made and the row stays blank until a later bind while
                // online.
                UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.getBookInfo()
                        .getDomainName(), 0) {
                    @Override
                    public String getPath() {
                        // The book id is appended to the path as a bookid query parameter; the
                        // form and query maps below return null.
                        return UrlManager.UrlConfig.getBookInfo().getRequestAddress() + "?bookid=" + bookId;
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
                DataRequest request = new DataRequest(String.class, new ResponseListener<String>() {
                    @Override
                    public void onResponse(String result, RequestDataException exception) {
                        // An empty body or a finishing activity ends the callback without touching
                        // the cache.
                        if (!isFinishing() && !TextUtils.isEmpty(result)) {
                            try {
                                JSONObject resultObj = new JSONObject(result);
                                // Only a body whose code is "SUCCESS" and that carries data.bookVo
                                // is used; anything else is dropped silently.
                                if ("SUCCESS".equals(JsonUtil.getString(resultObj, "code"))) {
                                    JSONObject obj = JsonUtil.getJSONObject(resultObj, "data");
                                    if (obj != null) {
                                        BookRecentlyInfo.BookRecentlyInfoBean infoBean =
                                                parseBookInfo(JsonUtil.getJSONObject(obj, "bookVo"));
                                        // After clearing, refreshList leaves recentInfo null and
                                        // this reload finds no cached object, so the response is
                                        // discarded rather than recreating the history.
                                        if (recentInfo == null) {
                                            recentInfo = (BookRecentlyInfo) cacheManager.getAsObject("recently_read");
                                        }
                                        if (infoBean == null || recentInfo == null) {
                                            return;
                                        }
                                        // parseBookInfo never sets haveRead, so the row's flag is
                                        // carried over; without it a row that opened in the reader
                                        // would open the detail page after the update.
                                        if (haveRead == 1) {
                                            infoBean.setHaveRead(1);
                                        }
                                        // Stored under the requested bookId, not the id from the
                                        // response, so it replaces the entry that triggered the
                                        // fetch.
                                        recentInfo.getMap().put(bookId, infoBean);//更新信息
                                        //保存到缓存
                                        cacheManager.put("recently_read", recentInfo);
                                        // The object is saved before this call because refreshList
                                        // rereads it from the cache.
                                        refreshList();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }, urlRequest);
                ApiRequests.addRequest(request);
            }
        }

        private BookRecentlyInfo.BookRecentlyInfoBean parseBookInfo(JSONObject obj) {
            BookRecentlyInfo.BookRecentlyInfoBean item;

            // A missing bookVo yields null, which the caller treats as no update.
            if (obj == null) {
                item = null;
            } else {
                item = new BookRecentlyInfo.BookRecentlyInfoBean();
                item.setBookId(JsonUtil.getString(obj, "bookId"));
                item.setAuthor(JsonUtil.getString(obj, "authorName"));
                item.setCover(JsonUtil.getString(obj, "bookImg"));
                item.setName(JsonUtil.getString(obj, "bookName"));
                item.setType(JsonUtil.getString(obj, "categoryName"));
                item.setSummary(JsonUtil.getString(obj, "introduction"));
                String color = JsonUtil.getString(obj, "categoryColor");
                // Only values starting with '#' are parsed, e.g. "#FF6600"; the check runs before
                // trim, so a leading space skips parsing, and an invalid value such as "#GG" is
                // caught, leaving typeColor unset.
                if (!TextUtils.isEmpty(color) && color.startsWith("#")) {
                    try {
                        item.setTypeColor(Color.parseColor(color.trim()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // wordCount is kept as a string and shown as it arrives.
                item.setWords(JsonUtil.getString(obj, "wordCount"));
            }

            return item;
        }
    }
}
