/*
 * Animation whose transform grows from identity to the full scale and shift as progress runs from
 * 0 to 1; reversed flips the progress so the same instance can play backwards.
 */
package com.ixneren.reader.anim;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 打开书籍时的背景层动画：从书架封面所在位置 (x, y) 放大到铺满内容区（放大 scaleX、scaleY 倍）。
 * reverse() 后反向播放，回到 setPosition 给出的封面位置。
 */
public class BackgroundScaleAnimation extends Animation {

    private float x;
    private float y;
    private final float scaleX;
    private final float scaleY;
    private boolean reversed;

    public BackgroundScaleAnimation(float x, float y, float scaleX, float scaleY, boolean reversed) {
        this.x = x;
        this.y = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.reversed = reversed;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: scaleX 3 at progress 0.5 gives a scale of 2 and a shift of -x/2; at progress 1
        // the shift is exactly (-x, -y).
        float progress = reversed ? 1.0f - interpolatedTime : interpolatedTime;
        Matrix matrix = t.getMatrix();
        // 视图左上角在窗口中的位置为 (x, y)：放大的同时左移、上移，终点正好对齐窗口左上角
        matrix.setScale(1.0f + (scaleX - 1.0f) * progress, 1.0f + (scaleY - 1.0f) * progress);
        matrix.postTranslate(-x * progress, -y * progress);
    }

    public void reverse() {
        reversed = !reversed;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setPosition(int x, int y) {
        // Takes effect on the next frame, letting a later play aim at a new position without
        // building a new animation.
        this.x = x;
        this.y = y;
    }
}
