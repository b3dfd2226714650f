/*
 * Shows a row of category titles, drawing the selected one bold, larger and darker. The selection
 * is kept as a title string and set with setSelectedTitle or setSelectedPosition. Each tap reports
 * its title to OnTitleSelectedListener without changing the selection itself.
 */
package com.ixneren.reader.index.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class TitleClassificationAdapter extends RecyclerView.Adapter<TitleClassificationAdapter.TitleViewHolder> {

    private LayoutInflater inflater;
    private List<String> titles;
    /**
     * Held as a string, so every row with an equal title is highlighted, and null highlights
     * nothing.
     */
    private String selectedTitle;
    private int selectedColor;
    private int normalColor;
    private float selectedSize;
    private float normalSize;

    private OnTitleSelectedListener selectionListener;

    public TitleClassificationAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.titles = new ArrayList<String>();
        this.selectedColor = Color.parseColor("#333333");
        this.normalColor = Color.parseColor("#999999");
        // These sizes go to TextView.setTextSize(float), which treats them as sp.
        this.selectedSize = 16f;
        this.normalSize = 13f;
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TitleViewHolder(
                inflater.inflate(R.layout.item_title_classification_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, int position) {
        holder.bind(titles.get(position));
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    /**
     * Copies the given titles; the current selection is kept even when the new list does not
     * contain it.
     */
    public void setTitles(List<String> all) {
        titles.clear();
        titles.addAll(all);
        notifyDataSetChanged();
    }

    public void setSelectedTitle(String title) {
        this.selectedTitle = title;

        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // The position must lie within titles or ArrayList.get throws.
        this.selectedTitle = titles.get(position);
        notifyDataSetChanged();
    }

    public int indexOfTitle(String title) {
        // Returns -1 for a title that is not in the list.
        return titles.indexOf(title);
    }

    public String getTitle(int position) {
        return titles.get(position);
    }

    public void setSelectionListener(OnTitleSelectedListener listener) {
        selectionListener = listener;
    }

    public final class TitleViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_board_title);
        }

        public void bind(final String title) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != selectionListener) selectionListener.onTitleSelected(title);
                }
            });
            titleView.setText(title);

            // TextUtils.equals handles null, so an unset selection matches no title. Color,
            // typeface and size are set in both branches because holders are recycled.
            if(TextUtils.equals(selectedTitle, title)) { // use selected style
                titleView.setTextColor(selectedColor);
                titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                titleView.setTextSize(selectedSize);
            }
            else { // use normal style
                titleView.setTextColor(normalColor);
                titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                titleView.setTextSize(normalSize);
            }
        }
    }

    public interface OnTitleSelectedListener {
        public void onTitleSelected(String title);
    }
}
