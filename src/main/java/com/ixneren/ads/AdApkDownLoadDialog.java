/*
 * Shows a centered dialog with a left and a right button and reports which one was tapped to a
 * DownloadDialogListener. The overridden BaseDialog hooks supply the layout, the window gravity
 * and the animation style, and initContent finds both buttons in that layout and sends their
 * clicks to onClick. The listener is attached through createInstance or setListener before
 * showing; onClick reads it only at click time and skips the callback when it is null.
 */
package com.ixneren.ads;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixneren.reader.ui.view.BaseDialog;
import com.mianfeia.book.R;

public class AdApkDownLoadDialog extends BaseDialog implements View.OnClickListener {

    private DownloadDialogListener listener;

    public DownloadDialogListener getListener() {
        return listener;
    }

    public void setListener(DownloadDialogListener listener) {
        this.listener = listener;
    }

    private TextView leftButton;
    private TextView rightButton;

    /**
     * Pairs a new dialog with its listener; passing null gives a dialog whose buttons only close
     * it.
     */
    public static AdApkDownLoadDialog createInstance(DownloadDialogListener listener) {
        AdApkDownLoadDialog adApkDownLoadDialog = new AdApkDownLoadDialog();
        adApkDownLoadDialog.setListener(listener);
        return adApkDownLoadDialog;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_download_net_state_layout;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        leftButton = (TextView) findViewInContent(R.id.btn_downLoad_dialog_left);
        rightButton = (TextView) findViewInContent(R.id.btn_downLoad_dialog_right);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getWindowAnimations() {
        return R.style.dialog_noboder;
    }

    @Override
    public void onClick(View v) {
        // Each branch calls dismiss before the listener, so the dialog closes whatever the
        // callback then does, even if it throws; an id matching neither button falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.btn_downLoad_dialog_left:
                dismiss();
                if (null != listener) {
                    listener.onLeftClick();
                }
                break;

            case R.id.btn_downLoad_dialog_right:
                dismiss();
                if (null != listener) {
                    listener.onRightClick();
                }
                break;
        }
    }


    public static interface DownloadDialogListener {
        void onLeftClick();

        void onRightClick();
    }
}
