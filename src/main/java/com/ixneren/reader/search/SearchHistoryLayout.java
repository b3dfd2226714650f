/*
 * Lays out search history entries as tappable keyword chips in rows that wrap by width. The rows
 * are capped at three for plain strings and at two for SearchItem objects. Either setter replaces
 * the item list, removes the old chips, marks the state UNDO and calls layoutItems at once. The
 * global layout listener, registered while the view is attached, calls layoutItems again, and the
 * LoadState guard makes it build chips only once per data set. Each chip keeps its source object
 * as its tag and reports that object to the click listener.
 */
package com.ixneren.reader.search;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史展示View
 */
public class SearchHistoryLayout extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private int horizontalMargin; // 关键字水平方向距离
    private int verticalMargin; // 关键字垂直方向距离
    /**
     * Used as the top margin of the first row, and added again to the row-limit threshold in
     * layoutItems.
     */
    private int firstKeywordLeft; // 第一行关键字的顶部位置

    private List<Object> historyItems;

    /**
     * UNDO means chips still need building; DOING and COMPLETED make layoutItems return early, so
     * repeated global layout callbacks never add duplicate chips.
     */
    private LoadState state;

    enum LoadState {
        UNDO, DOING, COMPLETED
    }

    private OnKeywordClickListener callback;

    /**
     * True when the items came from setKeywords, which selects the three-row limit instead of two.
     */
    private boolean fromStrings = false;

    private boolean expanded;

    public interface OnKeywordClickListener {
        void onKeywordClick(Object object);
    }

    public SearchHistoryLayout(Context context) {
        super(context);
        init();
    }

    public SearchHistoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchHistoryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Reads the spacing dimensions once; they stay fixed for the life of the view.
     */
    private void init() {
        horizontalMargin = getResources().getDimensionPixelSize(R.dimen.search_history_margin);
        verticalMargin = getResources().getDimensionPixelSize(R.dimen.search_history_margin_vertical);
        firstKeywordLeft = getResources().getDimensionPixelSize(R.dimen.search_keyword_first_left);

        state = LoadState.UNDO;
        historyItems = new ArrayList<Object>();
    }

    public void setCallback(OnKeywordClickListener callback) {
        this.callback = callback;
    }

    public void setKeywords(boolean isExpanded, List<String> books) {
        this.expanded = isExpanded;
        historyItems.clear();
        if (books != null) {
            historyItems.addAll(books);
        }
        removeAllViews();
        // Resetting to UNDO after removeAllViews lets layoutItems rebuild; without it a COMPLETED
        // state left from earlier data would block the new chips.
        state = LoadState.UNDO;
        fromStrings = true;
        layoutItems();
    }

    public void setSearchItems(List<SearchItem> searchItems, boolean isExpanded) {
        this.expanded = isExpanded;
        historyItems.clear();
        if (searchItems != null) {
            historyItems.addAll(searchItems);
        }
        removeAllViews();
        state = LoadState.UNDO;
        fromStrings = false;
        layoutItems();
    }

    private void layoutItems() {
        int screenWidth = DeviceUtils.getScreenSize().first;
        // Width comes from the screen, not from this view's measured width, minus only this view's
        // padding; a non-positive value returns while state is still UNDO, so the next
        // onGlobalLayout retries.
        if (screenWidth <= 0) {
            return;
        }
        if (state == LoadState.DOING || state == LoadState.COMPLETED) {
            return;
        }
        // Returning here, before DOING is set, leaves state UNDO for an empty or null list.
        if (historyItems == null || historyItems.isEmpty()) {
            return;
        }
        state = LoadState.DOING;
        int totalWidth = screenWidth - getPaddingLeft() - getPaddingRight();
        TextView keywordView;
        FrameLayout.LayoutParams lp;
        int size = historyItems.size();
        int topMargin = firstKeywordLeft;
        int left = 0;

        int rows = 2;
        if (fromStrings) {
            rows = 3;
        }

        for (int i = 0; i < size; i++) {
            keywordView = createKeywordView(historyItems.get(i));
            // measure(0, 0) passes an UNSPECIFIED spec, which gives the chip its natural size
            // (bounded by maxEms and the minimum width) before it is placed.
            keywordView.measure(0, 0);
            int width = keywordView.getMeasuredWidth();
            int height = keywordView.getMeasuredHeight();
            // Wraps to a new row when the chip would pass the right edge: with totalWidth 300,
            // left 220 and width 100, left resets to 0 and topMargin grows by verticalMargin plus
            // the chip height.
            if (left + width > totalWidth) {
                left = 0;
                topMargin += verticalMargin + height;
            }
            lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = topMargin;
            lp.leftMargin = left;
            keywordView.setVisibility(VISIBLE);
            // 超出限定行数时不再添加
            if (topMargin >= (height + verticalMargin) * rows + firstKeywordLeft) {
                // With height 30, verticalMargin 10, firstKeywordLeft 0 and two rows, the
                // threshold is 80: rows start at 0 and 40, and a chip landing on a row at 80 stops
                // the loop, so every later item is dropped.
                break;
            }
            addView(keywordView, lp);
            // Moves the next chip's x past this chip plus the horizontal spacing.
            left = left + width + horizontalMargin;
        }
        state = LoadState.COMPLETED;
    }

    private TextView createKeywordView(final Object keyword) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(getResources().getColor(R.color.black_main));
        textView.setBackgroundResource(R.drawable.selector_bg_search_keyword);
        final int padding_15 = getResources().getDimensionPixelSize(R.dimen.search_history_padding_lr);
        final int padding_7 = getResources().getDimensionPixelSize(R.dimen.search_history_padding_tb);
        textView.setPadding(padding_15, padding_7, padding_15, padding_7);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setMaxEms(6);
        int minimumWidth = getResources().getDimensionPixelSize(R.dimen.search_history_min_width);
        textView.setMinimumWidth(minimumWidth);
        textView.setGravity(Gravity.CENTER);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // The tag and the click callback both carry the original String or SearchItem, not the
        // displayed text.
        textView.setTag(keyword);
        // A keyword of any other type gets a chip with no text.
        if (keyword instanceof String) {
            textView.setText((String) keyword);
        } else if (keyword instanceof SearchItem) {
            String text = ((SearchItem) keyword).getDisplayText();
            textView.setText(text);
        }
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read at click time, so clicks after detach, which sets it to
                // null, do nothing.
                if (callback != null) {
                    callback.onKeywordClick(keyword);
                }
            }
        });
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each layout pass triggers layoutItems, so a build skipped earlier, for instance because
        // the screen width was zero, is retried.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
        // Drops the listener reference so the detached view no longer delivers clicks to it.
        this.callback = null;
    }

    @Override
    public void onGlobalLayout() {
        layoutItems();
    }
}
