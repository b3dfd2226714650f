/*
 * Bookshelf popup menu listing manage, import and recently-read actions with icons. initMenu fills
 * the adapter and sets the list's height from its measured rows. Both show methods refresh the
 * adapter, and showAtLocation also re-measures the content and shifts it up by that height.
 * Choosing a row dismisses the popup and logs the click, then either starts select mode on the
 * hosting FrameActivity or opens an activity.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.search.SearchActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ImportLocalBookActivity;
import com.ixneren.reader.ui.RecentlyReadActivity;
import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.readmenu.ReadMenuBasePopupWindow;
import com.ixneren.reader.ui.view.readmenu.ReadMenuWidget;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 书架右上角弹出的菜单
 */

public class ShelfFloatMenuWidget extends ReadMenuBasePopupWindow implements AdapterView.OnItemClickListener {

    /**
     * Row type codes stored in each MenuItem and switched on in onItemClick.
     */
    private static final int TYPE_MANAGE = 1;
    private static final int TYPE_IMPORT = 2;
    private static final int TYPE_SEARCH = 3;
    private static final int TYPE_RECENT = 4;

    private ListView listView;
    private ShelfFloatMenuAdapter menuAdapter;
    private View contentView;

    public ShelfFloatMenuWidget(Context context) {
        super(context);
        // Focusable together with outside-touchable lets a tap outside the popup dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.rv3_shelf_manager_more_width));
        contentView = LayoutInflater.from(context).inflate(R.layout.shelf_more_view_list, null);
        setContentView(contentView);

        listView = (ListView) findViewById(R.id.shelf_more_listview);
        menuAdapter = new ShelfFloatMenuAdapter(context);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(this);

        // measure(0, 0) passes UNSPECIFIED specs, giving the natural height; at this point the
        // list has no items yet.
        contentView.measure(0, 0);
        contentHeight = contentView.getMeasuredHeight();
    }

    /**
     * Field initializers run before the constructor body, so -1 is replaced during construction.
     * showAtLocation measures again and updates this field.
     */
    private int contentHeight = -1;

    /**
     * Reports the last measured content height instead of the height stored by PopupWindow.
     */
    @Override
    public int getHeight() {
        return contentHeight;
    }

    @Override
    protected void applyPopupAnimation() {
        setAnimationStyle(R.style.top_right_popwin_ani_style);
    }

    @Override
    protected void applyScreenStatus(Boolean enable) {

    }

    /**
     * Binds a MenuItem's icon and title into a reused or newly inflated row.
     */
    class ShelfFloatMenuAdapter extends BaseListAdapter<ReadMenuWidget.MenuItem> {

        public ShelfFloatMenuAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_rv3_reader_setting_more_layout, null);
            }
            ReadMenuWidget.MenuItem item = getItem(position);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.item_rv3_more_icon);
            iconView.setImageResource(item.iconRes);
            TextView titleView = (TextView) convertView.findViewById(R.id.item_rv3_more_title);
            titleView.setText(item.title);
            return convertView;
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        // Refreshes rows before showing, so items set since the last show are drawn.
        menuAdapter.notifyDataSetChanged();
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        menuAdapter.notifyDataSetChanged();
        // Re-measured on each show because the items may have changed; the popup is then placed
        // above y by that height, e.g. y 1000 and height 300 puts its top at 700.
        contentView.measure(0, 0);
        contentHeight = contentView.getMeasuredHeight();
        WvLogger.d(this, ">>>>>>>>showAtLocation measuredHeight = " + contentHeight);
        super.showAtLocation(parent, gravity, x, y - contentHeight);
    }

    /**
     * Must run, through initMenu, before the popup is shown. The list height is set by hand to the
     * row heights plus the dividers between rows, e.g. three 120 px rows and a 2 px divider give
     * 360 + 2 × 2 = 364 px.
     */
    private void loadMenuItems() {
        List<ReadMenuWidget.MenuItem> items = new ArrayList<>();
        items.add(new ReadMenuWidget.MenuItem(TYPE_MANAGE, context.getString(R.string.txt_shelf_manager), R.drawable.icon_float_menu_manager_book));
        items.add(new ReadMenuWidget.MenuItem(TYPE_IMPORT, context.getString(R.string.txt_import_book), R.drawable.icon_float_menu_import_book));
        items.add(new ReadMenuWidget.MenuItem(TYPE_RECENT, context.getString(R.string.txt_recently_read), R.drawable.icon_float_menu_recently_read));
        menuAdapter.setData(items);

        int totalHeight = 0;
        for (int cnt = 0; cnt < menuAdapter.getCount(); cnt++) {
            View listItem = menuAdapter.getView(cnt, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        android.view.ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = totalHeight + listView.getDividerHeight() * (menuAdapter.getCount() - 1);
        listView.setLayoutParams(lp);
    }

    public void initMenu() {
        loadMenuItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissed first, so the popup is gone before select mode or the next screen starts.
        dismiss();
        ReadMenuWidget.MenuItem item = menuAdapter.getItem(position);
        switch (item.type) {
            case TYPE_MANAGE:
                logClick("2001", "1-74", "");
                startSelectOperate();
                break;
            case TYPE_IMPORT:
                logClick("2001", "1-75", "");
                context.startActivity(ImportLocalBookActivity.createIntent(context));
                break;
            case TYPE_SEARCH:
                logClick("2001", "1-67", "");
                Intent it = new Intent(context, SearchActivity.class);
                context.startActivity(it);
                break;
            case TYPE_RECENT:
                logClick("2001", "1-119", "");
                Intent intent = new Intent(context, RecentlyReadActivity.class);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * 进入选择模式
     */
    private void startSelectOperate() {
        // Select mode is owned by the host FrameActivity, so the popup's context is cast to it.
        FrameActivity frameActivity = (FrameActivity) context;
        if (frameActivity != null) {
            frameActivity.startSelectOperate();
        }
    }

    /**
     * Forwards to logWithDid with the arguments reordered as location, module, event.
     */
    private void logClick(String moudle, String event, String location) {
        LogService.getInstance().logWithDid(location, moudle, event);
    }

    /**
     * Empties the adapter after the base class releases its own resources.
     */
    @Override
    public void release() {
        super.release();
        if (menuAdapter != null) {
            menuAdapter.clear();
        }
    }
}
