/*
 * Centered confirm dialog whose texts and colors travel in the arguments bundle while the listener
 * is a plain field. initContent sizes the panel, fills the texts, applies the colors and wires
 * both buttons, and each button dismisses before calling the listener.
 */
package com.ixneren.reader.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

/**
 * 通用的确认对话框：标题、内容、取消与确定两个按钮。
 * 文字为空时，标题和内容不显示，按钮使用默认的“取消”“确定”；颜色为0时使用默认颜色。
 */
public class SampleConfirmDialog extends BaseDialog {
    private ConfirmListener listener;

    public static SampleConfirmDialog newInstance(String title, String message, String cancelText, String confirmText,
                                                  int cancelColor, ConfirmListener listener) {
        // Passes 0 as the confirm color, so the confirm button keeps its layout color.
        return newInstance(title, message, cancelText, confirmText, cancelColor, 0, listener);
    }

    public static SampleConfirmDialog newInstance(String title, String message, String cancelText, String confirmText,
                                                  int cancelColor, int confirmColor, ConfirmListener listener) {
        SampleConfirmDialog dialog = new SampleConfirmDialog();
        // These keys must match the ones read back in initContent.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("cancel", cancelText);
        bundle.putString("confirm", confirmText);
        bundle.putInt("cancel_color", cancelColor);
        bundle.putInt("confirm_color", confirmColor);
        dialog.setArguments(bundle);
        dialog.listener = listener;
        return dialog;
    }

    /**
     * 同 newInstance
     */
    public static SampleConfirmDialog show(String title, String message, String cancelText, String confirmText,
                                           int cancelColor, int confirmColor, ConfirmListener listener) {
        return newInstance(title, message, cancelText, confirmText, cancelColor, confirmColor, listener);
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_sample_confirm;
    }

    @Override
    protected void initContent(Bundle bundle) {
        View view = findViewInContent(R.id.sample_confirm_main_layout);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Each side margin is 14% of the first value from getScreenSize, truncated; e.g. 1080
        // gives 151 pixels per side.
        lp.leftMargin = lp.rightMargin = (int) (DeviceUtils.getScreenSize().first * 0.14);
        // Asks for a new layout pass so the changed margins take effect.
        view.requestLayout();

        setText((TextView) findViewInContent(R.id.sample_confirm_title), bundle.getString("title"), true);
        setText((TextView) findViewInContent(R.id.sample_confirm_message), bundle.getString("message"), true);
        TextView cancelView = (TextView) findViewInContent(R.id.sample_confirm_cancel);
        TextView confirmView = (TextView) findViewInContent(R.id.sample_confirm_ok);
        setText(cancelView, bundle.getString("cancel"), false);
        setText(confirmView, bundle.getString("confirm"), false);
        // bundle.getInt also returns 0 for a missing key, so a bundle without colors keeps both
        // layout colors, and a color of exactly 0 can never be applied.
        if (bundle.getInt("cancel_color") != 0) {
            cancelView.setTextColor(bundle.getInt("cancel_color"));
        }
        if (bundle.getInt("confirm_color") != 0) {
            confirmView.setTextColor(bundle.getInt("confirm_color"));
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs first, so the listener is called with the dialog already closing.
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    /**
     * For empty or null text the title and message are hidden, while buttons stay visible with
     * their layout text.
     */
    private void setText(TextView view, String text, boolean hideWhenEmpty) {
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
        } else if (hideWhenEmpty) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike DeleteConfirmListener, onConfirm here carries no flag.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
