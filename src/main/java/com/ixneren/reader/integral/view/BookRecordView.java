/*
 * Lists book records fetched page by page from the server in a ListView, with a footer row for
 * loading more and an EmptyView for errors or no data. onInit requests page 1 once, and stopping a
 * scroll at the end of the list requests the next page. loadPage queues a request for one page,
 * and parseResponse fills the adapter and updates totalPages and currentPage. After that,
 * showContent or showError sets the list, footer and empty view. The loading flag keeps requests
 * from overlapping, and refresh detaches the view from its activity and cancels requests carrying
 * this class's tag.
 */
package com.ixneren.reader.integral.view;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.integral.model.BookRecordItem;
import com.ixneren.reader.integral.adapter.IntegralBookRecordAdapter;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.PageIdProvider;
import com.ixneren.reader.ui.view.BaseHandlerView;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookRecordView extends BaseHandlerView implements AbsListView.OnScrollListener {
    private Activity activity;
    private View contentView;
    private ListView listView;
    private EmptyView emptyView;
    private ViewGroup footerView;
    private TextView footerText;
    private View footerProgress;
    /**
     * Measured footer height, used as negative top padding to collapse the footer.
     */
    private int footerHeight;
    /**
     * The original paddings are kept so the footer can be restored when shown again.
     */
    private int footerPaddingLeft;
    private int footerPaddingRight;
    private int footerPaddingBottom;
    private int footerPaddingTop;
    /**
     * One past the index of the last visible row; it is only updated while more pages remain.
     */
    private int lastVisibleItem;
    /**
     * True from the start of a request until its result is handled, so a second request is not
     * started meanwhile.
     */
    private boolean loading;
    /**
     * Last page parsed with a non-empty list; it starts at 1.
     */
    private int currentPage;
    /**
     * Page count reported by the server; while it is 1, scrolling never requests more.
     */
    private int totalPages;
    /**
     * Guards onInit so the first page is requested only once per instance.
     */
    private boolean loaded;
    private IntegralBookRecordAdapter adapter;


    public BookRecordView(Activity activity) {
        super("图书记录");
        this.activity = activity;

        currentPage = 1;
        totalPages = 1;
        loading = false;

        contentView = LayoutInflater.from(activity).inflate(R.layout.wgt_integral_book_record_layout, null);
        listView = (ListView) findViewById(R.id.integral_list_view);
        listView.setOnScrollListener(this);

        // 空页面
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyClick(EmptyView.EmptyViewType type) {
                // Network problems retry page 1. An empty history opens the main frame at tab 1
                // and closes this activity.
                switch (type) {
                    case NO_NET:
                    case NET_ERR:
                        loadPage(1);
                        break;
                    case NO_DATA:
                        BookRecordView.this.activity.startActivity(
                                FrameActivity.instance(BookRecordView.this.activity, 1));
                        BookRecordView.this.activity.finish();
                        break;
                }
            }
        });

        // 加载footer
        footerView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.item_loading_more_layout, null);
        footerText = (TextView) footerView.findViewById(R.id.item_load_more_view);
        footerProgress = footerView.findViewById(R.id.item_load_more_pg);
        // Both specs of 0 are MeasureSpec.UNSPECIFIED, so the footer reports its natural height
        // before it is attached.
        footerView.measure(0, 0);
        footerHeight = footerView.getMeasuredHeight();
        footerPaddingLeft = footerView.getPaddingLeft();
        footerPaddingRight = footerView.getPaddingRight();
        footerPaddingBottom = footerView.getPaddingBottom();
        footerPaddingTop = footerView.getPaddingTop();
        listView.addFooterView(footerView);
        // The footer starts hidden and collapsed.
        hideFooter();

        adapter = new IntegralBookRecordAdapter(activity);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onInit() {
        if (!loaded) {
            loaded = true;
            loadPage(1);
        }
    }

    @Override
    protected View getContentView() {
        return contentView;
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void release() {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void refresh() {
        // With activity null, any response still in flight is ignored by the callback.
        activity = null;
        if (adapter != null) {
            adapter.release();
        }
        ApiRequests.cancelRequest(getTag());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page loads only if more than one page exists, the last page is not yet loaded,
        // the visible rows reach past the data rows into the footer, and scrolling has stopped.
        // Example: with 20 rows, firstVisibleItem 12 and 9 visible rows give 21 ≥ 20.
        if (totalPages > 1 && totalPages != currentPage && lastVisibleItem >= adapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!loading) {
                footerView.setVisibility(View.VISIBLE);
                footerView.setPadding(footerPaddingLeft, footerPaddingTop, footerPaddingRight, footerPaddingBottom);
                footerText.setText(R.string.txt_loading);
                footerProgress.setVisibility(View.VISIBLE);

                // Jumps to the footer row, which sits at index adapter.getCount(), so the loading
                // text is in view.
                listView.setSelection(adapter.getCount());
                loadPage(currentPage + 1);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalPages > 1 && totalPages != currentPage) {
            // The footer counts as a row, so this can exceed the data count by one.
            lastVisibleItem = firstVisibleItem + visibleItemCount;
        }
    }

    /**
     * Every request of this view carries the same tag, so cancelRequest removes all of them.
     */
    private String getTag() {
        return BookRecordView.class.getSimpleName();
    }

    private void showError(int page, EmptyView.EmptyViewType type) {
        // A failed later page keeps the loaded rows and shows a failure text in the footer. A
        // failed first page replaces the list with the empty view of the given type.
        if (page > 1) {
            footerProgress.setVisibility(View.GONE);
            footerText.setText(R.string.txt_load_fail);
        } else {
            hideFooter();
            listView.setVisibility(View.GONE);
            emptyView.show(type);
        }
        loading = false;
    }

    private void showContent(int page) {
        // An empty adapter after a successful response shows the no-data state, whose button leads
        // to the main frame.
        if (adapter.getCount() == 0) {
            hideFooter();
            listView.setVisibility(View.GONE);
            emptyView.showState(EmptyView.EmptyViewType.NO_DATA, R.drawable.icon_empty_data3,
                    "您还没有兑换过任何图书，快去书城看看吧~", "去书城逛逛");
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            if (page > 1) {
                // On the last page the footer stays visible with the no-more text. Otherwise it is
                // collapsed until the next scroll to the end.
                if (page == totalPages) {
                    footerProgress.setVisibility(View.GONE);
                    footerText.setText(R.string.txt_no_more);
                } else {
                    hideFooter();
                }
            } else {
                hideFooter();
            }
        }
    }

    private void hideFooter() {
        footerView.setVisibility(View.GONE);
        // A negative top padding equal to the footer's height removes the space the row takes, not
        // only its content.
        footerView.setPadding(0, -footerHeight, 0, 0);
    }


    private void loadPage(final int page) {
        // When offline, no request is made and the no-network state is shown; the loading flag is
        // left as it was.
        if (DeviceUtils.isOnline()) {
            if (!loading) {
                loading = true;

                // The blocking loading indicator is used only for the first page; later pages use
                // the footer instead.
                if (page == 1 && activity instanceof PageIdProvider) {
                    ((PageIdProvider) activity).showLoading();
                }
                DataRequest<String> request = new DataRequest<>(String.class, new ResponseListener() {
                    @Override
                    public void onResponse(Object response, RequestDataException error) {
                        // Responses that arrive after refresh() or while the activity is finishing
                        // are dropped.
                        if (activity != null && !activity.isFinishing()) {
                            if (activity instanceof PageIdProvider) {
                                ((PageIdProvider) activity).dismissLoading();
                            }
                            // The error argument is not read. An empty body, or JSON that fails to
                            // parse, falls through to the NET_ERR state below.
                            if (!TextUtils.isEmpty((String) response)) {
                                try {
                                    if (parseResponse(page, (String) response)) {
                                        showContent(page);
                                    } else {
                                        showError(page, EmptyView.EmptyViewType.NET_ERR);
                                    }
                                    // Cleared only after the UI update; the return skips the
                                    // fallback error below.
                                    loading = false;
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            showError(page, EmptyView.EmptyViewType.NET_ERR);
                        }
                    }
                }, new UrlRequest(UrlManager.UrlConfig.integralBookRecord().getDomainName(), 0) {
                    @Override
                    public String getPath() {
                        // The page number travels in the path as curpage, and the query and form
                        // maps are null.
                        return UrlManager.UrlConfig.integralBookRecord().getRequestAddress() + "?curpage=" + page;
                    }

                    @Override
                    public Map<String, String> getQueryParamsMap() {
                        return null;
                    }

                    @Override
                    public Map<String, String> getFormParamsMap() {
                        return null;
                    }
                });
                request.setTag(getTag());
                // Earlier tagged requests are cancelled before queuing while the last loaded page
                // is still 1, so a reload of page 1 replaces a pending one.
                if (currentPage == 1) {
                    ApiRequests.cancelRequest(getTag());
                }
                ApiRequests.addRequest(request);
            }
        } else {
            showError(page, EmptyView.EmptyViewType.NO_NET);
        }
    }


    /**
     * Returns true for result 1 and false for any other value, and throws on malformed JSON.
     */
    private boolean parseResponse(int page, String rptStr) throws JSONException {
        JSONObject json = new JSONObject(rptStr);
        int result = JsonUtil.getInt(json, "result");
        if (result == 1) {
            // totalPages is updated even when the list turns out empty.
            this.totalPages = JsonUtil.getInt(json, "totalPage");
            JSONArray list = JsonUtil.getJSONArray(json, "datalist");
            // A missing or empty list leaves currentPage and the adapter untouched, yet it still
            // counts as success.
            if (list != null && list.length() > 0) {
                int size = list.length();
                List<BookRecordItem> items = new ArrayList<BookRecordItem>(size);
                for (int i = 0; i < size; i++) {
                    JSONObject item = list.getJSONObject(i);
                    String name = JsonUtil.getString(item, "bookName");
                    // Entries without a book name are skipped, so a page may add fewer rows than
                    // the server sent.
                    if (!TextUtils.isEmpty(name)) {
                        BookRecordItem bookRecordItem = new BookRecordItem();
                        bookRecordItem.setBookName(name);
                        bookRecordItem.setPrice(JsonUtil.getString(item, "price"));
                        bookRecordItem.setCreateTime(JsonUtil.getString(item, "createTime"));
                        bookRecordItem.setIntegral(JsonUtil.getInt(item, "integral"));
                        bookRecordItem.setBookCover(JsonUtil.getString(item, "bookCover"));
                        items.add(bookRecordItem);
                    }
                }
                // Page 1 replaces the adapter's data, for example after a retry; later pages are
                // appended.
                currentPage = page;
                if (currentPage == 1) {
                    adapter.setData(items);
                } else {
                    adapter.addData(items);
                }
            }
            return true;
        }
        return false;
    }


}
