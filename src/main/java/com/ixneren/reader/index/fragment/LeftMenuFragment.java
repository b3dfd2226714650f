/*
 * Builds the home-screen sidebar: a header with the user's avatar and nickname, and a list of menu
 * rows. Both are refreshed when the menu opens. Data comes first from the copy GlobalApp holds,
 * then from a network request. showSlider applies each result: it fills the list and hands out hot
 * words, live tab, festival data and, for server results only, the user. Taps go through openUrl
 * to a web page or a named activity.
 */
package com.ixneren.reader.index.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.reader.index.entity.SidebarData;
import com.ixneren.reader.index.entity.SliderBean;
import com.ixneren.reader.search.SearchManager;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.util.FragmentCallback;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.SliderListAdapter;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.widget.BottomMenuView;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.CacheManager;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页左侧的侧边栏：用户头像和昵称，以及侧边栏接口下发的菜单项。
 * 侧边栏数据同时带回用户信息、搜索热词、直播标签和底部菜单样式，交给各自的使用者。
 */
public class LeftMenuFragment extends Fragment {

    private ImageView headerView;
    private TextView nameView;
    /**
     * Layout nickname text, restored when no one is logged in or the nickname is empty.
     */
    private CharSequence defaultName;
    private SliderListAdapter adapter;
    /**
     * 与列表中各行一一对应（不含隐藏的 "106"）
     */
    private List<SidebarData> sidebarItems = new ArrayList<SidebarData>();

    private FragmentCallback liveTabCallback;
    private BottomMenuView.OnTextSelectedListener textSelectedListener;

    public void setLiveTabCallback(FragmentCallback callback) {
        this.liveTabCallback = callback;
    }

    public void setOnTextSelectedListener(BottomMenuView.OnTextSelectedListener listener) {
        this.textSelectedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_left_menu, container, false);
        headerView = (ImageView) rootView.findViewById(R.id.left_menu_header_view);
        nameView = (TextView) rootView.findViewById(R.id.left_menu_name_view);
        defaultName = nameView.getText();
        rootView.findViewById(R.id.left_menu_user_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalApp.getInstance().getCurrentUser() == null) {
                    // Only a logged-out user is sent to the binding page; a tap while logged in
                    // does nothing.
                    openUrl(UrlManager.getBindThirduserUrl());
                }
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.left_menu_list_view);
        adapter = new SliderListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // sidebarItems can be shorter than the list given to the adapter, because "106"
                // entries are dropped. A position past its end is therefore ignored instead of
                // throwing.
                if (position < sidebarItems.size()) {
                    openUrl(sidebarItems.get(position).getUrl());
                }
            }
        });

        updateUserInfo();
        // Posted: the menu's view is made while the frame's fragments are being added, and a new
        // bottom-menu key reselects the frame's tab, which adds fragments of its own.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // The cached copy is shown with fromServer false, so it never writes the user
                // back. The request below replaces it once a response arrives.
                showSlider(GlobalApp.getInstance().getSlider(), false);
            }
        });
        requestSliders();
        return rootView;
    }

    /**
     * 侧边栏打开时刷新用户信息和菜单
     */
    public void onMenuOpen() {
        updateUserInfo();
        requestSliders();
    }

    /**
     * 阅读设置（日夜间、主题）改变后重画菜单
     */
    public void refreshTheme() {
        // adapter is null before onCreateView and after onDestroyView, so a theme change at those
        // times is skipped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void requestSliders() {
        ApiRequests.getSliders(new ResponseListener<SliderBean>() {
            @Override
            public void onResponse(SliderBean result, RequestDataException exception) {
                // On an error or empty result nothing changes: the stored copy and the current
                // rows stay.
                if (exception == null && result != null) {
                    GlobalApp.getInstance().saveSlider(result);
                    showSlider(result, true);
                }
            }
        });
    }

    private void showSlider(SliderBean bean, boolean fromServer) {
        // adapter is null once the view is destroyed, so a response that arrives after
        // onDestroyView is dropped here.
        if (bean == null || adapter == null) {
            return;
        }
        List<SidebarData> data = bean.getData();
        // A null or empty menu list keeps the previous rows, while the rest of the bean is still
        // applied below.
        if (data != null && !data.isEmpty()) {
            sidebarItems.clear();
            for (SidebarData item : data) {
                // Compared with equals on the constant, so an entry with a null id is kept rather
                // than throwing.
                if (!"106".equals(item.getId())) {
                    sidebarItems.add(item);
                }
            }
            adapter.setSidebarData(data);
        }
        if (bean.getHotWords() != null) {
            SearchManager.getInstance().setKeywords(bean.getHotWords());
        }
        if (bean.getLive() != null) {
            CacheManager.getInstance(getActivity()).put("live_tab_dynamic_img", bean.getLive());
            if (liveTabCallback != null) {
                liveTabCallback.onCallback(bean.getLive());
            }
        }
        if (textSelectedListener != null) {
            // Called on every show, even when getFestivalActivities() returns null, so the
            // listener receives null in that case.
            textSelectedListener.onTextSelected(bean.getFestivalActivities());
        }
        if (getActivity() instanceof FrameActivity) {
            FrameActivity frame = (FrameActivity) getActivity();
            frame.madeShelfMenuIsNotice(data);
            // Only server results update the stored user and login info, so showing the cached
            // copy never replaces them.
            if (fromServer && bean.getUser() != null) {
                GlobalApp.getInstance().setUser(bean.getUser());
                frame.initLoginInfo(null);
            }
        }
    }

    private void updateUserInfo() {
        if (nameView == null) {
            return;
        }
        AccountData user = GlobalApp.getInstance().getCurrentUser();
        String nickName = GlobalApp.getInstance().getUserNickName();
        // Falls back to the layout text when logged out or when the nickname is empty. For
        // example, a logged-in user whose nickname is "" still sees the default.
        nameView.setText(user != null && !TextUtils.isEmpty(nickName) ? nickName : defaultName);
        Bitmap header = getActivity() instanceof FrameActivity ? ((FrameActivity) getActivity()).getUserHeader() : null;
        // A recycled Bitmap cannot be drawn, so it falls back to the default image, the same as a
        // missing header.
        if (user != null && header != null && !header.isRecycled()) {
            headerView.setImageBitmap(header);
        } else {
            headerView.setImageResource(R.drawable.img_slider_header);
        }
    }

    /**
     * 网页地址用网页打开，其他按页面类名打开
     */
    private void openUrl(String url) {
        if (TextUtils.isEmpty(url) || getActivity() == null) {
            return;
        }
        Intent intent = null;
        // Any value starting with "http", "https" included, opens the web activity. Everything
        // else is treated as a fully qualified activity class name.
        if (url.startsWith("http")) {
            intent = new Intent(getActivity(), StartNewWebActivity.class);
            intent.putExtra("url", url);
        } else {
            try {
                intent = new Intent(getActivity(), Class.forName(url));
            } catch (ClassNotFoundException e) {
                // An unknown class name leaves intent null, so the tap only logs the stack trace.
                e.printStackTrace();
            }
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these with the view is what the null checks in refreshTheme, showSlider and
        // updateUserInfo depend on.
        adapter = null;
        headerView = null;
        nameView = null;
    }
}
