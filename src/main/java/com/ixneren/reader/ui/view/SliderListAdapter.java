/*
 * Turns sidebar entries into rows of the slide-out menu. setSidebarData converts SidebarData into
 * SliderItem rows, dropping id 106 and making id 100 a separator. getView inflates a new separator
 * or item row on each call rather than reusing convertView. It then decorates item rows according
 * to their title, notice flag and tips.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.reader.index.entity.SidebarData;
import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.readerapi.utils.DensityUtil;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class SliderListAdapter extends BaseListAdapter<SliderListAdapter.SliderItem> {

    public SliderListAdapter(Context context) {
        super(context);
    }

    /**
     * Row ids are simply positions.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SliderItem it = getItem(position);
        WvLogger.d(this, "getView: item:" + it.getNoticeFlag());
        // Header rows return convertView unchanged; separator and item rows inflate a fresh view
        // every time.
        switch (it.getType()) {
            case SliderItem.TYPE_HEADER:
                break;
            case SliderItem.TYPE_SEPARATOR:
                view = inflater.inflate(R.layout.slider_list_item_separator_layout, null);
                break;
            case SliderItem.TYPE_ITEM:
                view = inflater.inflate(R.layout.slider_list_item_layout, null);
                String title = it.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    TextView mTitleView = (TextView) view.findViewById(R.id.slider_left_menu_item_titleview);
                    mTitleView.setText(title);
                    // Particular title strings add extras: one shows the beat image, one gets a
                    // right margin, and one shows a red notice dot.
                    if (title.equals("美女直播")) {
                        ImageView beatView = (ImageView) view.findViewById(R.id.slider_left_menu_item_beatview);
                        beatView.setVisibility(View.VISIBLE);
                    }

                    if (title.equals("获赠记录")) {
                        int mRight = DensityUtil.dip2px(context, 20);
                        // Built from the title's current layout params, so only the right margin
                        // of 20 dp, converted to pixels, changes.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mTitleView.getLayoutParams());
                        params.setMargins(0, 0, mRight, 0);
                        mTitleView.setLayoutParams(params);
                    }

                    // Only a notice flag of exactly 1 shows the dot; any other value, including
                    // the -1 used for separators, hides it.
                    if (title.equals("关于我们")) {
                        int isNotice = it.getNoticeFlag();
                        RelativeLayout readView = (RelativeLayout) view.findViewById(R.id.slider_left_menu_item_redview);
                        readView.setVisibility(isNotice == 1 ? View.VISIBLE : View.GONE);
                    }
                }

                String tips = it.getTips();
                if (!TextUtils.isEmpty(tips)) {
                    // Only the tips value hot sets and shows an icon; other non-empty tips leave
                    // the tips image as inflated.
                    if (tips.equals("hot")) {
                        ImageView mTipsView = (ImageView) view.findViewById(R.id.slider_left_menu_item_tipsview);
                        mTipsView.setImageResource(R.drawable.icon_sign_hot);
                        mTipsView.setVisibility(View.VISIBLE);
                    }
                }

                break;
        }

        return view;
    }

    /**
     * Holder for one row: type selects the layout in getView, and title, notice flag and tips are
     * read only for TYPE_ITEM rows.
     */
    public static class SliderItem {

        public final static int TYPE_ITEM = 0;
        public final static int TYPE_HEADER = 1;
        public final static int TYPE_SEPARATOR = 2;
        private final static int DEFAULT_TYPE = TYPE_ITEM;
        private String title;
        private String icon;
        private int noticeFlag;
        private String tips;
        private int type;

        public SliderItem(int type, String title, String icon, int noticeFlag, String tips) {
            this.type = type;
            this.title = title;
            this.icon = icon;
            this.noticeFlag = noticeFlag;
            this.tips = tips;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public int getNoticeFlag() {
            return noticeFlag;
        }

        public void setNoticeFlag(int noticeFlag) {
            this.noticeFlag = noticeFlag;
        }

        public String getTips() {
            return tips;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }

    }

    /**
     * A null or empty list returns early and leaves the previous rows. Every other entry becomes
     * one row in input order, except id 106, which is skipped. Id 100 becomes a separator with
     * empty strings and notice flag -1.
     */
    public void setSidebarData(List<SidebarData> sidebarDataList) {
        if (sidebarDataList == null || sidebarDataList.isEmpty()) return;
        List<SliderItem> sliderItems = new ArrayList<>();
        for (SidebarData sidebar : sidebarDataList) {
            String id = sidebar.getId();
            // equals is called on the id itself, so each entry's id must be non-null.
            if (id.equals("106")) {//隐藏页面
                continue;
            }

            SliderItem item;
            if ("100".equals(id)) {//分割线
                item = new SliderItem(SliderItem.TYPE_SEPARATOR, "", "", -1, "");
            } else {
                // Item rows take name, icon, notice flag and tips straight from the sidebar entry.
                item = new SliderItem(SliderItem.TYPE_ITEM, sidebar.getName(), sidebar.getIcon(), sidebar.getIsNotice(), sidebar.getTips());
            }

            sliderItems.add(item);
        }
        setData(sliderItems);
        sliderItems.clear();
    }

    private int iconResFor(String icon) {
        int resId = R.drawable.slider_integral;

        switch (icon) {
            case "R.drawable.slider_privilege_give":
                resId = R.drawable.slider_privilege_give;
                break;
            case "R.drawable.slider_integral":
                resId = R.drawable.slider_integral;
                break;

            case "R.drawable.slider_integral_record":
                resId = R.drawable.slider_integral_record;
                break;

            case "R.drawable.slider_integral_shop":
                resId = R.drawable.slider_integral_shop;
                break;

            case "R.drawable.slider_monthly":
                resId = R.drawable.slider_monthly;
                break;

            case "R.drawable.slider_recommend":
                resId = R.drawable.slider_recommend;
                break;

            case "R.drawable.slider_live":
                resId = R.drawable.slider_live;
                break;

            case "R.drawable.slider_about":
                resId = R.drawable.slider_about;
                break;
        }

        return resId;
    }

}
