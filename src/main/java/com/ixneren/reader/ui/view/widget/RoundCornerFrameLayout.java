/*
 * Clips a FrameLayout's children to a rounded rectangle while the flag is on. The path is rebuilt
 * from the current size on each draw, and the setter invalidates only when the value actually
 * changes.
 */
package com.ixneren.reader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 可切换圆角的 FrameLayout：setSettingRadius(true) 时按圆角裁剪子 View
 */
public class RoundCornerFrameLayout extends FrameLayout {
    private boolean settingRadius;
    private Path clipPath = new Path();
    private RectF bounds = new RectF();

    public RoundCornerFrameLayout(Context context) {
        super(context);
    }

    public RoundCornerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSettingRadius(boolean settingRadius) {
        if (this.settingRadius != settingRadius) {
            this.settingRadius = settingRadius;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!settingRadius) {
            super.dispatchDraw(canvas);
            return;
        }
        // The corner radius is fixed at 10dp, which is 30px at density 3. Only children are
        // clipped, since the layout's own background is drawn before dispatchDraw.
        float radius = 10 * getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // save/restore keeps the clip to this pass over the children.
        canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
