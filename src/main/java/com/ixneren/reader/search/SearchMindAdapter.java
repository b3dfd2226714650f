/*
 * Adapts SearchMindItem results to list rows, each showing a title with the current query
 * highlighted, plus icons that depend on the item type. setData stores the query together with the
 * new items, so that getView, called for each visible row, can colour the first match of that
 * query in the item's text.
 */
package com.ixneren.reader.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.mianfeia.book.R;

import java.util.List;

public class SearchMindAdapter extends BaseListAdapter<SearchMindItem> {

    /**
     * The query to highlight; when it is null or empty, highlighting is skipped.
     */
    private String keyword;
    private int highlightColor;

    public SearchMindAdapter(Context mContext) {
        super(mContext);
        highlightColor = context.getResources().getColor(R.color.orange_9c);
    }

    public void setData(List<SearchMindItem> result, String keyword) {
        this.keyword = keyword;
        super.setItems(result);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled through the ViewHolder stored as tag, so findViewById runs only when a
        // row is first inflated.
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_mind_layout, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.item_search_mind_text_view);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_search_mind_type_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SearchMindItem item = getItem(position);
        int type = item.getType();

        //高亮关键字
        SpannableString keywordString = new SpannableString(item.getText());
        if (!TextUtils.isEmpty(keyword)) {
            // indexOf is case-sensitive and finds only the first match: for text "abcab" and
            // keyword "ab" the span covers 0 to 2 and the second "ab" stays plain.
            int index = item.getText().indexOf(keyword);
            if (index >= 0) {
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(highlightColor);
                keywordString.setSpan(foregroundSpan, index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        holder.titleView.setText(keywordString);

        // Type 2 shows author icons, 3 category icons, 1 a book icon, and any other value the hint
        // icon; the badge view is set or cleared in every branch, so a recycled row never keeps an
        // earlier item's badge.
        Drawable textDrawable;
        if (type == 2) {
            textDrawable = context.getResources().getDrawable(R.drawable.icon_search_mind_author);
            holder.iconView.setImageResource(R.drawable.icon_search_mind_author_txt);
            holder.iconView.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            textDrawable = context.getResources().getDrawable(R.drawable.icon_search_mind_category);
            holder.iconView.setImageResource(R.drawable.icon_search_mind_category_txt);
            holder.iconView.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            textDrawable = context.getResources().getDrawable(R.drawable.icon_search_mind_book);
            holder.iconView.setImageBitmap(null);
            holder.iconView.setVisibility(View.GONE);
        } else {
            textDrawable = context.getResources().getDrawable(R.drawable.icon_search_hint);
            holder.iconView.setImageBitmap(null);
            holder.iconView.setVisibility(View.GONE);
        }
        textDrawable.setBounds(0, 0, textDrawable.getIntrinsicWidth(), textDrawable
                .getIntrinsicHeight());
        // Places the type icon to the left of the title text.
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(textDrawable, null, null, null);
        return convertView;
    }

    class ViewHolder {
        TextView titleView;
        ImageView iconView;
    }
}
