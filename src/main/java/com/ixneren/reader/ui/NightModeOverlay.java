/*
 * Draws a full-window night tint over an activity by adding a plain TextView to the activity's
 * WindowManager as a translucent window that is neither focusable nor touchable, so it darkens
 * content without taking input. show and hide add and remove that window according to the enabled
 * flag and the ReadSettings screen status, while setAlpha and setLayout adjust it while it is
 * shown. A static stack keeps live overlays in creation order, so a newer overlay can dim the one
 * beneath it and restore it on dismiss. Delayed alpha changes run on the main looper through
 * pooled FadeTask runnables.
 */
package com.ixneren.reader.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixneren.reader.ui.util.ReadSettings;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 日夜模式切换半透明遮罩层
 */
public class NightModeOverlay {

    private Activity activity;
    private boolean enabled = false;
    /**
     * True while overlayView is added to the window manager; setAlpha and hide do nothing while it
     * is false, and setLayout only stores its values.
     */
    private boolean overlayShown = false;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View overlayView;
    private ReadSettings displaySettings = null;

    private Handler handler;
    /**
     * Recycled FadeTask runnables; each task puts itself back here after running.
     */
    private List<FadeTask> taskPool;
    /**
     * Each instance is added to this shared list in the constructor and leaves it on dismiss or
     * destroy.
     */
    private static List<NightModeOverlay> stack = new ArrayList<>();

    private NightModeOverlay(Activity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
        windowManager = activity.getWindowManager();
        displaySettings = ReadSettings.getInstance();
        // The not-focusable and not-touchable flags let key and touch input pass through to the
        // activity below.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        stack.add(this);
        // Delayed fades are posted to the main looper, whatever thread created the overlay.
        handler = new Handler(Looper.getMainLooper());
        taskPool = new ArrayList<>(4);
    }

    /**
     * Create new OverlayView instance for specified activity
     */
    public static NightModeOverlay createOverlay(Activity activity) {
        return createOverlay(activity, true);
    }

    /**
     * Create new OverlayView instance for specified activity
     *
     * @param enabled enabled/disabled current view
     */
    public static NightModeOverlay createOverlay(Activity activity, boolean enabled) {
        return new NightModeOverlay(activity, enabled);
    }

    /**
     * 显示夜间模式窗口遮罩层
     */
    public void show() {
        try {
            if (this.enabled) {
                // isScreenStatus false is the night state (see isNightMode), so the layer is added
                // or brought back to full alpha; in the day state it is removed without animation.
                if (!displaySettings.isScreenStatus()) {
                    if (!overlayShown) {
                        if (overlayView == null) {
                            overlayView = new TextView(activity);
                            overlayView.setBackgroundColor(activity.getResources().getColor(R.color.read_night_mode_color));
                        } else if (overlayView.getParent() != null) {
                            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                        }

                        // Added with no window animation and full alpha, because an earlier hide
                        // or fade may have left a fade style or alpha 0 in the shared params.
                        layoutParams.windowAnimations = 0;
                        layoutParams.alpha = 1.0f;
                        windowManager.addView(overlayView, layoutParams);
                        overlayShown = true;
                    } else {
                        setAlpha(1.0f);
                    }
                } else {
                    hide(false);
                }
            }
        } catch (Exception e) {
            // Any failure, for example from addView, is only logged, and overlayShown keeps its
            // previous value.
            e.printStackTrace();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static boolean isNightMode() {
        return !ReadSettings.getInstance().isScreenStatus();
    }

    public void onAttach() {

    }

    /**
     * 设置前一个Overlay透明度
     *
     * @param dimAmount 透明度
     */
    public void dimPrevious(float dimAmount) {
        // Acts on the second entry from the top, whichever instance calls it: with stack [A, B],
        // B.dimPrevious(0.4f) sets A's alpha to 0.4, and nothing changes unless A is shown.
        if (stack.size() >= 2) {
            NightModeOverlay overlay = stack.get(stack.size() - 2);
            overlay.setAlpha(dimAmount);
        }
    }

    /**
     * 从栈中移除，恢复前一个遮罩层，并在500ms后将当前遮罩层透明度置为0
     */
    public void dismiss() {
        // The previous overlay is restored to full alpha only when this one is on top; this
        // overlay leaves the stack at once, while its fade to alpha 0 runs 500 ms later.
        if (!stack.isEmpty() && stack.get(stack.size() - 1) == this) {
            if (stack.size() >= 2) {
                NightModeOverlay overlay = stack.get(stack.size() - 2);
                overlay.setAlpha(1.f);
            }
        }
        handler.postDelayed(obtainFadeTask(this, 0), 500);
        stack.remove(this);
    }

    public void destroy() {
        // Fades the layer out first, then leaves the stack and drops pending fades, so no delayed
        // task runs on this instance after its window manager is nulled.
        this.hide(true);
        if (stack != null) stack.remove(this);
        handler.removeCallbacksAndMessages(null);
        // Removed here only if the view is still attached, since hide already removes it when it
        // was shown.
        if (this.overlayView != null) {
            if (this.windowManager != null && this.overlayView.getParent() != null) {
                this.windowManager.removeView(this.overlayView);
            }
            this.overlayView = null;
        }

        windowManager = null;
        activity = null;

        // Pooled tasks are reset first so they let go of their owner before the pool is emptied.
        if (taskPool != null) {
            for (FadeTask task : taskPool) {
                task.reset(null, 0);
            }
            taskPool.clear();
        }
    }

    /**
     * 移除夜间模式窗口遮罩层
     *
     * @param fade 是否使用动画
     */
    public void hide(boolean fade) {
        if (this.overlayShown) {
            // With fade, the exit animation style runs from full alpha; without it, alpha 0 hides
            // the layer at once. The layout update applies these params before the view is
            // removed.
            layoutParams.windowAnimations = fade ? R.style.open_light_animation_style : 0;
            layoutParams.alpha = fade ? 1.0f : 0.0f;
            windowManager.updateViewLayout(this.overlayView, layoutParams);
            windowManager.removeView(this.overlayView);
            this.overlayShown = false;
        }
    }

    public void setAlpha(float alpha) {
        if (this.overlayShown) {
            layoutParams.alpha = alpha;
            windowManager.updateViewLayout(this.overlayView, layoutParams);
        }
    }

    /**
     * Values are kept in layoutParams, so while the overlay is hidden they take effect on the next
     * show.
     */
    public void setLayout(int width, int height, int gravity) {
        this.layoutParams.width = width;
        this.layoutParams.height = height;
        this.layoutParams.gravity = gravity;
        if (this.overlayShown) {
            this.windowManager.updateViewLayout(this.overlayView, this.layoutParams);
        }
    }

    /**
     * Delayed alpha change; after running it puts itself back into taskPool so obtainFadeTask can
     * reuse it.
     */
    class FadeTask implements Runnable {

        private NightModeOverlay owner;
        private float alpha;

        public FadeTask(NightModeOverlay owner, float alpha) {
            this.owner = owner;
            this.alpha = alpha;
        }

        public void reset(NightModeOverlay owner, float alpha) {
            this.owner = owner;
            this.alpha = alpha;
        }

        @Override
        public void run() {
            owner.setAlpha(alpha);
            taskPool.add(this);
        }
    }

    /**
     * Reuses the first pooled task when there is one and otherwise allocates a new task: after two
     * fades have run the pool holds two tasks, and the next call takes the one that was added
     * first.
     */
    private FadeTask obtainFadeTask(NightModeOverlay owner, float alpha) {
        FadeTask task;
        if (!taskPool.isEmpty()) {
            task = taskPool.remove(0);
            task.reset(owner, alpha);
        } else {
            task = new FadeTask(owner, alpha);
        }
        return task;
    }

    /**
     * 判断当前是否为夜间模式（调用方都按夜间模式使用它，同 isNightMode）
     *
     * @return true-夜间模式
     */
    public static boolean isDayMode() {
        return !ReadSettings.getInstance().isScreenStatus();
    }

    /**
     * 同 createOverlay
     */
    public static NightModeOverlay create(Activity activity) {
        return createOverlay(activity);
    }

    /**
     * 同 createOverlay
     */
    public static NightModeOverlay create(Activity activity, boolean enabled) {
        return createOverlay(activity, enabled);
    }

    /**
     * 同 destroy：页面销毁时释放
     */
    public void release() {
        destroy();
    }
}
