/*
 * Shows the app list for one earn-points group passed in the "data" argument. About 500 ms after
 * the view is built, it turns on the refresh spinner and copies the group's listZT items into
 * dataList, which goes to EarnIntegralAdapter together with the group; pull-to-refresh reloads the
 * same arguments. The ImportCallback methods append to or re-apply dataList and update the empty
 * view. A DownloadHandler registered with MessageCenter for the fragment's whole life refreshes
 * the adapter on message 1027. The delayed runnables and the adapter are released in
 * onDestroyView; the handler registration and the list are released in onDestroy.
 */
package com.ixneren.reader.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.ui.view.EarnIntegralAdapter;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.EmptyView.EmptyViewType;
import com.ixneren.reader.util.MessageCenter;
import com.common.libraries.util.LogUtil;
import com.mianfeia.book.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 赚取积分应用中心列表
 */
public class EarnIntegralDownloadFragment extends Fragment implements
        AbsListView.OnScrollListener,ImportCallback {

    private static final String TAG = EarnIntegralDownloadFragment.class.getSimpleName();

    private EarnIntegralAdapter listAdapter;

    private View rootView;

    private SwipeRefreshLayout refreshLayout;

    private ListView listView;

    private EmptyView emptyView;

    /**
     * Shared by loadArguments, the ImportCallback methods and DownloadHandler; onDestroy clears it
     * and sets it to null, so the handler checks it for null.
     */
    private List<Object> dataList = new ArrayList<Object>();

    private EarnIntegralData integralData;

    /**
     * Registered in onCreate rather than per view, so it can still receive messages after
     * onDestroyView; it then finds listAdapter null and does nothing.
     */
    private DownloadHandler messageHandler;

    /**
     * Main-looper handler for the first delayed load; its callbacks are removed when the view is
     * destroyed.
     */
    private Handler uiHandler;

    private boolean dataReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageHandler = new DownloadHandler(this);
        MessageCenter.addHandler(messageHandler);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.earn_integral_fragment_item,
                container, false);
        initViews();
        return rootView;
    }

    /**
     * Rebuilds dataList from scratch on each call, so repeated refreshes do not duplicate items.
     * With no arguments, the list stays cleared and the adapter is not updated. The spinner is
     * hidden 500 ms later rather than at once.
     */
    private void loadArguments() {
        Bundle arguments = getArguments();
        if (dataList != null) {
            dataList.clear();
        }
        if (arguments != null) {
            integralData = (EarnIntegralData) arguments.getSerializable("data");
            dataReady = true;
            LogUtil.i3(
                    TAG,
                    "数据data:"
                            + (integralData == null ? "null" : integralData
                            .toString()));
            // A group with a null or empty listZT leaves the list empty, which updateEmptyState
            // turns into the no-data view.
            if (integralData != null && integralData.getListZT() != null
                    && !integralData.getListZT().isEmpty()) {
                dataList.addAll(integralData.getListZT()); // 赚取积分
            }

            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            }, 500);

            listAdapter.setData(dataList, integralData);
            updateEmptyState();
        }
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.earn_integral_refresh_layout);
        refreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadArguments();
                    }
                });
        listView = (ListView) rootView.findViewById(R.id.earn_integral_list);
        // 强制展示进度条显示
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        // The first load waits 500 ms and shows the spinner first; because the post is delayed,
        // listAdapter and emptyView below are already set when it runs.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadArguments();
            }
        }, 500);
        listAdapter = new EarnIntegralAdapter(getActivity());
        listView.setAdapter(listAdapter);
        emptyView = (EmptyView) rootView.findViewById(R.id.earn_integral_list_empty_view);
    }

    /**
     * Shows the no-data state when the adapter has no rows, otherwise hides the empty view and
     * shows the list; it does nothing once the adapter has been released.
     */
    public void updateEmptyState() {
        if (listAdapter != null) {
            if (listAdapter.getCount() == 0) {
                emptyView.showState(EmptyViewType.NO_DATA,
                        R.drawable.icon_empty_data2,
                        getString(R.string.txt_earn_no_data), "");
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResult(List<Object> rels) {
        // Ignored once the activity is gone or finishing. Received items are appended after the
        // listZT items rather than replacing them.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        refreshLayout.setRefreshing(false);
        if (rels != null && !rels.isEmpty()) {
            dataList.addAll(rels);
        }
        if (listAdapter != null) {
            listAdapter.setData(dataList, integralData);
        }
        updateEmptyState();
    }

    @Override
    public void onFinish() {
        // Same guard as onResult, but it only re-applies the current list and empty state.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        refreshLayout.setRefreshing(false);
        if (listAdapter != null) {
            listAdapter.setData(dataList, integralData);
        }
        updateEmptyState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listAdapter != null) {
            if (dataList != null && integralData != null && !dataReady) {
                listAdapter.setData(dataList, integralData);
                dataReady = false;
            }
        }
        // Page tracking starts here and ends in onPause; any exception from the analytics call is
        // only printed.
        try {
            MobclickAgent.onPageStart("EarnIntegralDownloadFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPageEnd("EarnIntegralDownloadFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (uiHandler != null) {
            // Drops the pending first load so it cannot run against this view's widgets or the
            // adapter released next.
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (listAdapter != null) {
            listAdapter.release();
            listAdapter = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before clearing queued messages, so no new messages are delivered after the
        // queue is emptied.
        MessageCenter.removeHandler(messageHandler);
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        messageHandler = null;

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        uiHandler = null;

        if (dataList != null && !dataList.isEmpty()) {
            dataList.clear();
        }
        dataList = null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * Holds the fragment through a WeakReference, so the MessageCenter registration does not keep
     * a destroyed fragment reachable; messages are ignored once it is gone.
     */
    private static class DownloadHandler extends Handler {

        private WeakReference<EarnIntegralDownloadFragment> fragmentRef;

        public DownloadHandler(EarnIntegralDownloadFragment fragment) {
            // 因为是UI更新操作，所以需要使用主线程Looper对Handler进行初始化
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<EarnIntegralDownloadFragment>(
                    fragment);
        }

        public void handleMessage(Message msg) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            EarnIntegralDownloadFragment fragment = fragmentRef.get();
            switch (msg.what) {
                // Message 1027 redraws the list and hands dataList to the adapter again; other
                // codes are ignored.
                case 1027:
                    if (fragment.listAdapter != null) {
                        fragment.listAdapter.notifyDataSetChanged();
                        if (fragment.dataList != null) {
                            fragment.listAdapter.setItems(fragment.dataList);
                        }
                    }
                    break;
            }
        }
    }
}
