/*
 * Lays out text tags left to right and starts a new row when the next tag would pass the right
 * padding edge. setTags builds one TextView per tag, and tapping a tag passes its URL to
 * BoardHelper.handleUrl. onMeasure and onLayout apply the same wrapping rule, so the laid-out rows
 * match the measured height.
 */
package com.ixneren.reader.index.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.TagItem;
import com.ixneren.readerapi.utils.DensityUtil;

import java.util.List;

/**
 * 文字标签专区：标签按行排列，一行放不下时换行，点击打开标签的链接
 */
public class FlowTagView extends ViewGroup {
    /**
     * Gap in pixels between tags in a row and between rows.
     */
    private int spacing;

    public FlowTagView(Context context) {
        this(context, null);
    }

    public FlowTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = DensityUtil.dip2px(context, 8);
    }

    public void setTags(List<TagItem> tags) {
        // Old tag views are removed first, so a null list leaves the view empty.
        removeAllViews();
        if (tags == null) {
            return;
        }
        // Each tag gets 6dp of padding above and below and 12dp on each side.
        int padding = DensityUtil.dip2px(getContext(), 6);
        for (final TagItem tag : tags) {
            TextView tagView = new TextView(getContext());
            tagView.setText(tag.getName());
            tagView.setTextSize(13);
            tagView.setTextColor(Color.parseColor("#666666"));
            tagView.setBackgroundColor(Color.parseColor("#f2f2f2"));
            tagView.setGravity(Gravity.CENTER);
            tagView.setSingleLine(true);
            tagView.setPadding(padding * 2, padding, padding * 2, padding);
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardHelper.handleUrl(getContext(), tag.getUrl());
                }
            });
            addView(tagView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxRight = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each tag may be at most the inner width, and its height is unconstrained.
            child.measure(MeasureSpec.makeMeasureSpec(maxRight - getPaddingLeft(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A tag wraps only when it is not first in its row, so a tag wider than the row still
            // gets a row to itself. With an inner width of 300, tags 120 wide and spacing 8, the
            // first tag sits at 0 and the second at 128, ending at 248. The third would start at
            // 256 and end at 376, which is past 300, so it wraps.
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            // x already includes the gap before the next tag.
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Height is the bottom of the last row plus bottom padding, resolved against the parent's
        // height spec. With no tags, it is just the top and bottom padding.
        setMeasuredDimension(width, resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Mirrors onMeasure's row breaking using the children's measured sizes. Positions are
        // relative to this view.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
