/*
 * Base for bottom-anchored DialogFragments. A subclass supplies a layout and fills it in
 * initContent, and this class wraps it in a FrameLayout, sizes the window and may overlay a
 * night-mode mask that a global-layout listener keeps sized. A dialog recreated from saved state
 * is not rebuilt: onSaveInstanceState flags the bundle, onCreateView then skips setup, and
 * onViewStateRestored dismisses it. showInFragmentManager tags the fragment with its class name,
 * so a previously added instance of the same class is removed first.
 */
package com.ixneren.reader.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixneren.readerapi.utils.DeviceUtils;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ReadSettings;
import com.mianfeia.book.R;

public abstract class BaseDialog extends DialogFragment {
    private static final String REBUILD_KEY = "rebuild";

    private FrameLayout contentLayout;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * 窗口高度，小于等于0时使用默认高度
     */
    private int height;

    public BaseDialog() {
        super();

        // Java runs field initializers, including nightModeManager = null further down, before
        // this body, so this assignment is the value that stays.
        nightModeManager = ReadSettings.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_noboder);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final void onStart() {
        try {
            super.onStart();

            // The layout is applied when there is no activity or it is not finishing; exceptions
            // raised during start are printed and not rethrown.
            if (getActivity() == null || !getActivity().isFinishing()) {
                applyWindowLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void applyWindowLayout() {
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            final WindowManager.LayoutParams params = window.getAttributes();
            // Width is the first value of DeviceUtils.getScreenSize(). Height is the value from
            // setHeight when positive; otherwise the window's current height is kept, e.g.
            // setHeight(0) leaves the style's height.
            window.setLayout(DeviceUtils.getScreenSize().first, height <= 0 ? params.height : height);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final int windowAnimations = getWindowAnimations();
            // A non-positive value from a subclass keeps the window's existing animation.
            if (windowAnimations > 0) {
                window.setWindowAnimations(windowAnimations);
            }
            window.setGravity(getGravity());
        }
    }

    protected int getGravity() {
        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    protected int getWindowAnimations() {
        return R.style.rv3_common_dialog_style;
    }

    private ReadSettings nightModeManager = null;
    private FrameLayout.LayoutParams maskLayoutParams;
    private View maskView;
    private boolean maskShown = false;

    protected boolean isMaskSuppressed() {
        return false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentLayout = new FrameLayout(getActivity());
        inflater.inflate(getLayoutRes(), contentLayout, true);

        // Only a fresh show (no saved state, or a bundle without the rebuild flag) sets up content
        // and the mask; a recreated dialog returns just the inflated layout because
        // onViewStateRestored dismisses it.
        if (savedInstanceState == null ? true : !savedInstanceState.getBoolean(REBUILD_KEY, false)) {
            // When saved state exists but lacks the flag, that bundle is passed instead of the
            // arguments.
            initContent(savedInstanceState == null ? getArguments() : savedInstanceState);
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            // The mask is added when ReadSettings.isScreenStatus() is false and the subclass does
            // not suppress it; maskShown stops it from being added twice.
            if (!nightModeManager.isScreenStatus() && !isMaskSuppressed()) {
                if (!maskShown) {
                    if (maskView == null) {
                        maskView = new View(getActivity());
                        maskView.setBackgroundColor(getResources().getColor(R.color.read_night_mode_color));

                        // Before layout the container measures 0 by 0, so these params start at
                        // zero size; layoutListener later copies the real size into them.
                        maskLayoutParams = new FrameLayout.LayoutParams(contentLayout.getWidth(), contentLayout.getHeight());
                    }

                    contentLayout.addView(maskView, maskLayoutParams);
                    maskShown = true;
                }
            } else if (maskShown) {
                contentLayout.removeView(maskView);
                maskShown = false;
            }
        }
        return contentLayout;
    }

    public final View findViewInContent(int id) {
        return contentLayout.findViewById(id);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreateView and onViewStateRestored read this flag to tell a recreated instance from a
        // new one.
        outState.putBoolean(REBUILD_KEY, true);
        super.onSaveInstanceState(outState);
    }

    // 重建后的对话框直接关闭
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean(REBUILD_KEY, false)) {
            dismiss();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onDestroyView() {
        super.onDestroyView();
        if (contentLayout != null) {
            // Before Jelly Bean the older method name is used; both remove the listener added in
            // onCreateView.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            } else {
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            contentLayout.removeAllViews();
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Holds the last size given to the mask, so setLayoutParams runs only when the container's
        // size changes.
        private int lastHeight;
        private int lastWidth;

        @Override
        public void onGlobalLayout() {
            if (maskShown && !isMaskSuppressed()) {
                final int height = contentLayout.getHeight();
                final int width = contentLayout.getWidth();
                if (lastHeight != height || lastWidth != width) {
                    maskLayoutParams.width = width;
                    maskLayoutParams.height = height;
                    maskView.setLayoutParams(maskLayoutParams);

                    lastHeight = height;
                    lastWidth = width;
                }
            }
        }
    };

    protected abstract void initContent(Bundle args);

    protected abstract int getLayoutRes();

    public void showInActivity(Activity act) {
        if (act != null && !act.isFinishing()) {
            showInFragmentManager(act.getFragmentManager());
        }
    }

    public void show(Activity act) {
        showInActivity(act);
    }

    public void showInFragmentManager(FragmentManager manager) {
        // Does nothing while this instance's dialog is already showing.
        if (!isDialogShowing()) {
            try {
                // Exceptions from the removal or the show are printed and dropped.
                Fragment prev = manager.findFragmentByTag(this.getClass().getName());
                if (prev != null && prev.isAdded()) {
                    manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                }

                super.show(manager, this.getClass().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dismiss() {
        try {
            // Allowing state loss lets the dismiss go through after the host has saved its state;
            // if it throws, the plain dismiss is tried.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            super.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            // The external listener runs after the fragment's own dismiss handling.
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops references to the view tree and the external listener once the fragment is
        // destroyed.
        contentLayout = null;
        dismissListener = null;
    }

    public final void logEvent(String pageId, String eventId, String aname) {
        LogService.getInstance().logWithDid(aname, pageId, eventId);
    }
}
