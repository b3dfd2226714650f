/*
 * Builds a title bar action holding an ImageView and a TextView stacked in the same centered slot,
 * so whichever has content is what shows; setting both overlaps them. Horizontal padding comes
 * from a dimension resource and is also counted in getActionWidth. getActionWidth estimates the
 * width from the current drawable and text without a measure pass.
 */
package com.ixneren.reader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mianfeia.book.R;

/**
 * 标题栏两侧的按钮：一个图标或一段文字
 */
public class TitleBarActionView extends FrameLayout {
    private ImageView imageView;
    private TextView textView;
    private int sidePadding;

    public TitleBarActionView(Context context) {
        super(context);
        sidePadding = context.getResources().getDimensionPixelSize(R.dimen.title_bar_search_padding_lr);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // MATCH_PARENT height with CENTER scaling keeps the icon at its own size in the middle of
        // the bar height.
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setTextColor(context.getResources().getColor(R.color.color_title_bar_txt));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setPadding(sidePadding, 0, sidePadding, 0);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    /**
     * 圆形头像
     */
    public void setRoundImage(Bitmap bitmap) {
        // A null bitmap clears the icon instead of building a drawable.
        if (bitmap == null) {
            imageView.setImageDrawable(null);
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // setCircular crops to a circle whose diameter is the bitmap's shorter side.
        drawable.setCircular(true);
        imageView.setImageDrawable(drawable);
    }

    public void setRoundImageResource(int resId) {
        // decodeResource yields null when the resource cannot be decoded as a bitmap, and that
        // then clears the icon.
        setRoundImage(BitmapFactory.decodeResource(getResources(), resId));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextResource(int resId) {
        textView.setText(resId);
    }

    /**
     * 按钮占的宽度：图标或文字的宽度加两侧留白
     */
    public int getActionWidth() {
        int contentWidth = 0;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            contentWidth = drawable.getIntrinsicWidth();
        }
        CharSequence text = textView.getText();
        if (!TextUtils.isEmpty(text)) {
            // Measures with the TextView's current paint, so the result reflects the text size
            // already set.
            contentWidth = Math.max(contentWidth, (int) textView.getPaint().measureText(text.toString()));
        }
        // Takes the wider of icon and text and adds padding on both sides: a 48px icon, a 60px
        // label and 24px padding give 60 + 48 = 108.
        return contentWidth + sidePadding * 2;
    }
}
