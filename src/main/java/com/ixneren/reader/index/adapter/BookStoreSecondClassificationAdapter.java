/*
 * Lists second-level classifications as a tab row, keeping only entries of type 11 and
 * highlighting the one at selectedPosition with an accent color and a visible bottom line. Callers
 * feed entries through setItems and move the highlight with setSelectedPosition. They receive taps
 * as layout positions through OnItemClickListener and can map those back with getItem.
 */
package com.ixneren.reader.index.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.reader.index.entity.BookStoreClassificationBean;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class BookStoreSecondClassificationAdapter extends RecyclerView.Adapter<BookStoreSecondClassificationAdapter.ClassificationViewHolder> {

    private LayoutInflater inflater;
    private List<BookStoreClassificationBean.DataBean.ListBean.ItemBean> items;
    /**
     * Compared with each row's layout position at bind; it starts at 0, so the first entry is
     * highlighted until a caller changes it.
     */
    private int selectedPosition = 0;
    private int selectedColor;
    private int normalColor;
    private OnItemClickListener itemClickListener;

    public BookStoreSecondClassificationAdapter(Context context){
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.selectedColor = Color.parseColor("#f89f20");
        this.normalColor = Color.parseColor("#333333");
    }

    @Override
    public ClassificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ClassificationViewHolder(inflater.inflate(R.layout.item_store_board_title_child_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ClassificationViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Rebuilds the list and renumbers the kept entries from 0. Example: types [11, 5, 11] keep the
     * first and third entries, with positions 0 and 1. A null or empty argument just clears the
     * list. The copy is shallow, so setPosition changes the caller's objects.
     */
    public void setItems(List<BookStoreClassificationBean.DataBean.ListBean.ItemBean> items) {
        this.items.clear();
        if (items != null && !items.isEmpty()) {
            List<BookStoreClassificationBean.DataBean.ListBean.ItemBean> cs = new ArrayList<>(items.size());
            cs.addAll(items);
            int index = 0;
            // only entries of type 11 are shown as second-level classifications
            for (BookStoreClassificationBean.DataBean.ListBean.ItemBean c : cs) {
                if (c.getType() == 11) {
                    c.setPosition(index);
                    this.items.add(c);
                    ++index;
                }
            }
            cs.clear();
        }
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int sp) {
        selectedPosition = sp;
        // A full refresh makes both the old and the new highlighted rows rebind.
        notifyDataSetChanged();
    }

    public BookStoreClassificationBean.DataBean.ListBean.ItemBean getItem(int position) {
        // Indexes the filtered list, matching the positions passed to onItemClick; an out-of-range
        // position makes ArrayList.get throw.
        return items.get(position);
    }

    public void setItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    public final class ClassificationViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        View    bottomLine;

        public ClassificationViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_board_title_child);
            bottomLine = itemView.findViewById(R.id.bottom_line);
        }

        public void bind(BookStoreClassificationBean.DataBean.ListBean.ItemBean classification) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // Reports the position only; the highlight moves only when the caller
                        // calls setSelectedPosition.
                        itemClickListener.onItemClick(getLayoutPosition());
                    }
                }
            });
            titleView.setText(classification.getName());

            // Both branches set the color and the line visibility because holders are reused
            // across positions.
            if(selectedPosition == getLayoutPosition()) {
                titleView.setTextColor(selectedColor);
                bottomLine.setVisibility(View.VISIBLE);
            }
            else {
                titleView.setTextColor(normalColor);
                bottomLine.setVisibility(View.INVISIBLE);
            }
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
