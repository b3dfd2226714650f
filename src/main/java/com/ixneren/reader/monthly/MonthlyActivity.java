/*
 * Shows the user's monthly subscription status and past paid orders, and drives purchasing the
 * subscription. loadMonthlyInfo fetches status and orders, and parseMonthlyInfo fills the header
 * through showMonthlyInfo and the order list through the adapter. The pay button creates an order
 * through MonthlyUtil, and orderListener stores its id in pendingOrderId. While that id is set,
 * retryRunnable queries the payment result: 2 s after each resume, and again every 20 s while the
 * result is unknown or the device is offline. A successful payment clears the id, broadcasts a
 * local message and silently reloads the status.
 */
package com.ixneren.reader.monthly;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.monthly.model.MonthlyInfo;
import com.ixneren.reader.monthly.model.PayedOrder;
import com.ixneren.reader.monthly.adapter.MonthlyRecordAdapter;
import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyActivity extends AnalyticsSupportedActivity {
    /**
     * Drops trailing zeros: 1500 formats as "15", 1250 as "12.5" and 999 as "9.99" once divided by
     * 100 in formatPrice.
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("##.##");
    private static final long RETRY_DELAY_MILLIS = 20 * 1000;

    private ListView listView;
    private View headerView;
    private ImageView headerIconView;
    private TextView headerTitleView;
    private TextView headerDesc1View;
    private TextView headerDesc2View;
    private TextView headerDesc3View;
    private View payButton;
    private View headerEmptyView;
    private EmptyView emptyView;
    private MonthlyRecordAdapter recordAdapter;

    /**
     * Id of the order whose payment result is still being checked. Null or empty stops polling,
     * and it is cleared by a new pay click, by a VIP status, and by any final payment result.
     */
    private String pendingOrderId;

    /**
     * Posted on headerIconView as its message queue, and removed in onDestroy. It rechecks
     * isFinishing because it can fire late.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                retryPendingOrder();
            }
        }
    };


    /**
     * Guards loadMonthlyInfo so only one status request runs at a time; both response outcomes
     * reset it.
     */
    private boolean requesting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_monthly_layout);

        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBarView.setTitle("我的包月");
        titleBarView.setLeftDrawable(R.drawable.icon_back);
        titleBarView.setRightDrawable(R.drawable.icon_home);
        titleBarView.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(int btnIndex) {
                // Only the first right-hand button is handled.
                if (btnIndex == 0) {
                    ReaderNavigator.openFrameTab1(MonthlyActivity.this);
                }
            }
        });

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType emptyViewType) {
                // A null type is treated as a network error, so the tap still retries the load.
                if (emptyViewType == null) {
                    emptyViewType = EmptyView.EmptyViewType.NET_ERR;
                }

                switch (emptyViewType) {
                    case NO_NET:
                    case NET_ERR:
                        loadMonthlyInfo(false);
                        break;
                    case NO_DATA:
                        break;
                }
            }
        });

        listView = (ListView) findViewById(R.id.monthly_list_view);

        headerView = LayoutInflater.from(this).inflate(R.layout.item_monthly_header_layout, null);
        headerView.setVisibility(View.GONE);
        headerIconView = (ImageView) headerView.findViewById(R.id.monthly_header_icon_view);
        headerTitleView = (TextView) headerView.findViewById(R.id.monthly_header_title_view);
        headerDesc1View = (TextView) headerView.findViewById(R.id.monthly_header_des1_view);
        headerDesc2View = (TextView) headerView.findViewById(R.id.monthly_header_des2_view);
        headerDesc3View = (TextView) headerView.findViewById(R.id.monthly_header_des3_view);
        setupPriceText();

        payButton = headerView.findViewById(R.id.monthly_header_pay_view);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier order id first so that a stale order is not polled while the
                // new one is being created.
                pendingOrderId = null;
                startPayment();
                LogService.getInstance().logSimple("2039", "1-2");
            }
        });
        headerEmptyView = headerView.findViewById(R.id.empty_view);

        // The header holds the status and the pay button and scrolls with the order list; it stays
        // hidden until the status arrives.
        listView.addHeaderView(headerView);

        recordAdapter = new MonthlyRecordAdapter(this);
        listView.setAdapter(recordAdapter);

        LogService.getInstance().logSimple("2039", "1-1");
        loadMonthlyInfo(false);
    }

    /**
     * Two character ranges of the resource string, 41–46 and 5–7, each get an underline, the
     * accent color and a WebLinkSpan. The offsets depend on the text of that resource.
     */
    private void setupPriceText(){
        String text = getString(R.string.band_wx_phone_txt_2);
        SpannableString spanString = new SpannableString(text);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#F89F20"));
        spanString.setSpan(underlineSpan, 41, 46, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new WebLinkSpan(UrlManager.getBindMobileNumberUrl()+"&bindType=1"),41, 46, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanString.setSpan(foregroundColorSpan,41, 46, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        UnderlineSpan underlineSpan2 = new UnderlineSpan();
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.parseColor("#F89F20"));
        spanString.setSpan(underlineSpan2, 5, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new WebLinkSpan(UrlManager.getBindThirduserUrl()), 5, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanString.setSpan(foregroundColorSpan2, 5, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what lets the ClickableSpans receive taps. The fully transparent
        // highlight stops the tapped link from flashing a background.
        headerDesc3View.setMovementMethod(LinkMovementMethod.getInstance());
        headerDesc3View.setHighlightColor(Color.parseColor("#00000000"));
        headerDesc3View.setText(spanString);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerIconView.removeCallbacks(retryRunnable);
    }

    private void startPayment() {
        if (DeviceUtils.isOnline()) {
            showLoading();
            MonthlyUtil.requestPayOrder(this, 1, orderListener);
        } else {
            ToastUtil.showToast(R.string.txt_network_exception);
        }
    }

    private String formatPrice(int price) {
        // The price is an integer in hundredths; for example, 1999 becomes 19.99 before
        // formatting.
        return PRICE_FORMAT.format(price * 1.0 / 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the activity resumes while an order is pending, the payment result is checked
        // 2 s later.
        scheduleRetry(2000);
    }

    private void scheduleRetry(long delayMillis) {
        if (!TextUtils.isEmpty(pendingOrderId)) {
            // Removing the callback before posting keeps at most one retry queued.
            headerIconView.removeCallbacks(retryRunnable);
            headerIconView.postDelayed(retryRunnable, delayMillis);
        }
    }

    @Override
    public String getPageId() {
        return "MonthlyRequest";
    }

    @SuppressLint("SetTextI18n")
    private void showMonthlyInfo(MonthlyInfo info) {
        if (info != null) {
            // A VIP status ends any pending payment check and hides the pay button.
            if (info.isVip()) {
                pendingOrderId = null;
                headerIconView.setImageResource(R.drawable.icon_monthly);
                headerTitleView.setText("您已经开通包月");
                headerDesc1View.setText("包月到期时间：" + info.getEndTime());
                headerDesc2View.setText(R.string.txt_monthly_desc);
                payButton.setVisibility(View.GONE);
            } else {
                headerIconView.setImageResource(R.drawable.icon_monthly_none);
                headerTitleView.setText("您还未开通包月哦");

                // The old price is drawn grey with a strikethrough after the current price. With
                // vipPrice 1000 and oldVipPrice 1500, the text reads the current price "10元/月"
                // followed by a struck-through "15元/月".
                SpannableString orderSS = new SpannableString(
                        formatPrice(info.getOldVipPrice()) + "元/月");
                orderSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_999)), 0, orderSS.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                orderSS.setSpan(new StrikethroughSpan(), 0, orderSS.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                orderSS.setSpan(new StyleSpan(Typeface.NORMAL), 0, orderSS.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableStringBuilder desc = new SpannableStringBuilder("包月价格：");
                desc.append(formatPrice(info.getVipPrice())).append("元/月  ");
                desc.append(orderSS);
                headerDesc1View.setText(desc);
                headerDesc2View.setText(R.string.txt_monthly_desc);
                payButton.setVisibility(View.VISIBLE);
            }
            headerView.setVisibility(View.VISIBLE);
        }
    }

    private void loadMonthlyInfo(final boolean autoRefresh) {
        if (isFinishing()) {
            return;
        }

        if (!DeviceUtils.isOnline()) {
            // A silent refresh after payment does not replace the screen with the offline view.
            if (!autoRefresh) {
                showError(EmptyView.EmptyViewType.NO_NET);
            }
            return;
        }

        if (requesting) {
            return;
        }
        requesting = true;

        if (!autoRefresh) {
            showLoading();
        }

        UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.getMonthlyInfo().getDomainName(), 0) {
            @Override
            public String getPath() {
                return UrlManager.UrlConfig.getMonthlyInfo().getRequestAddress();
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

        DataRequest<String> request = new DataRequest<>(String.class, new ResponseListener<String>() {
            @Override
            public void onResponse(String response, RequestDataException error) {
                handleResponse(response, error);
            }

            public void handleResponse(String response, RequestDataException error) {
                if (isFinishing()) {
                    return;
                }
                dismissLoading();

                if (!TextUtils.isEmpty(response)) {
                    try {
                        // During a silent refresh the list is shown even when the result is not 1,
                        // so an earlier header stays on screen instead of the error view.
                        if (parseMonthlyInfo(response) || autoRefresh) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            showError(EmptyView.EmptyViewType.NET_ERR);
                        }
                        requesting = false;
                        return;
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
                // Reached on an empty response or a JSON error: a toast is shown, and the empty
                // view is left as it was.
                ToastUtil.showToast(R.string.txt_load_fail);
                requesting = false;
            }
        }, urlRequest);

        request.setTag((Object) getPageId());
        // Any earlier status request with the same tag is cancelled before the new one is queued.
        ApiRequests.cancelRequest(getPageId());
        ApiRequests.addRequest(request);
    }

    private boolean parseMonthlyInfo(String response) throws JSONException {
        boolean ok = true;
        JSONObject jsonObject = new JSONObject(response);

        int result = JsonUtil.getInt(jsonObject, "result");

        if (result == 1) {
            MonthlyInfo info = new MonthlyInfo();
            info.setEndTime(JsonUtil.getString(jsonObject, "endTime"));
            info.setVip(JsonUtil.getInt(jsonObject, "isVip") == 1);
            info.setOldVipPrice(JsonUtil.getInt(jsonObject, "oldVipPrice"));
            info.setVipPrice(JsonUtil.getInt(jsonObject, "vipPrice"));

            // The header is filled before the orders are parsed, so a JSON error inside the order
            // array still leaves the new header showing.
            showMonthlyInfo(info);

            JSONArray array = JsonUtil.getJSONArray(jsonObject, "payedOrderLog");
            if (array != null && array.length() > 0) {
                int orderCount = array.length();
                List<PayedOrder> orderList = new ArrayList<PayedOrder>(orderCount);
                for (int i = 0; i < orderCount; ++i) {
                    JSONObject json = array.getJSONObject(i);
                    PayedOrder order = new PayedOrder();
                    order.setOldPrice(JsonUtil.getInt(json, "oldprice"));
                    order.setPrice(JsonUtil.getInt(json, "price"));
                    order.setEndDate(JsonUtil.getString(json, "endDate"));
                    order.setStartDate(JsonUtil.getString(json, "startDate"));
                    order.setCreateTime(JsonUtil.getString(json, "createTime"));
                    orderList.add(order);
                }
                // With orders present, the in-header empty placeholder is hidden and the adapter
                // gets the list. Without orders, the placeholder is shown and, on a 60 ms delayed
                // post, resized to 200 dp. The cast assumes its parent is a LinearLayout.
                headerEmptyView.setVisibility(View.GONE);
                recordAdapter.setData(orderList);
            } else {
                headerEmptyView.setVisibility(View.VISIBLE);
                headerEmptyView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerEmptyView.getLayoutParams();
                        lp.height = DeviceUtils.dpToPx(200);
                        headerEmptyView.requestLayout();
                    }
                }, 60);
            }
        } else {
            ok = false;
        }
        return ok;
    }

    private void retryPendingOrder() {
        if (!isFinishing() && !TextUtils.isEmpty(pendingOrderId)) {
            // While offline, the query is postponed by 20 s instead of being dropped.
            if (DeviceUtils.isOnline()) {
                MonthlyUtil.queryPayResult(pendingOrderId, paymentListener);
            } else {
                scheduleRetry(RETRY_DELAY_MILLIS);
            }
        }
    }

    private void showError(EmptyView.EmptyViewType type) {
        emptyView.show(type);
        listView.setVisibility(View.GONE);
    }

    private MonthlyUtil.PayResultCallback paymentListener = new MonthlyUtil.PayResultCallback() {
        @Override
        public void onResult(MonthlyUtil.MonthlyResult result) {
            if (isFinishing()) {
                return;
            }

            // SUCCESS ends polling and refreshes silently. NO_RESULT keeps the order id and polls
            // again in 20 s. Any other result drops the id, which stops polling.
            switch (result) {
                case SUCCESS:
                    pendingOrderId = null;
                    ToastUtil.showText("包月支付成功");
                    notifyPaymentSuccess();
                    loadMonthlyInfo(true);
                    break;
                case NO_RESULT:
                    scheduleRetry(RETRY_DELAY_MILLIS);
                    break;
                default:
                    pendingOrderId = null;
                    break;
            }
        }
    };

    private void notifyPaymentSuccess() {
        // Sends a local broadcast with what set to 1313 for MessageCenter listeners in the app.
        Message msg = Message.obtain();
        msg.what = 1313;
        MessageCenter.broadcastLocally(msg);
    }

    private MonthlyUtil.OrderCallback orderListener = new MonthlyUtil.OrderCallback() {
        @Override
        public void onOrderCreated(String orderId) {
            if (isFinishing()) {
                return;
            }

            // Storing the id enables the polling started by scheduleRetry, which the next onResume
            // triggers.
            pendingOrderId = orderId;
            dismissLoading();
        }
    };
    /**
     * Clickable text span that opens its URL in StartNewWebActivity, passed under the "url" extra.
     */
    public class WebLinkSpan extends ClickableSpan {
        private final String url;

        public WebLinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(MonthlyActivity.this, StartNewWebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }
}
