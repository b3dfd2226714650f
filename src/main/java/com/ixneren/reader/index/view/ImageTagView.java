/*
 * Shows image tags in a single horizontal row of equal-width cells, each a 48dp image above a
 * one-line name. setTags rebuilds every cell. Images load through the shared Universal Image
 * Loader instance, and tapping a cell passes the tag's URL to BoardHelper.handleUrl.
 */
package com.ixneren.reader.index.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.TagItem;
import com.ixneren.readerapi.utils.DensityUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 图片标签专区：标签图片和名称并排一行，点击打开标签的链接
 */
public class ImageTagView extends LinearLayout {

    public ImageTagView(Context context) {
        this(context, null);
    }

    public ImageTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTags(List<TagItem> tags) {
        // Old cells are removed first, so a null list leaves the row empty.
        removeAllViews();
        if (tags == null) {
            return;
        }
        int imageHeight = DensityUtil.dip2px(getContext(), 48);
        for (final TagItem tag : tags) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);

            ImageView imageView = new ImageView(getContext());
            // The image is cropped to fill the cell width and the 48dp height.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, imageHeight));
            // The image loads asynchronously into the view.
            ImageLoader.getInstance().displayImage(tag.getImageUrl(), imageView);

            TextView nameView = new TextView(getContext());
            nameView.setText(tag.getName());
            nameView.setTextSize(12);
            nameView.setTextColor(Color.parseColor("#666666"));
            nameView.setSingleLine(true);
            cell.addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardHelper.handleUrl(getContext(), tag.getUrl());
                }
            });
            // A width of 0 with weight 1 splits the row equally. With 4 tags, each cell gets a
            // quarter of the width left after the 4dp margins on both sides of every cell.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.leftMargin = params.rightMargin = DensityUtil.dip2px(getContext(), 4);
            addView(cell, params);
        }
    }
}
