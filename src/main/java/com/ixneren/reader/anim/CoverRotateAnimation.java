/*
 * Animation that combines a Camera rotation about the Y axis with the same scale and shift as the
 * background layer. initialize must run before any frame, since it creates the Camera and records
 * the view height that the pivot depends on.
 */
package com.ixneren.reader.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 打开书籍时的封面层动画：封面绕左边沿翻开（fromDegrees 到 toDegrees，绕 Y 轴），同时与背景层一样
 * 从 (x, y) 放大 scaleX、scaleY 倍铺满内容区。reverse() 后反向播放（合上），回到 setPosition 的位置。
 */
public class CoverRotateAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private float x;
    private float y;
    private final float scaleX;
    private final float scaleY;
    private boolean reversed;
    private Camera camera;
    private int height;

    public CoverRotateAnimation(float fromDegrees, float toDegrees, float x, float y, float scaleX, float scaleY,
                                boolean reversed) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.x = x;
        this.y = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.reversed = reversed;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.height = height;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float progress = reversed ? 1.0f - interpolatedTime : interpolatedTime;
        // Linear interpolation: going from 0 to -90, progress 0.5 gives -45 degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * progress;
        Matrix matrix = t.getMatrix();
        // save and restore keep each frame's rotation from accumulating in the shared Camera.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // 以左边沿中点为轴翻转
        matrix.preTranslate(0, -height / 2.0f);
        // Applied after the rotation to undo the pre-shift, so the middle of the left edge stays
        // in place.
        matrix.postTranslate(0, height / 2.0f);
        // Scale and shift follow the rotation, matching BackgroundScaleAnimation so that both
        // layers stay aligned.
        matrix.postScale(1.0f + (scaleX - 1.0f) * progress, 1.0f + (scaleY - 1.0f) * progress);
        matrix.postTranslate(-x * progress, -y * progress);
    }

    public void reverse() {
        reversed = !reversed;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
