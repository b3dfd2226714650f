/*
 * Shows a book-store section image with a placeholder until the real image loads, and can clip it
 * to rounded corners. setImageDefault sets the placeholder, and setRoundCorner stores the corner
 * mode and redraws. onDraw rebuilds the clip path at the view's current size on every draw.
 */
package com.ixneren.reader.index.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixneren.readerapi.utils.DensityUtil;
import com.mianfeia.book.R;

/**
 * 书城专区的图片（横幅、专题、书库分类图）：图片加载前显示默认图，可裁成圆角
 */
public class BoardImageView extends ImageView {

    public enum Corner {
        TOP     //只有上边两个角为圆角
    }

    private boolean roundCorner;
    private Corner corner;
    private float radius;
    private Path clipPath = new Path();
    private RectF bounds = new RectF();

    public BoardImageView(Context context) {
        this(context, null);
    }

    public BoardImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Radius is 4dp converted to pixels for this screen.
        radius = DensityUtil.dip2px(context, 4);
    }

    /**
     * 显示默认图，图片加载完成后被替换
     *
     * @param big true-大图（横幅、专题），false-小图
     */
    public void setImageDefault(boolean big) {
        setImageResource(big ? R.drawable.icon_default_big : R.drawable.default_book_bg_small);
    }

    public void setRoundCorner(boolean roundCorner, Corner corner) {
        this.roundCorner = roundCorner;
        this.corner = corner;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (roundCorner) {
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            // With Corner.TOP the bottom radii are 0, so only the top corners are rounded. Any
            // other value, including null, rounds all four corners.
            float bottom = corner == Corner.TOP ? 0 : radius;
            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left.
            clipPath.addRoundRect(bounds, new float[]{radius, radius, radius, radius, bottom, bottom, bottom, bottom}, Path.Direction.CW);
            // save and restore keep the clip from affecting anything drawn after this view.
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
