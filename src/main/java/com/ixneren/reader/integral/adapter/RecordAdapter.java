/*
 * Shared adapter for record lists. getView inflates one row layout, keeps its four views in a Row
 * stored as the view tag, and calls the subclass's bind to fill it. Recycled views reach bind with
 * old content, so every field must be set each time. Row.set does this, including showing or
 * hiding the image.
 */
package com.ixneren.reader.integral.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 记录列表（积分记录、包月订单）的共同部分：每行一张可选的图、标题、时间和数值。
 */
public abstract class RecordAdapter<T> extends BaseListAdapter<T> {

    protected RecordAdapter(Context context) {
        super(context);
    }

    @Override
    public void release() {
        // Release only empties the item list.
        clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row;
        // A recycled view already carries its Row in its tag, so findViewById runs once per row
        // view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_integral_record_layout, parent, false);
            row = new Row(convertView);
            convertView.setTag(row);
        } else {
            row = (Row) convertView.getTag();
        }
        bind(getItem(position), row);
        return convertView;
    }

    /**
     * 填一行：imageUrl 为空时不显示图。
     */
    protected abstract void bind(T item, Row row);

    /**
     * Holds the four views of one row, looked up once from the inflated layout.
     */
    protected static class Row {
        final ImageView image;
        final TextView title;
        final TextView time;
        final TextView value;

        Row(View view) {
            image = (ImageView) view.findViewById(R.id.record_image);
            title = (TextView) view.findViewById(R.id.record_title);
            time = (TextView) view.findViewById(R.id.record_time);
            value = (TextView) view.findViewById(R.id.record_value);
        }

        public void set(String imageUrl, String titleText, String timeText, String valueText) {
            // Visibility is set in both branches because a recycled row may come from an entry
            // with or without an image.
            if (TextUtils.isEmpty(imageUrl)) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                // Loads with the app's default display options.
                ImageLoader.getInstance().displayImage(imageUrl, image, GlobalApp.getInstance().getDefaultOptions());
            }
            title.setText(titleText);
            time.setText(timeText);
            value.setText(valueText);
        }
    }
}
