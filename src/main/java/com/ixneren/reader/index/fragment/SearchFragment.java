/*
 * Drives the points-earning page: a header with the user's point total and login streak, a row of
 * task entries, and a RecyclerView of task items built from one module of the server response.
 * initContent wires the views and listeners and starts loadData, which reads the cached
 * EarnIntegralBean, sends its timestamp to ApiRequests.getEarnIntegral, and either restores the
 * cached lists or caches the new response before bindIntegralData fills the header, the entries
 * and the list. dataList and earnData are shared by that load path, the MessageCenter handler that
 * removes finished tasks, the ImportCallback methods and onResume, and all of them push both into
 * the adapter together. AppBarLayout offsets drive refresh enabling, the floating entry margin and
 * header scaling.
 */
package com.ixneren.reader.index.fragment;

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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.ads.view.AdvtisementFloatView;
import com.ixneren.ads.view.AdvtisementPlaqueView;
import com.ixneren.reader.index.adapter.EarnIntegralAdapter;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.TaskIntegralDataInfo;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ImportCallback;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.StartNewWebActivity;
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
 * 赚钱兑换 界面
 */
public class SearchFragment extends BaseMainPageFragment implements
        View.OnClickListener, ImportCallback {

    /**
     * Obtained in onCreate; it holds the last full response under "my_integral_data_key", plus log
     * lists keyed by each response's dataTime string, and the refresh and resume paths fetch it
     * again if it is null.
     */
    private CacheManager cacheManager;
    private EmptyView emptyView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;

    private View watchLayout, signLayout; // 观看视频 签到 布局
    private View earnFloatLayout;   // 悬浮布局
    private View earnIndexTabLayout;   // 任务列表底布局
    private View headerLayout;
    private View downAppLayout;  // 下载app
    private View clickAdLayout;  // 点击广告

    private AdvtisementBannerView bannerAdView; // 横幅广告
    private AdvtisementFloatView floatAdView; // 飘窗广告
    private AdvtisementPlaqueView plaqueAdView;   //插屏广告
    /**
     * Last verticalOffset reported by onTabOffsetChanged: 0 when the app bar is fully expanded,
     * negative as it collapses, and added into the floating layout's top margin.
     */
    private int scrollOffset;  // 滑动距离
    private EarnIntegralAdapter adapter;

    private TaskRemovalHandler handler;

    /**
     * Flattened list for the adapter: the type-3 module's listZT items, then its listTask items,
     * plus anything onResult appends. It is set to null in onDestroyView, so every writer checks
     * or recreates it.
     */
    private List<Object> dataList = new ArrayList<>();
    /**
     * The type-3 module passed with dataList to the adapter; it stays null until a load finds such
     * a module, and showEmptyState uses that null to decide whether to blank the header.
     */
    private EarnIntegralData earnData; // 一级实体：包含二级 列表

    private TextView integralCountView, multipleInfoView;
    private View getGiftView;
    private View integralLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cacheManager = CacheManager.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The handler is nulled in onDestroyView, so a recreated view gets a new instance bound to
        // this fragment.
        if (handler == null) {
            handler = new TaskRemovalHandler(this);
        }
        // Registered on every view creation and removed in onDestroyView, so task-removal messages
        // reach only a fragment whose view exists.
        MessageCenter.addHandler(handler);
        LogService.getInstance().logSimple("2011", "1-1");

        if (plaqueAdView == null) {
            plaqueAdView = (AdvtisementPlaqueView) rootView.findViewById(R.id.ad_plaque_view);
        }
        // Posted with a short delay because heights read before the first layout pass are 0, which
        // would give the floating layout and empty view a zero top margin.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateFloatLayoutMargin();
                updateEmptyMargin();
            }
        }, 100);

        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_my_integral;
    }

    @Override
    protected String getPageKey() {
        return "SearchFragment";
    }

    /**
     * Runs on the main looper and holds the fragment only weakly, so a queued message does not
     * keep a destroyed fragment alive; messages that arrive after the fragment is gone are
     * dropped.
     */
    private static class TaskRemovalHandler extends Handler {
        private WeakReference<SearchFragment> fragmentRef;

        public TaskRemovalHandler(SearchFragment fragment) {
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            SearchFragment fragment = fragmentRef.get();
            int what = msg.what;
            switch (what) {
                case 1287://移除当前某任务
                    if (fragment.adapter != null && fragment.dataList != null) {
                        if (msg.obj != null) {
                            // msg.obj is unboxed to int, so the sender must put an Integer task id
                            // in it.
                            int id = (int) msg.obj;
                            Object remove = null;
                            // The whole list is scanned and the last match is kept; removal
                            // happens after the loop so the list is not changed while it is being
                            // iterated. When several items share the id, only that last one is
                            // removed.
                            for (Object t : fragment.dataList) {
                                if ((t instanceof TaskIntegralDataInfo) && id == ((TaskIntegralDataInfo) t).getTaskId()) {
                                    remove = t;
                                }
                            }
                            if (remove != null) {
                                fragment.dataList.remove(remove);
                            }
                        }
                        // The adapter is refreshed even when msg.obj was null and nothing was
                        // removed.
                        fragment.adapter.updateData(fragment.dataList, fragment.earnData);
                    }
                    break;
            }
        }
    }

    @Override
    protected void initContent() {
        // 主要部分
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        // Every view here is looked up from the inflated layout, and the adapter is created with
        // the current earnData, which is null on a first creation until loadData binds a response.
        integralCountView = (TextView) findView(R.id.txt_my_integral_count);
        multipleInfoView = (TextView) findView(R.id.txt_multiple_info);
        multipleInfoView.setOnClickListener(this);
        getGiftView = findView(R.id.txt_get_gift);
        getGiftView.setOnClickListener(this);
        integralLayout = findView(R.id.my_integral_layout);
        earnFloatLayout = findView(R.id.earn_float_layout);
        earnIndexTabLayout = findView(R.id.earn_index_tab_layout);
        downAppLayout = findView(R.id.do_down_app_layout);
        downAppLayout.setOnClickListener(this);
        clickAdLayout = findView(R.id.do_click_ad_layout);
        clickAdLayout.setOnClickListener(this);
        watchLayout = findView(R.id.do_watch_layout);
        watchLayout.setOnClickListener(this);
        signLayout = findView(R.id.do_sign_layout);
        signLayout.setOnClickListener(this);

        // 横幅广告
        bannerAdView = (AdvtisementBannerView) findView(R.id.ll_adview);
        bannerAdView.setPageId(getPageKey());
        // Showing the banner makes the adapter show its header and switches the tab layout to the
        // second background; closing it reverses both. isAdReady reports false while this fragment
        // is hidden.
        bannerAdView.setAdViewListener(new AdStatusListener() {
            @Override
            public void onAdShown() {
                if (adapter != null) {
                    adapter.showHeader();
                    earnIndexTabLayout.setBackgroundResource(R.drawable.bg_book_mark_list2);
                }
            }

            @Override
            public void onAdClosed() {
                if (adapter != null) {
                    adapter.hideHeader();
                    earnIndexTabLayout.setBackgroundResource(R.drawable.bg_book_mark_list);
                }
            }

            @Override
            public boolean isAdReady() {
                return !SearchFragment.this.isHidden();
            }
        });

        // 飘窗
        floatAdView = (AdvtisementFloatView) findView(R.id.ad_float_view);
        floatAdView.setAdViewListener(new AdStatusListener() {
            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public boolean isAdReady() {
                return !SearchFragment.this.isHidden();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findView(R.id.ad_refresh_layout);
        recyclerView = (RecyclerView) findView(R.id.ad_list);
        // Kept in a field because canScroll reads visible positions and item views from it.
        layoutManager = new SafeLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new BottomSpaceDecoration());
        emptyView = (EmptyView) findView(R.id.replay_load);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyListener());

        adapter = new EarnIntegralAdapter((FrameActivity) getActivity(), earnData);
        recyclerView.setAdapter(adapter);

        // A pull to refresh drops the "ACACHE_SEARCH_AY" cache entry and reloads with the loading
        // indicator off, since the swipe spinner already shows progress.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogService.getInstance().logSimple("2012", "1-5");
                if (cacheManager != null)
                    cacheManager.remove("ACACHE_SEARCH_AY");
                else {
                    cacheManager = CacheManager.get(getActivity());
                    cacheManager.remove("ACACHE_SEARCH_AY");
                }
                loadData(false);
            }
        });
        // The first load passes true, which only allows the loading indicator.
        loadData(true);
    }

    /**
     * The cached response is read on every call, whatever the flag; the flag only decides whether
     * loadIntegralData may show the loading indicator. The cached value is null before any
     * response has been stored.
     */
    private void loadData(boolean cache) {
        EarnIntegralBean data = (EarnIntegralBean) cacheManager.getAsObject("my_integral_data_key");
        loadIntegralData(data, cache);
    }

    private void loadIntegralData(EarnIntegralBean integralData, boolean cache) {
        if (DeviceUtils.isOnline()) {
            // The loading indicator is shown only when the hosting FrameActivity reports this
            // fragment as visible.
            if (cache && ((FrameActivity) getActivity()).isSearchFragmentVisiable()) {
                showLoading();
            }
            long currTime = 0L;
            if (integralData != null) {
                currTime = integralData.getCurrTime();
            }
            // A cached timestamp from an earlier day, or the 0 used when nothing is cached, is
            // sent as 0. For example, data cached yesterday fails DateUtils.isToday, so the
            // request asks with time 0 instead of yesterday's value.
            if (!DateUtils.isToday(currTime)) {//不是今天更新缓存
                currTime = 0L; //重新获取
            }
            // Final copies that the async callback compares against and restores from.
            final long modelTime = currTime;
            final EarnIntegralBean historyType5Data = integralData;
            ApiRequests.getEarnIntegral(new ResponseListener<EarnIntegralBean>() {
                @Override
                public void onResponse(EarnIntegralBean responseInfo, RequestDataException dataException) {
                    List type3 = null;
                    // The callback can arrive after the activity closed; in that case it returns
                    // before touching any view.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    refreshLayout.setRefreshing(false);

                    if (dataException == null && responseInfo != null && responseInfo.getCode() == 0) {
                        tabBarLayout.setBackgroundResource(R.drawable.bg_earn_money);
                        titleBar.setBackgroundColor(Color.TRANSPARENT);
                        emptyView.setVisibility(View.GONE);
                        integralLayout.setVisibility(View.VISIBLE);
                        // An empty module list whose currTime equals the time that was sent means
                        // the cached lists still apply, so they are copied into this response. A
                        // different time means the cached entry is dropped and the logs are synced
                        // with no type-3 list.
                        if (responseInfo.getListObj() == null || responseInfo.getListObj().isEmpty()) {
                            if (responseInfo.getCurrTime() == modelTime) {
                                if (historyType5Data != null) {
                                    responseInfo.setListObj(historyType5Data.getListObj());
                                    responseInfo.setListLog(historyType5Data.getListLog());
                                }
                            } else {
                                cacheManager.remove("my_integral_data_key");
                                EarnIntegralManager.getInstance().syncAndReport(null, responseInfo.getListLog());
                            }
                        } else {
                            // A non-empty response replaces the cached one; its currTime becomes
                            // the time sent on the next load today.
                            if (responseInfo.getListObj() != null) {
                                cacheManager.remove("my_integral_data_key");
                                cacheManager.put("my_integral_data_key", responseInfo);
                            }
                            // The dataTime string is stored under a fixed key and is also used as
                            // the key for this response's log list.
                            if (!TextUtils.isEmpty(responseInfo.getDataTime())) {
                                cacheManager.put("earn_integral_data_key", responseInfo.getDataTime());
                                cacheManager.put(responseInfo.getDataTime(), (Serializable) responseInfo.getListLog());
                            }
                            if (responseInfo.getListObj() != null) {
                                // If several modules have type 3, the last one's listZT is passed
                                // to syncAndReport.
                                for (EarnIntegralData data : responseInfo.getListObj()) {
                                    if (data != null && data.getModelType() == 3) {
                                        type3 = data.getListZT();
                                    }
                                }
                            }
                            EarnIntegralManager.getInstance().syncAndReport(type3, responseInfo.getListLog());
                        }
                        // Both successful branches bind the response, including one left with an
                        // empty module list, which makes updateTaskList show the no-data state.
                        SearchFragment.this.bindIntegralData(responseInfo);
                        recyclerView.scrollToPosition(0);
                    } else {
                        // A failed or non-zero-code response ends loading and shows a network
                        // error; showEmptyState keeps earlier content visible if any was bound.
                        dismissLoadingDialog();
                        showEmptyState(EmptyView.EmptyViewType.NET_ERR);
                    }
                }
            }, currTime);
        } else {
            // Offline, no request is sent; the spinner stops and the no-network state is shown.
            refreshLayout.setRefreshing(false);
            showEmptyState(EmptyView.EmptyViewType.NO_NET);
        }
    }

    private void showEmptyState(EmptyView.EmptyViewType emptyViewType) {
        // Does nothing while the empty view is already showing, so the first state shown stays
        // until something hides it again. NO_DATA is always displayed. Error types are displayed
        // only when earnData is null, so a failed refresh leaves an already-bound list on screen.
        // Error types also hide the header and floating entries and switch the bars to opaque
        // backgrounds.
        if (emptyView.getVisibility() != View.VISIBLE) {
            if (emptyViewType == EmptyView.EmptyViewType.NO_DATA) {
                ((CoordinatorLayout.LayoutParams)emptyView.getLayoutParams()).topMargin = titleBar.getHeight();
                emptyView.setIconTop(DeviceUtils.dpToPx(134));
                emptyView.showState(emptyViewType, R.drawable.icon_empty_data2, getString(R.string.txt_earn_no_data), "");
            } else if (earnData == null) {
                ((CoordinatorLayout.LayoutParams)emptyView.getLayoutParams()).topMargin = titleBar.getHeight();
                emptyView.setIconTop(DeviceUtils.dpToPx(134));
                emptyView.show(emptyViewType);
                earnFloatLayout.setVisibility(View.INVISIBLE);
                integralLayout.setVisibility(View.INVISIBLE);
                tabBarLayout.setBackgroundColor(Color.TRANSPARENT);
                titleBar.setBackgroundColor(getResources().getColor(R.color.color_title_bar));
                if (hasSearchBar() && searchBar != null)
                    searchBar.setBackgroundResource(R.drawable.bg_search_input);
            }
        }
    }

    /* 按模块类型 0、1、2、5 决定各入口是否显示 */
    private void bindIntegralData(EarnIntegralBean responseInfo) {
        // Module types 0, 1, 2 and 5 each switch on one entry (click ad, watch video, download
        // app, sign in); any other type, including the type-3 list module, turns on no entry.
        recyclerView.setVisibility(View.VISIBLE);
        boolean showClickAd = false; // 点击广告
        boolean showDown = false; // 下载app
        boolean showWatch = false; // 观看视频
        boolean showAb = false; // 签到
        if (responseInfo.getListObj() != null) {
            for (int i = 0; i < responseInfo.getListObj().size(); i++) {
                EarnIntegralData integralData = responseInfo.getListObj().get(i);
                switch (integralData.getModelType()) {
                    case 0:
                        showClickAd = true;
                        break;
                    case 1:
                        showWatch = true;
                        break;
                    case 2:
                        showDown = true;
                        break;
                    case 5:
                        showAb = true;
                        break;
                }
            }
        }

        updateIntegralText(responseInfo.getIntegral(),responseInfo.getLoginNum(),responseInfo.getInteDouble());
        updateEntryVisibility(showClickAd,showDown,showWatch,showAb);
        updateTaskList(responseInfo);
    }

    /* 更新头部Header布局 */
    private void updateEntryVisibility(boolean showClickAd, boolean showDown, boolean showWatch, boolean showAb) {
        // With no entry present, the floating bar is made INVISIBLE rather than GONE.
        if (!showClickAd && !showDown && !showWatch && !showAb) {
            earnFloatLayout.setVisibility(View.INVISIBLE);
        } else {
            earnFloatLayout.setVisibility(View.VISIBLE);
        }
        clickAdLayout.setVisibility(showClickAd ? View.VISIBLE : View.GONE);
        watchLayout.setVisibility(showWatch ? View.VISIBLE : View.GONE);
        downAppLayout.setVisibility(showDown ? View.VISIBLE : View.GONE);
        signLayout.setVisibility(showAb ? View.VISIBLE : View.GONE);
        // Posted rather than called directly, so the margin is recomputed on a later main-thread
        // turn, after these visibility changes are applied.
        earnIndexTabLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateFloatLayoutMargin();
            }
        }, 1);
    }

    /* 积分总数、连续登录天数、积分加速倍数 */
    private void updateIntegralText(int integral, int loginNum, double inteDouble) {
        // The current user's cached point total is updated only when someone is logged in.
        if(GlobalApp.getInstance().getCurrentUser()!=null){
            GlobalApp.getInstance().getCurrentUser().setIntegral(integral);
        }
        // The label 积分 is shrunk to 0.29 of the text size, and the point total is inserted ahead
        // of it in bold; for 120 points the view reads 120积分 with a large bold number.
        SpannableStringBuilder builder = new SpannableStringBuilder("积分");
        builder.setSpan(new StyleSpan(Typeface.NORMAL),0,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.29f),0,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString sigString = new SpannableString(String.valueOf(integral));
        sigString.setSpan(new StyleSpan(Typeface.BOLD),0,sigString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.insert(0,sigString);
        integralCountView.setText(builder);

        // Builds 连续登录N天，获得X倍积分加速 with both numbers bold at 1.4 times size. X comes from
        // String.valueOf(double), so loginNum 3 and inteDouble 2 read 连续登录3天，获得2.0倍积分加速.
        builder = new SpannableStringBuilder("连续登录");
        sigString = new SpannableString(String.valueOf(loginNum));
        sigString.setSpan(new RelativeSizeSpan(1.4f),0,sigString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sigString.setSpan(new StyleSpan(Typeface.BOLD),0,sigString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(sigString);
        builder.append("天，获得");
        sigString = new SpannableString(String.valueOf(inteDouble));
        sigString.setSpan(new RelativeSizeSpan(1.4f),0,sigString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sigString.setSpan(new StyleSpan(Typeface.BOLD),0,sigString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(sigString).append("倍积分加速");
        multipleInfoView.setText(builder);
    }

    /* 更新任务列表*/
    private void updateTaskList(EarnIntegralBean responseInfo) {
        EarnIntegralData integralData = null;
        // Takes the first module of type 3 and stops.
        if (responseInfo != null && responseInfo.getListObj() != null && !responseInfo.getListObj().isEmpty()) {
            for (int i = 0; i < responseInfo.getListObj().size(); i++) {
                if (responseInfo.getListObj().get(i).getModelType() == 3) {
                    integralData = responseInfo.getListObj().get(i);
                    break;
                }
            }
        }
        // When such a module exists, dataList is rebuilt from scratch as listZT items followed by
        // listTask items, and earnData is replaced. Without one, dataList keeps its old contents
        // and the adapter receives a null module.
        if (integralData != null) {
            if (dataList != null) {
                dataList.clear();
            } else {
                dataList = new ArrayList<>();
            }
            earnData = integralData;
            if (integralData.getListZT() != null && !integralData.getListZT().isEmpty()) {
                dataList.addAll(integralData.getListZT());
            }
            if (integralData.getListTask() != null && !integralData.getListTask().isEmpty()) {
                dataList.addAll(integralData.getListTask());
            }
            dismissLoadingDialog();
            if (adapter != null) {
                adapter.updateData(dataList, integralData);
            }
        } else {
            dismissLoadingDialog();
            if (adapter != null) {
                adapter.updateData(dataList, integralData);
            }
        }
        // An adapter that reports no data after the update switches the page to the no-data state.
        if (adapter != null && adapter.isDataEmpty()) {
            showEmptyState(EmptyView.EmptyViewType.NO_DATA);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_multiple_info: // 积分规则
                String integralRule = UrlManager.getIntegralRulesUrl();
                Intent intent1 = new Intent(getActivity(), StartNewWebActivity.class);
                intent1.putExtra("url", UrlManager.getCommonUrl(integralRule));
                getActivity().startActivity(intent1);
                break;
            case R.id.txt_get_gift: // 积分商城
                ReaderNavigator.openIntegralShop(getActivity());
                break;
            case R.id.do_sign_layout: // 每日签到
                // Sign-in needs both a network connection and a logged-in user; each missing
                // condition gets its own toast.
                if (DeviceUtils.isOnline()) {
                    if (GlobalApp.getInstance().getCurrentUser() == null) {
                        ToastUtil.showToast("请先登录！");
                    } else {
                        LogService.getInstance().logSimple("2043", "1-2");
                        ReaderNavigator.openDailySign(getActivity());
                    }
                } else {
                    ToastUtil.showToastById(R.string.txt_network_exception);
                }
                break;
            case R.id.do_down_app_layout: // 下载应用
                // The strings passed here match the module types in bindIntegralData that show
                // each entry: 2 for download app, 0 for click ad, 1 for watch video.
                ReaderNavigator.openEarnIntegral(getActivity(), "2");
                break;
            case R.id.do_click_ad_layout: //点击广告
                ReaderNavigator.openEarnIntegral(getActivity(), "0");
                break;
            case R.id.do_watch_layout: // 观看视频
                ReaderNavigator.openEarnIntegral(getActivity(), "1");
                break;
        }
    }

    /**
     * Tapping the empty view retries the load with the loading indicator allowed.
     */
    private class EmptyListener implements EmptyView.EmptyViewListener {
        @Override
        public void onEmptyViewClick(EmptyView.EmptyViewType emptyViewType) {
            loadData(true);
        }
    }


    @Override
    public void onResult(List<Object> datas) {
        // ImportCallback result: the items are appended to dataList without clearing it, and the
        // adapter is updated only once a type-3 module has been bound into earnData.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        dismissLoadingDialog();
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        if (datas != null && !datas.isEmpty()) {
            dataList.addAll(datas);
        }
        if (adapter != null && earnData != null) {
            adapter.updateData(dataList, earnData);
            if (adapter.isDataEmpty()) {
                showEmptyState(EmptyView.EmptyViewType.NO_DATA);
            }
        }
    }

    @Override
    public void onFinish() {
        // Pushes whatever dataList and earnData hold to the adapter when the import finishes, even
        // if onResult delivered nothing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        dismissLoadingDialog();
        if (adapter != null) {
            adapter.updateData(dataList, earnData);
            if (adapter.isDataEmpty()) {
                showEmptyState(EmptyView.EmptyViewType.NO_DATA);
            }
        }
    }

    private Runnable adRefreshTask = new Runnable() {
        @Override
        public void run() {
            plaqueAdView.getAdvertisementData();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Re-pushes the current list, for example after onHiddenChanged or a task removal; then it
        // drops the "ACACHE_SEARCH_AY" entry the same way a pull to refresh does.
        if (adapter != null) {
            adapter.updateData(dataList, earnData);
        }
        if (cacheManager != null)
            cacheManager.remove("ACACHE_SEARCH_AY");
        else {
            cacheManager = CacheManager.get(getActivity());
            cacheManager.remove("ACACHE_SEARCH_AY");
        }
        // Ads are resumed, and the list and app bar are reset to the top, only while the fragment
        // is visible. The quiet reload below runs either way.
        if (!isHidden()) {
            if (floatAdView != null) {
                floatAdView.resume();
            }
            if (bannerAdView != null) {
                bannerAdView.resume();
            }
            if (recyclerView != null) {
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
            tabBarLayout.setExpanded(true, true);
        }
        loadData(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (floatAdView != null) {
            floatAdView.pause();
        }
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
    }

    // 更新浮层边距
    private void updateFloatLayoutMargin() {
        // Top margin = tab bar height − half the tab layout's height + scrollOffset, so the
        // floating bar straddles the tab layout's top edge and follows the collapse. For a 600px
        // tab bar, an 80px tab layout and an offset of −200, the margin is 600 − 40 − 200 = 360.
        if (earnFloatLayout != null && tabBarLayout != null) {
            ((CoordinatorLayout.LayoutParams) earnFloatLayout.getLayoutParams()).topMargin = tabBarLayout.getHeight() - earnIndexTabLayout.getHeight()/2 + scrollOffset;
            // The margin was written directly into the LayoutParams, so a layout request is needed
            // before it takes effect.
            earnIndexTabLayout.requestLayout();
            earnIndexTabLayout.setVisibility(View.VISIBLE);
        }
    }

    // 更新空文案边距
    private void updateEmptyMargin() {
        // Keeps the empty view below the title bar; the delayed post in onCreateView calls this
        // after measurement.
        if (emptyView != null && titleBar != null) {
            ((CoordinatorLayout.LayoutParams) emptyView.getLayoutParams()).topMargin = titleBar.getHeight();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler is unregistered and its queued messages and posted runnables are cleared
        // before it is nulled, so no queued work reaches the fragment after its view is gone.
        earnData = null;

        MessageCenter.removeHandler(handler);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        if (dataList != null && !dataList.isEmpty()) {
            dataList.clear();
        }
        // Nulled after clearing; the handler, onResult and updateTaskList each check for null or
        // recreate the list before using it.
        dataList = null;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding pauses both ads; showing again resumes them and resets the list and app bar to
        // the top, mirroring onResume without the reload.
        if (hidden) {
            if (bannerAdView != null) {
                bannerAdView.pause();
            }
            if (floatAdView != null) {
                floatAdView.pause();
            }
        } else {
            if (bannerAdView != null) {
                bannerAdView.resume();
            }
            if (floatAdView != null) {
                floatAdView.resume();
            }
            if (recyclerView != null) {
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
            tabBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        //向上滑动，（verticalOffset<=0）
        boolean enable = false;
        // Pull to refresh is enabled only when the app bar is fully expanded (offset 0); any
        // collapse disables it.
        if (verticalOffset >= 0) {
            enable = true;
        }
        refreshLayout.setEnabled(enable);

        scrollOffset = verticalOffset;
        updateFloatLayoutMargin();

        // alpha and scale are |offset / range + 1|: 1 at full expansion and 0 when fully
        // collapsed. With a range of 400 and an offset of −100, both are 0.75.
        float alpha = Math.abs(verticalOffset * 1f / appBarLayout.getTotalScrollRange() + 1);
        float scale = Math.abs(verticalOffset * 1f / appBarLayout.getTotalScrollRange() + 1);

        // The point total is rescaled only while scale is above 0.8; below that it keeps the last
        // scale it was given.
        if(scale>0.8){
            integralCountView.setScaleX(scale);
            integralCountView.setScaleY(scale);
        }

        multipleInfoView.setAlpha(alpha);
        multipleInfoView.setScaleX(scale);
        multipleInfoView.setScaleY(scale);

        getGiftView.setAlpha(alpha);
        getGiftView.setScaleX(scale);
        getGiftView.setScaleY(scale);
    }

    // 列表内容是否超出可见区域
    @Override
    public boolean canScroll() {
        // True when list content extends past the visible area. A first visible position above 0,
        // or a last visible position other than the final item, settles it at once; otherwise item
        // edges are compared on screen.
        boolean canScroll = true;
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

        boolean needLoad = false;
        if (firstVisiblePosition > 0 || lastVisiblePosition != adapter.getItemCount() - 1) {
            needLoad = true;
        }

        if (!needLoad) {
            int[] firstPos = new int[2];
            // If the first item's view is not found, firstPos stays {0, 0}, so that item's top is
            // taken as screen y 0.
            if (layoutManager.findViewByPosition(firstVisiblePosition) != null)
                layoutManager.findViewByPosition(firstVisiblePosition).getLocationOnScreen(firstPos);
            int firstViewInScreenY = firstPos[1];

            recyclerView.getLocationOnScreen(firstPos);
            int recyclerViewInScreenY = firstPos[1];

            // Content overflows if the first item starts above the list's top or the last item
            // ends below its bottom. For a list at y 300 with height 1000, a last item at y 1200
            // with height 150 ends at 1350 > 1300, so the result is true.
            needLoad = firstViewInScreenY < recyclerViewInScreenY;
            if (!needLoad) {
                View lastView = layoutManager.findViewByPosition(lastVisiblePosition);
                lastView.getLocationOnScreen(firstPos);
                int lastViewInScreenY = firstPos[1];
                int lastViewBottomPos = lastViewInScreenY + lastView.getHeight();
                needLoad = lastViewBottomPos > recyclerViewInScreenY + recyclerView.getHeight();
            }
        }
        canScroll = needLoad ? true : false;
        return canScroll;
    }

    /**
     * Any Exception from the base layout pass is caught and its stack trace printed, so
     * onLayoutChildren returns normally instead of propagating it.
     */
    private class SafeLinearLayoutManager extends LinearLayoutManager {

        public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds a 5dp gap below every item, the last one included.
     */
    private class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = DeviceUtils.dpToPx(5);
        }
    }

}
