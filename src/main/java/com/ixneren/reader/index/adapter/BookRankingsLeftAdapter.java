/*
 * Shows a vertical list of ranking categories, with the row at selectedPosition drawn in a
 * distinct color, larger text and a #ffffff background. A click only reports the row's position
 * through OnItemSelectedListener. The highlight moves only when the caller then calls
 * setSelectedPosition, which rebinds every row.
 */
package com.ixneren.reader.index.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.reader.index.entity.BookRankingsClassificationBean;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class BookRankingsLeftAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List<BookRankingsClassificationBean.DataBean.ListBean.ItemBean> items;
    private int selectedColor;
    private int normalColor;
    private float selectedTextSize;
    private float normalTextSize;
    /**
     * Starting at 0 means the first row is highlighted before any selection is made.
     */
    private int selectedPosition = 0;

    private OnItemSelectedListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemHolder is the only factory and always builds a
        // LeftItemHolder.
        bindItem((LeftItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public BookRankingsLeftAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<BookRankingsClassificationBean.DataBean.ListBean.ItemBean>();
        selectedColor = Color.parseColor("#f89f20");
        normalColor = Color.parseColor("#666666");
        // TextView.setTextSize(float) treats these values as sp.
        selectedTextSize = 15;
        normalTextSize = 14;
    }

    public LeftItemHolder createItemHolder(ViewGroup parent, int viewType) {
        return new LeftItemHolder(inflater.inflate(R.layout.item_rankings_left_layout, parent, false));
    }

    public void bindItem(LeftItemHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The given entries are copied into the adapter's own list, so later changes to the caller's
     * list do not affect the rows.
     */
    public void setItems(List<BookRankingsClassificationBean.DataBean.ListBean.ItemBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * A full rebind is needed so that both the previously highlighted row and the new one are
     * restyled.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public BookRankingsClassificationBean.DataBean.ListBean.ItemBean getItem(int position) {
        return items.get(position);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(final int position);
    }

    public final class LeftItemHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public LeftItemHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_rankings_left_title);
        }

        public void bind(final BookRankingsClassificationBean.DataBean.ListBean.ItemBean data) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read when the click happens, not at bind time, so it
                        // stays correct after rows shift.
                        listener.onItemSelected(getLayoutPosition());
                    }
                }
            });
            titleView.setText(data.getName());
            // Both branches set the color, size and background because a recycled row still
            // carries the style of its previous binding.
            if (selectedPosition == getLayoutPosition()) {
                titleView.setTextColor(selectedColor);
                titleView.setTextSize(selectedTextSize);
                itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                titleView.setTextColor(normalColor);
                titleView.setTextSize(normalTextSize);
                itemView.setBackgroundColor(Color.parseColor("#00000000"));
            }
        }
    }
}
