/*
 * List adapter that highlights the row whose text equals the selected name; setSelected stores the
 * name and redraws the list, and release clears it after the base class's release.
 */
package com.ixneren.reader.index.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.mianfeia.book.R;

/**
 * 书库左侧的一级分类列表，选中的分类高亮显示（与排行左侧列表同一样式）
 */
public class BookStacksLeftAdapter extends BaseListAdapter<String> {
    private String selected;
    private int selectedColor;
    private int normalColor;

    public BookStacksLeftAdapter(Context context) {
        super(context);
        // The colors are parsed once here and reused for every row.
        selectedColor = Color.parseColor("#f89f20");
        normalColor = Color.parseColor("#666666");
    }

    public void setSelected(String selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused; both branches below reset the color, size and background,
            // so a row that was highlighted does not keep its look.
            convertView = inflater.inflate(R.layout.item_rankings_left_layout, parent, false);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.tv_rankings_left_title);
        String name = items.get(position);
        titleView.setText(name);
        // TextUtils.equals is null-safe: with nothing selected no row matches, and two rows with
        // the same name are both highlighted.
        if (TextUtils.equals(name, selected)) {
            titleView.setTextColor(selectedColor);
            titleView.setTextSize(15);
            convertView.setBackgroundColor(Color.WHITE);
        } else {
            titleView.setTextColor(normalColor);
            titleView.setTextSize(14);
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    @Override
    public void release() {
        super.release();
        selected = null;
    }
}
