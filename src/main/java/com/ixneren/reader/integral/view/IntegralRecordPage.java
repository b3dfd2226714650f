/*
 * Shows a paged list of points-earned records with a header showing today's earned points. Pages
 * are fetched from the network, starting at page 1, by requestPage. Its callback runs
 * parseIntegralPage, which fills the adapter and records totalPages and currentPage. onPageLoaded
 * or showLoadError then pick what is visible: the list, the footer state, or the empty view.
 * Scrolling to the bottom while idle requests currentPage + 1 through a footer that is collapsed
 * with negative padding when hidden. The loading flag guards every path so only one request runs
 * at a time.
 */
package com.ixneren.reader.integral.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.integral.model.IntegralRecord;
import com.ixneren.reader.integral.adapter.IntegralGotRecordAdapter;
import com.ixneren.reader.ui.ReaderNavigator;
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

public class IntegralRecordPage extends BaseHandlerView implements AbsListView.OnScrollListener {
    private Activity activity;
    private View rootView;
    private TextView integralCountView;
    private ListView listView;
    private EmptyView emptyView;
    private ViewGroup loadMoreFooter;
    private TextView loadMoreText;
    private View loadMoreProgress;

    private IntegralGotRecordAdapter adapter;
    /**
     * Last page successfully parsed with records; the next scroll load requests currentPage + 1.
     */
    private int currentPage;
    /**
     * Page count reported by the server; paging is enabled only while it is above 1 and differs
     * from currentPage.
     */
    private int totalPages;
    /**
     * Index one past the last visible row, counting the footer; compared with adapter.getCount()
     * to detect that the footer is on screen.
     */
    private int lastVisibleIndex;
    /**
     * Measured footer height, used as the negative top padding that collapses the footer.
     */
    private int footerHeight;
    private int footerPaddingLeft;
    private int footerPaddingRight;
    private int footerPaddingBottom;
    private int footerPaddingTop;
    /**
     * Set while a request is in flight; requestPage returns early while it is true, and both the
     * success and the error paths reset it.
     */
    private boolean loading;
    private boolean hasLoaded;
    /**
     * Set when the user leaves for the earn-points screen from the empty state, so that onShow
     * reloads page 1 on return.
     */
    private boolean needsReload;

    public IntegralRecordPage(Activity activity) {
        super("获得记录");
        this.activity = activity;

        hasLoaded = false;
        currentPage = 1;
        totalPages = 1;

        loading = false;

        rootView = LayoutInflater.from(activity).inflate(R.layout.wgt_integral_got_record_layout, null);

        integralCountView = (TextView) findViewById(R.id.integral_count_view);
        listView = (ListView) findViewById(R.id.integral_list_view);
        // The list stays hidden until a page with records arrives; the empty view covers errors
        // and the no-data state.
        listView.setVisibility(View.GONE);

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                switch (type) {
                    case NO_NET:
                    case NET_ERR:
                        // Network failures retry from page 1.
                        requestPage(1);
                        break;
                    case NO_DATA:
                        needsReload = true;
                        ReaderNavigator.openEarnIntegral(IntegralRecordPage.this.activity, null);
                        break;
                }
            }
        });

        loadMoreFooter = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.item_loading_more_layout, null);
        loadMoreText = (TextView) loadMoreFooter.findViewById(R.id.item_load_more_view);
        loadMoreProgress = loadMoreFooter.findViewById(R.id.item_load_more_pg);
        // A (0, 0) spec is MeasureSpec.UNSPECIFIED, so the footer reports its natural height
        // before it is attached.
        loadMoreFooter.measure(0, 0);
        footerHeight = loadMoreFooter.getMeasuredHeight();
        footerPaddingLeft = loadMoreFooter.getPaddingLeft();
        footerPaddingRight = loadMoreFooter.getPaddingRight();
        footerPaddingBottom = loadMoreFooter.getPaddingBottom();
        footerPaddingTop = loadMoreFooter.getPaddingTop();

        // The footer is added before the adapter is set, then collapsed at once so it takes no
        // space until a load-more starts.
        listView.addFooterView(loadMoreFooter);
        hideLoadMore();

        adapter = new IntegralGotRecordAdapter(this.activity);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
    }

    @Override
    protected void onInit() {
        // Only the first init triggers a load; later inits keep the current list.
        if (!hasLoaded ) {
            hasLoaded = true;
            requestPage(1);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Reloads after the user went to earn points from the no-data state, so new records show
        // up.
        if (needsReload) {
            needsReload = false;
            requestPage(1);
        }
    }

    private void showIntegralCount(int integralCount) {
        if (integralCountView != null) {
            // Spans cover only the number. SPAN_EXCLUSIVE_EXCLUSIVE keeps the appended caption
            // from inheriting them. For 35, "35" is drawn bold, at twice the size, in orange, with
            // the caption on the next line.
            SpannableStringBuilder style = new SpannableStringBuilder(String.valueOf(integralCount));
            style.setSpan(new StyleSpan(Typeface.BOLD), 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new RelativeSizeSpan(2), 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.orange_font)), 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.append("\n今日已获得积分");
            integralCountView.setText(style);
        }
    }

    @Override
    protected View getContentView() {
        return rootView;
    }

    @Override
    protected void loadData() {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void refresh() {
        // Drops the activity reference so that a late response is ignored by the null check in the
        // response handler. It also cancels any request tagged with this page's tag.
        activity = null;
        if (adapter != null) {
            adapter.destroy();
        }
        ApiRequests.cancelRequest(getTagName());
    }

    @Override
    protected void release() {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when more pages exist, the footer is within the visible range,
        // and scrolling has stopped. Example: with 10 records, first visible 5 and 6 visible rows,
        // lastVisibleIndex is 11, which is at least 10, so page currentPage + 1 is requested.
        if (totalPages > 1 && totalPages != currentPage
                && lastVisibleIndex >= adapter.getCount()
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!loading) {
                loadMoreFooter.setVisibility(View.VISIBLE);
                // Restores the real padding that hideLoadMore replaced with a negative top offset,
                // then scrolls to the footer so the loading text is shown.
                loadMoreFooter.setPadding(footerPaddingLeft, footerPaddingTop,
                        footerPaddingRight, footerPaddingBottom);
                loadMoreText.setText(R.string.txt_loading);
                loadMoreProgress.setVisibility(View.VISIBLE);
                listView.setSelection(adapter.getCount());
                requestPage(currentPage + 1);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The index is tracked only while further pages remain, so onScrollStateChanged never sees
        // a stale value once paging ends.
        if (totalPages > 1 && totalPages != currentPage) {
            lastVisibleIndex = firstVisibleItem + visibleItemCount;
        }
    }

    private void requestPage(final int page) {
        // The offline check comes before the loading guard, so an offline retry always shows the
        // error, even while a request is pending.
        if (!DeviceUtils.isOnline()) {
            showLoadError(page, EmptyView.EmptyViewType.NO_NET);
            return;
        }

        if (loading) {
            return;
        }

        loading = true;
        // Only the first page shows the activity-level loading indicator; later pages use the
        // footer instead.
        if (page == 1 && activity instanceof PageIdProvider) {
            ((PageIdProvider) activity).showLoading();
        }

        UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.getIntegralGotRecord().getDomainName(),
                0) {
            @Override
            public String getPath() {
                // The page number is passed as the curpage query parameter, and the request
                // carries no form or query maps.
                return UrlManager.UrlConfig.getIntegralGotRecord().getRequestAddress()
                        + "?curpage=" + page;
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

        DataRequest<String> request = new DataRequest<>(
                String.class, new ResponseListener<String>() {
            @Override
            public void onResponse(String response, RequestDataException error) {
                handleResponse(response, error);
            }

            public void handleResponse(String response, RequestDataException error) {
                // Skips the response if refresh() has cleared the activity or the activity is
                // finishing.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                if (activity instanceof PageIdProvider) {
                    ((PageIdProvider) activity).dismissLoading();
                }

                if (!TextUtils.isEmpty(response)) {
                    try {
                        if (parseIntegralPage(page, response)) {
                            onPageLoaded(page);
                        } else {
                            showLoadError(page, EmptyView.EmptyViewType.NET_ERR);
                        }
                        // Reached only when parsing did not throw; the JSON error path resets the
                        // flag through showLoadError instead.
                        loading = false;
                    } catch (JSONException je) {
                        je.printStackTrace();
                        showLoadError(page, EmptyView.EmptyViewType.NET_ERR);
                    }
                } else {
                    showLoadError(page, EmptyView.EmptyViewType.NET_ERR);
                }
            }
        }, urlRequest);

        request.setTag((Object) getTagName());
        // Cancels earlier requests with the same tag only while currentPage is still 1; once later
        // pages have loaded, queued requests are kept.
        if (currentPage == 1) {
            ApiRequests.cancelRequest(getTagName());
        }
        ApiRequests.addRequest(request);
    }

    private void hideLoadMore() {
        loadMoreFooter.setVisibility(View.GONE);
        // Negative top padding equal to the measured height pulls the footer fully out of view.
        loadMoreFooter.setPadding(0, -footerHeight, 0, 0);
    }

    private void showLoadError(int page, EmptyView.EmptyViewType type) {
        // A failure on a later page keeps the list and turns the footer into a failure message. A
        // failure on page 1 replaces the list with an empty view of the given type, and tapping it
        // retries page 1.
        if (page > 1) {
            loadMoreProgress.setVisibility(View.GONE);
            loadMoreText.setText(R.string.txt_load_fail);
        } else {
            hideLoadMore();
            listView.setVisibility(View.GONE);
            emptyView.show(type);
        }
        loading = false;
    }

    private void onPageLoaded(int page) {
        // An empty adapter means no records exist, so the no-data state is shown, and its button
        // leads to earning points.
        if (adapter.getCount() == 0) {
            hideLoadMore();
            listView.setVisibility(View.GONE);
            emptyView.showState(EmptyView.EmptyViewType.NO_DATA, R.drawable.icon_empty_data3,
                    "还没有获得任何积分，快去赚取吧","赚取积分");
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // After the last page beyond page 1, the footer stays visible with a "no more"
            // message. In every other case it collapses.
            if (page > 1 && page == totalPages) {
                loadMoreProgress.setVisibility(View.GONE);
                loadMoreText.setText(R.string.txt_no_more);
            } else {
                hideLoadMore();
            }
        }
    }

    /**
     * Returns false only when result is not 1; a JSON error propagates to the caller. totalPages
     * and the daily count are updated even when dataList is empty.
     */
    private boolean parseIntegralPage(int page, String response) throws JSONException {
        boolean ok = true;
        JSONObject jsonObject = new JSONObject(response);

        if (JsonUtil.getInt(jsonObject, "result") == 1) {
            totalPages = JsonUtil.getInt(jsonObject, "totalPage");
            showIntegralCount(JsonUtil.getInt(jsonObject, "dayIntegral"));

            JSONArray array = JsonUtil.getJSONArray(jsonObject, "dataList");
            if (array != null && array.length() > 0) {
                int integralCount = array.length();
                List<IntegralRecord> integralRecords = new ArrayList<>(integralCount);
                for (int i = 0; i < integralCount; i++) {
                    JSONObject json = array.getJSONObject(i);
                    IntegralRecord record = new IntegralRecord();
                    record.setUnitIntegral(JsonUtil.getInt(json, "unitIntegral"));
                    record.setCreateTime(JsonUtil.getString(json, "createTime"));
                    record.setComment(JsonUtil.getString(json, "comment"));
                    integralRecords.add(record);
                }

                // currentPage advances only when records arrived. Page 1 replaces the adapter's
                // data and later pages append to it.
                currentPage = page;
                if (currentPage == 1) {
                    adapter.setData(integralRecords);
                } else {
                    adapter.addData(integralRecords);
                }

                integralRecords.clear();
            }
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * The tag is the same for every instance and is used both to tag requests and to cancel them.
     */
    private String getTagName() {
        return IntegralRecordPage.class.getSimpleName();
    }
}
