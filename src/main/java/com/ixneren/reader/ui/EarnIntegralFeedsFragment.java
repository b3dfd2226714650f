/*
 * Shows the click and feed earning tasks from the fragment arguments as a list, or an empty state
 * when there are none. loadArguments reads the serialized EarnIntegralData, gives its task list
 * and the data object to the adapter, then switches between the list and the empty view. It runs
 * once on creation and again on every pull to refresh. The adapter lives from onCreateView until
 * onDestroyView, where it is released.
 */
package com.ixneren.reader.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.ui.view.EarnIntegralAdapter2;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.EmptyView.EmptyViewType;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 赚取积分的点击/信息流任务列表（modelType 0）：参数 "data" 里的 listZT。
 */
public class EarnIntegralFeedsFragment extends Fragment {

    private EarnIntegralAdapter2 listAdapter;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private EmptyView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.earn_integral_fragment_item, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.earn_integral_refresh_layout);
        // Refreshing re-reads the same arguments, so no new data is fetched and the spinner simply
        // stops.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadArguments();
            }
        });
        listView = (ListView) rootView.findViewById(R.id.earn_integral_list);
        emptyView = (EmptyView) rootView.findViewById(R.id.earn_integral_list_empty_view);
        // The host activity must be an EarnIntegralActivity, or this cast fails.
        listAdapter = new EarnIntegralAdapter2((EarnIntegralActivity) getActivity());
        listView.setAdapter(listAdapter);
        loadArguments();
        return rootView;
    }

    private void loadArguments() {
        EarnIntegralData integralData = null;
        // Missing arguments, missing data or a null task list all leave this list empty, which
        // leads to the empty state below.
        List<Object> items = new ArrayList<Object>();
        if (getArguments() != null) {
            integralData = (EarnIntegralData) getArguments().getSerializable("data");
        }
        if (integralData != null && integralData.getListZT() != null) {
            items.addAll(integralData.getListZT());
        }
        // The data object is passed along too and may be null.
        listAdapter.setItems(items, integralData);
        refreshLayout.setRefreshing(false);
        // Emptiness is judged by the adapter's count after setItems, not by the list built here.
        if (listAdapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.showState(EmptyViewType.NO_DATA, R.drawable.icon_empty_data2, getString(R.string.txt_earn_no_data), "");
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fresh adapter is made on the next onCreateView, so this one is released and dropped
        // together with the view.
        if (listAdapter != null) {
            listAdapter.release();
            listAdapter = null;
        }
    }
}
