/*
 * Runs the points screen: a collapsing header with the user's points, login streak and multiplier,
 * tiles that lead to each way of earning, and a list of topic and task items. On each resume the
 * cached bean is read and a fresh request is sent with its timestamp. The response handler caches,
 * merges or clears data, then bindIntegral shows tiles by model type, fills the header text and
 * hands the type-3 entry's lists to the adapter. dataList, earnData and adapter are shared by this
 * path, the ImportCallback results and MessageHandler, which drops finished tasks by id. The app
 * bar offset drives the floating tab position and the header scaling.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.ads.view.AdvtisementFloatView;
import com.ixneren.reader.index.adapter.EarnIntegralAdapter;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.TaskIntegralDataInfo;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralManager;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 赚钱
 *
 */

public class MakeMoneyActivity extends AnalyticsSupportedActivity implements View.OnClickListener, ImportCallback, AppBarLayout.OnOffsetChangedListener {
    private AppBarLayout appBarLayout;
    private LinearLayout myIntegralLayout, signLayout, taskLayout, downAppLayout, clickAdLayout, watchLayout;
    private RecyclerView adRecyclerView;
    private TitleBarView titleBar;
    private TextView integralCountText, multipleInfoText, getGiftText;
    private LinearLayoutManager layoutManager;
    private EarnIntegralAdapter adapter;
    private AdvtisementBannerView bannerAdView;
    private AdvtisementFloatView floatAdView;
    private EmptyView emptyView;
    /**
     * The model-type-3 entry from the last bind; showEmptyState only shows non-NO_DATA states
     * while it is null, and onResult only refreshes the adapter when it is set.
     */
    private EarnIntegralData earnData;
    /**
     * Adapter rows: that entry's topic items followed by its tasks, plus any imported task data;
     * it is reused and cleared rather than replaced.
     */
    private ArrayList<Object> dataList;
    /**
     * True between onResume and onPause; both ad listeners report ready only while it is set.
     */
    private boolean resumed;
    private LinearLayout floatLayout,indexTabLayout;

    private CacheManager dataCache;

    /**
     * Last vertical offset from the app bar, 0 when fully expanded and negative while collapsing,
     * added into the floating tab's top margin.
     */
    private int appBarOffset;

    /**
     * Registered with MessageCenter in onCreate and removed in onDestroy, so task updates posted
     * elsewhere reach this screen only while it exists.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_money);
        dataCache = CacheManager.getInstance(this);
        if (GlobalApp.getApp().getMyUserId() != -1) {
        }
        // Views and listeners are wired before the list is set up, because initRecyclerView needs
        // adRecyclerView from bindViews.
        if (handler == null) {
            handler = new MessageHandler(this);
        }
        MessageCenter.addHandler(handler);
        bindViews();
        initTitleBar();
        initRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // This cache entry is removed on every resume, before the data reload.
        if(dataCache != null) {
            dataCache.remove("ACACHE_SEARCH_AY");
        }
        if (floatAdView != null) {
            floatAdView.resume();
        }
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        // Re-expands the header so the offset-driven scaling and the tab position start from the
        // full-size state.
        appBarLayout.setExpanded(true, true);
        loadIntegralData();

    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (floatAdView != null) {
            floatAdView.pause();
        }
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        earnData = null;
        // Unregistering before the null assignment keeps MessageCenter from holding a handler that
        // no longer has a screen; pending messages are dropped too.
        MessageCenter.removeHandler(handler);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        // The adapter is released and nulled so later callbacks that check adapter != null do
        // nothing after destroy.
        if (dataList != null && !dataList.isEmpty()) {
            dataList.clear();
        }
        dataList = null;
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        super.onDestroy();
    }

    /**
     * Starts from the cached bean, which may be null on first use; the cached bean only supplies
     * the timestamp and a fallback list.
     */
    private void loadIntegralData() {
        EarnIntegralBean earnIntegralBean = (EarnIntegralBean) dataCache.getAsObject("my_integral_data_key");
        refreshIntegral(earnIntegralBean);
    }

    private void refreshIntegral(final EarnIntegralBean cachedData) {
        if (DeviceUtils.isOnline()) {
            showLoading();
            // The cached time is sent only if it falls on today; otherwise 0 is sent. Example:
            // data cached yesterday sends 0, data cached this morning sends its own time.
            long currDataTime = cachedData == null ? 0 : cachedData.getCurrTime();
            requestIntegral(DateUtils.isToday(currDataTime) ? currDataTime : 0, cachedData);
        } else {
            showEmptyState(EmptyView.EmptyViewType.NO_NET);
        }
    }

    private void requestIntegral(final long currDataTime, final EarnIntegralBean cachedData) {
        ApiRequests.getEarnIntegral(new ResponseListener() {
            @Override
            public void onResponse(Object o, RequestDataException e) {
                handleResponse((EarnIntegralBean) o, e);
            }

            public void handleResponse(EarnIntegralBean earnIntegralBean, RequestDataException e) {
                // The response can arrive after the user has left; a finishing screen ignores it
                // so no views are touched.
                if (MakeMoneyActivity.this == null || MakeMoneyActivity.this.isFinishing()) {
                    return;
                }

                // Holds the topic list of the last type-3 entry in the response (the loop does not
                // stop early) and goes to syncAndReport with the log list.
                List reportList = null;
                if (e == null && earnIntegralBean != null && earnIntegralBean.getCode() == 0) {
                    if (earnIntegralBean.getListObj() != null && !earnIntegralBean.getListObj().isEmpty()){

                        if(earnIntegralBean.getListObj()!=null){
                            // Three cache entries are written: the whole bean under
                            // my_integral_data_key, the data time under earn_integral_data_key,
                            // and the log list under a key equal to that data time.
                            dataCache.remove("my_integral_data_key");
                            dataCache.put("my_integral_data_key", earnIntegralBean);
                        }
                        if(!TextUtils.isEmpty(earnIntegralBean.getDataTime()))
                        {
                            dataCache.put("earn_integral_data_key",earnIntegralBean.getDataTime());
                            dataCache.put(earnIntegralBean.getDataTime(), (Serializable) earnIntegralBean.getListLog());
                        }
                        if(earnIntegralBean.getListObj()!=null) {
                            for (EarnIntegralData data:earnIntegralBean.getListObj()) {
                                if(data!=null&& data.getModelType()==3){
                                    reportList=data.getListZT();
                                }
                            }
                        }
                        EarnIntegralManager.getInstance().syncAndReport(reportList,earnIntegralBean.getListLog());
                    }  else {
                        // With no list in the response: if its time equals the one sent, the
                        // cached lists are copied into it so the earlier content is shown again;
                        // if the times differ, the stored bean is removed and only the log list is
                        // reported.
                        if (earnIntegralBean.getCurrTime() == currDataTime){
                            if(cachedData != null){
                                earnIntegralBean.setListObj(cachedData.getListObj());
                                earnIntegralBean.setListLog(cachedData.getListLog());
                            }
                        } else {
                            dataCache.remove("my_integral_data_key");
                            EarnIntegralManager.getInstance().syncAndReport(null,earnIntegralBean.getListLog());
                        }
                    }
                    // Runs for any response with code 0, even one whose list was left empty, then
                    // scrolls back to the first row.
                    bindIntegral(earnIntegralBean);
                    adRecyclerView.scrollToPosition(0);
                } else {
                    // A request error, a null bean or any non-zero code ends in the network-error
                    // state.
                    showEmptyState(EmptyView.EmptyViewType.NET_ERR);
                }
                dismissLoading();
            }
        }, currDataTime);
    }

    /**
     * Each model type turns on one tile: 5 sign, 4 task, 2 app download, 0 ad click, 1 watch. Type
     * 3 and unknown types turn on none; a list holding only types 1 and 5 shows the watch and sign
     * tiles.
     */
    private void bindIntegral(final EarnIntegralBean earnIntegralBean) {
        boolean isShowSign = false;
        boolean isShowWatch = false;
        boolean isShowClickAd = false;
        boolean isShowDownApp = false;
        boolean isShowTask = false;
        if (earnIntegralBean.getListObj() != null) {
            for (int i = 0; i < earnIntegralBean.getListObj().size(); i++) {
                switch (earnIntegralBean.getListObj().get(i).getModelType()) {
                    case 5:
                        isShowSign = true;
                        break;
                    case 4:
                        isShowTask = true;
                        break;
                    case 2:
                        isShowDownApp = true;
                        break;
                    case 0:
                        isShowClickAd = true;
                        break;
                    case 1:
                        isShowWatch = true;
                        break;
                }
            }
        }
        showIntegralSummary(earnIntegralBean.getIntegral(), earnIntegralBean.getLoginNum(), earnIntegralBean.getInteDouble());
        updateSectionVisibility(isShowTask, isShowClickAd, isShowDownApp, isShowWatch, isShowSign);
        bindTaskList(earnIntegralBean);
    }

    /**
     * Uses the first type-3 entry. Its topic items then its tasks become the rows, and earnData is
     * set to it. Without one, the adapter gets the current dataList and null, so rows from an
     * earlier bind stay.
     */
    private void bindTaskList(final EarnIntegralBean earnIntegralBean) {
        EarnIntegralData earnDataTemp = null;
        if (earnIntegralBean != null && earnIntegralBean.getListObj() != null && !earnIntegralBean.getListObj().isEmpty()) {
            for (int i = 0; i < earnIntegralBean.getListObj().size(); i++) {
                if (earnIntegralBean.getListObj().get(i).getModelType() == 3) {
                    earnDataTemp = earnIntegralBean.getListObj().get(i);
                    break;
                }
            }
        }
        if (earnDataTemp != null) {
            if (dataList != null) {
                dataList.clear();
            } else {
                dataList = new ArrayList<Object>();
            }
            earnData=earnDataTemp;
            if (earnDataTemp.getListZT() != null && !earnDataTemp.getListZT().isEmpty()) {
                dataList.addAll(earnDataTemp.getListZT());
            }
            if (earnDataTemp.getListTask() != null && !earnDataTemp.getListTask().isEmpty()) {
                dataList.addAll(earnDataTemp.getListTask());
            }
            dismissLoading();
            if (adapter != null) {
                adapter.updateData(dataList, earnDataTemp);
            }
        } else {
            dismissLoading();
            if (adapter != null) {
                adapter.updateData(dataList, earnDataTemp);
            }
        }
        // The empty check runs after the update on both branches, so an entry with no topics or
        // tasks shows the NO_DATA state.
        if (adapter != null && adapter.isDataEmpty()) {
            showEmptyState(EmptyView.EmptyViewType.NO_DATA);
        }
    }

    private void updateSectionVisibility(boolean showTask, boolean showClickAd, boolean showDownApp, boolean showWatch, boolean showSign) {
        // The floating bar stays INVISIBLE, not GONE, when no tile applies, so its space in the
        // layout is kept.
        if(showTask||showClickAd||showDownApp||showWatch||showSign){
            floatLayout.setVisibility(View.VISIBLE);
        } else {
            floatLayout.setVisibility(View.INVISIBLE);
        }
        taskLayout.setVisibility(showTask ? View.VISIBLE : View.GONE);
        clickAdLayout.setVisibility(showClickAd ? View.VISIBLE : View.GONE);
        watchLayout.setVisibility(showWatch ? View.VISIBLE : View.GONE);
        downAppLayout.setVisibility(showDownApp ? View.VISIBLE : View.GONE);
        signLayout.setVisibility(showSign ? View.VISIBLE : View.GONE);
        // Positioning is put off to a later message so the heights it reads come after the
        // visibility changes above.
        indexTabLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
              updateFloatLayout();
            }
        },1);
    }

    /**
     * Places the floating bar so the tab's middle sits on the app bar's lower edge, shifted with
     * the scroll. Example: bar 600 px, tab 120 px, offset -100 gives a top margin of 600 - 60 -
     * 100 = 440.
     */
    private void updateFloatLayout(){
        if(floatLayout!=null&&appBarLayout!=null){
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) floatLayout.getLayoutParams();
            layoutParams.topMargin = appBarLayout.getHeight() - indexTabLayout.getHeight()/2+appBarOffset;
            indexTabLayout.requestLayout();
            indexTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The header background is set and the empty view is hidden, because showEmptyState may have
     * set an error colour.
     */
    private void showIntegralSummary(int integral, int loginNum, double inteDouble) {
        appBarLayout.setBackgroundResource(R.drawable.bg_earn_money);
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        emptyView.setVisibility(View.GONE);
        myIntegralLayout.setVisibility(View.VISIBLE);

        // The shared user object gets the fresh points total when a user is present.
        if (GlobalApp.getApp().getUser_2() != null) {
            GlobalApp.getApp().getUser_2().setIntegral(integral);
        }

        // 拼接我的积分
        SpannableStringBuilder countBuilder = new SpannableStringBuilder("积分");
        // These spans cover only the suffix text; with EXCLUSIVE_EXCLUSIVE they do not grow over
        // text inserted in front. Example: 120 points becomes "120积分", with the number bold at
        // full size and the suffix at 29%.
        StyleSpan countSpan = new StyleSpan(Typeface.NORMAL);
        countBuilder.setSpan(countSpan, 0, countBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.29f);
        countBuilder.setSpan(sizeSpan, 0, countBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spanCount = new SpannableString(String.valueOf(integral));
        StyleSpan ss3 = new StyleSpan(Typeface.BOLD);
        spanCount.setSpan(ss3, 0, spanCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        countBuilder.insert(0, spanCount);
        integralCountText.setText(countBuilder);
        // 拼接积分倍数
        SpannableStringBuilder multipleInfoBuilder = new SpannableStringBuilder("连续登录");
        SpannableString spanMultiple = new SpannableString(String.valueOf(loginNum));
        RelativeSizeSpan sizeSpan2 = new RelativeSizeSpan(1.4f);
        spanMultiple.setSpan(sizeSpan2, 0, spanMultiple.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan styleSpan1 = new StyleSpan(Typeface.BOLD);
        spanMultiple.setSpan(styleSpan1, 0, spanMultiple.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        multipleInfoBuilder.append(spanMultiple);
        multipleInfoBuilder.append("天，获得");
        SpannableString spanMul = new SpannableString(String.valueOf(inteDouble));
        RelativeSizeSpan sizeSpan3 = new RelativeSizeSpan(1.4f);
        spanMul.setSpan(sizeSpan3, 0, spanMul.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan styleSpan2 = new StyleSpan(Typeface.BOLD);
        spanMul.setSpan(styleSpan2, 0, spanMul.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        multipleInfoBuilder.append(spanMul).append("倍积分加速");
        multipleInfoText.setText(multipleInfoBuilder);
    }

    public void showEmptyState(final EmptyView.EmptyViewType type) {
        // A state already on screen is not replaced, so a second failure or NO_DATA call changes
        // nothing.
        if (emptyView.getVisibility() == View.VISIBLE)
            return;
        // Margins are set in a post so they use the measured heights: error states sit under the
        // title bar on an orange background, and other states sit under the app bar.
        titleBar.post(new Runnable() {
            @Override
            public void run() {
                if (type == EmptyView.EmptyViewType.NET_ERR || type == EmptyView.EmptyViewType.NO_NET) {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) emptyView.getLayoutParams();
                    layoutParams.topMargin = titleBar.getHeight() + DeviceUtils.getStatusBarHeight();
                    titleBar.setBackgroundResource(R.color.orange_9c);
                    appBarLayout.setBackgroundResource(R.color.orange_9c);
                    emptyView.setLayoutParams(layoutParams);
                } else {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) emptyView.getLayoutParams();
                    layoutParams.topMargin = appBarLayout.getHeight() + DeviceUtils.getStatusBarHeight();
                    appBarLayout.setBackgroundResource(R.drawable.bg_earn_money);
                    emptyView.setLayoutParams(layoutParams);
                }
            }
        });
        emptyView.setIconTop(DeviceUtils.dpToPx(134));
        // NO_DATA always shows its own icon and text; other states show only while earnData is
        // null, so a failed refresh leaves loaded rows on screen.
        if (type == EmptyView.EmptyViewType.NO_DATA) {
            emptyView.showState(type, R.drawable.icon_empty_data2, getString(R.string.txt_earn_no_data), "");
        } else if (earnData == null) {
            emptyView.show(type);
        }
    }


    private void initRecyclerView() {
        // The manager swallows layout exceptions; each row gets a 5 dp bottom gap.
        layoutManager = new SafeLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        adRecyclerView.addItemDecoration(new ItemSpacingDecoration());
        adRecyclerView.setLayoutManager(layoutManager);
        adRecyclerView.setHasFixedSize(true);
        // earnData is still null at this point; rows arrive later through updateData.
        adapter = new EarnIntegralAdapter(this, earnData);
        adRecyclerView.setAdapter(adapter);
    }

    private void initTitleBar() {
        // The title bar's first child is hidden and the left drawable closes the screen.
        titleBar.getChildAt(0).setVisibility(View.GONE);
        titleBar.setTitle("赚钱");
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setLeftDrawable(R.drawable.icon_make_money_back);
        titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                MakeMoneyActivity.this.finish();
            }
        });
    }

    private void bindViews() {
        appBarLayout = (AppBarLayout) findViewById(R.id.tab_bar_layout);
        myIntegralLayout = (LinearLayout) findViewById(R.id.my_integral_layout);
        multipleInfoText = (TextView) findViewById(R.id.txt_multiple_info);
        getGiftText = (TextView) findViewById(R.id.txt_get_gift);
        titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
        integralCountText = (TextView) findViewById(R.id.txt_my_integral_count);
        adRecyclerView = (RecyclerView) findViewById(R.id.ad_list);
        floatLayout = (LinearLayout) findViewById(R.id.earn_float_layout);
        indexTabLayout = (LinearLayout) findViewById(R.id.earn_index_tab_layout);
        signLayout = (LinearLayout) findViewById(R.id.do_sign_layout);
        taskLayout = (LinearLayout) findViewById(R.id.do_task_layout);
        downAppLayout = (LinearLayout) findViewById(R.id.do_down_app_layout);
        clickAdLayout = (LinearLayout) findViewById(R.id.do_click_ad_layout);
        watchLayout = (LinearLayout) findViewById(R.id.do_watch_layout);
        bannerAdView = (AdvtisementBannerView) findViewById(R.id.ll_adview);
        emptyView = (EmptyView) findViewById(R.id.replay_load);
        floatAdView = (AdvtisementFloatView) findViewById(R.id.ad_float_view);
        bindClickListeners();
    }

    private void bindClickListeners() {
        getGiftText.setOnClickListener(this);
        multipleInfoText.setOnClickListener(this);
        taskLayout.setOnClickListener(this);
        downAppLayout.setOnClickListener(this);
        clickAdLayout.setOnClickListener(this);
        watchLayout.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        // Offset changes drive updateFloatLayout and the header scaling in onOffsetChanged.
        appBarLayout.addOnOffsetChangedListener(this);
        // Tapping any empty state runs the same cached-then-network load as onResume.
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                loadIntegralData();
            }
        });
        bannerAdView.setPageId(getPageId());
        // While the banner is shown the adapter shows its header row and the tab uses the second
        // background; closing the banner reverses both.
        bannerAdView.setAdViewListener(new AdStatusListener() {
            @Override
            public void onAdShown() {
                if (adapter != null) {
                    adapter.showHeader();
                    indexTabLayout.setBackgroundResource(R.drawable.bg_book_mark_list2);
                }
            }

            @Override
            public void onAdClosed() {
                if (adapter != null) {
                    adapter.hideHeader();
                    indexTabLayout.setBackgroundResource(R.drawable.bg_book_mark_list);
                }
            }

            @Override
            public boolean isAdReady() {
                return resumed;
            }
        });
        floatAdView.setAdViewListener(new AdStatusListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public boolean isAdReady() {
                return resumed;
            }
        });
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        appBarOffset=verticalOffset;
        updateFloatLayout();
        // Offset runs from 0 down to minus the scroll range, so offset/range + 1 goes from 1 when
        // expanded to 0 when collapsed. Example: range 400 and offset -100 give 0.75. Both values
        // use the same formula.
        float alpha = Math.abs(1.0f * verticalOffset / appBarLayout.getTotalScrollRange() + 1);
        float percentage = Math.abs(1.0f * verticalOffset / appBarLayout.getTotalScrollRange() + 1);
        // The points text only rescales above 0.8, so it keeps the last scale above 0.8 and stops
        // shrinking there; the other two views keep fading and shrinking to 0.
        if (percentage > 0.8) {
            integralCountText.setScaleX(percentage);
            integralCountText.setScaleY(percentage);
        }
        multipleInfoText.setAlpha(alpha);
        multipleInfoText.setScaleX(percentage);
        multipleInfoText.setScaleY(percentage);
        getGiftText.setAlpha(alpha);
        getGiftText.setScaleX(percentage);
        getGiftText.setScaleY(percentage);
    }

    @Override
    public String getPageId() {
        return MakeMoneyActivity.class.getSimpleName();
    }

    @Override
    protected boolean isCanSwipeBack() {
        return false;
    }

    /**
     * Imported task data is appended, not put in place of the rows, and the adapter refreshes only
     * after a type-3 entry has been bound.
     */
    @Override
    public void onResult(List<Object> taskData) {
        if (this != null && !isFinishing()) {
            dismissLoading();
            if (dataList == null) {
                dataList = new ArrayList<Object>();
            }
            if (taskData != null && !taskData.isEmpty()) {
                dataList.addAll(taskData);
            }
            if (adapter != null && earnData != null) {
                adapter.updateData(dataList, earnData);
                if (adapter.isDataEmpty()) {
                    showEmptyState(EmptyView.EmptyViewType.NO_DATA);
                }
            }
        }
    }

    @Override
    public void onFinish() {
        if (this != null && !isFinishing()) {
            dismissLoading();
            if (adapter != null) {
                adapter.updateData(dataList, earnData);
                if (adapter.isDataEmpty()) {
                    showEmptyState(EmptyView.EmptyViewType.NO_DATA);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_multiple_info:
                String integralRulesUrl = UrlManager.getIntegralRulesUrl();
                Intent intent = new Intent(MakeMoneyActivity.this, StartNewWebActivity.class);
                intent.putExtra("url", UrlManager.getCommonUrl(integralRulesUrl));
                startActivity(intent);
                break;
            case R.id.txt_get_gift:
               ReaderNavigator.openIntegralShop(this);
                break;
            case R.id.do_down_app_layout:
                // The argument matches the model type that shows this section (2, 0, 1 and 4).
                ReaderNavigator.openEarnIntegral(this,"2");
                break;
            case R.id.do_click_ad_layout:
                ReaderNavigator.openEarnIntegral(this,"0");
                break;
            case R.id.do_watch_layout:
                ReaderNavigator.openEarnIntegral(this,"1");
                break;
            case R.id.do_task_layout:
                ReaderNavigator.openEarnIntegral(this,"4");
                break;
            case R.id.do_sign_layout:
                // Signing in needs a network and a logged-in user; each failure gives a toast, and
                // a successful tap is logged before opening the sign-in page.
                if (DeviceUtils.isOnline()) {
                    if (GlobalApp.getApp().getUser_2() == null) {
                        ToastUtil.showToast("请先登录！");
                    } else {
                        LogService.getInstance().logSimple("2043", "1-2");
                        ReaderNavigator.openDailySign(this);
                    }
                } else {
                    ToastUtil.showToastRes(R.string.txt_network_exception);
                }
                break;
        }
    }

    /**
     * Runs on the main looper and holds the screen weakly, so a queued message neither keeps a
     * destroyed screen alive nor reaches one that has been collected.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<MakeMoneyActivity> activityRef;

        public MessageHandler(MakeMoneyActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<MakeMoneyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            MakeMoneyActivity activity = activityRef.get();
            switch (msg.what) {
                case 1287:
                    if (activity.adapter != null && activity.dataList != null) {
                        // The message carries a task id; the last matching task row is removed.
                        // The adapter is refreshed even when no id was sent or nothing matched.
                        if (msg.obj != null) {
                            int taskId = (int) msg.obj;
                            Object taskIntegralDataInfoObj = null;
                            for (Object obj : activity.dataList) {
                                if (obj instanceof TaskIntegralDataInfo && taskId == ((TaskIntegralDataInfo) obj).getTaskId()) {
                                    taskIntegralDataInfoObj = obj;
                                }
                            }
                            if (taskIntegralDataInfoObj != null) {
                                activity.dataList.remove(taskIntegralDataInfoObj);
                            }
                        }
                        activity.adapter.updateData(activity.dataList, activity.earnData);
                    }
                    break;
            }
        }
    }

    /**
     * item间隔
     */
    private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = DeviceUtils.dpToPx(5);
        }
    }

    private class SafeLinearLayoutManager extends LinearLayoutManager {

        public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        /**
         * An exception during child layout is printed and dropped instead of ending the app; that
         * layout pass is lost.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
