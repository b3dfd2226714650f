/*
 * A centred loading box with an animated image and an optional message. applyWindowLayout sizes
 * and styles the window from the screen size and applies the outside-touch flag and key listener
 * stored by the two setters. Those setters only take effect if they are called before
 * applyWindowLayout runs.
 */
package com.ixneren.reader.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

/**
 * 加载提示框。
 */
public class LoadingDialog extends BaseDialog {
    private DialogInterface.OnKeyListener keyListener;
    /**
     * Read only in applyWindowLayout; true unless the setter changes it.
     */
    private boolean cancelable = true;

    public static LoadingDialog newInstance(String msg) {
        LoadingDialog pf = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        pf.setArguments(args);
        return pf;
    }

    @Override
    protected void applyWindowLayout() {
        // With no dialog there is no window to size yet.
        if (getDialog() == null)
            return;
        Window window = getDialog().getWindow();

        Pair<Integer, Integer> screen = DeviceUtils.getScreenSize();
        // Width is screen.first / 1.5 and height is screen.second / 6; for example, 1080x1920
        // gives 720x320.
        window.setLayout((int) (screen.first / 1.5), screen.second / 6);
        // A transparent window background leaves only the layout's own background visible, while
        // the 0.4 dim darkens the screen behind it.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0.4f);
        getDialog().setCanceledOnTouchOutside(cancelable);
        if (keyListener != null) {
            getDialog().setOnKeyListener(keyListener);
        }
    }

    /**
     * 设置点击Dialog外部时是否取消。
     *
     * @param cancelable true，可以，默认为true
     */
    public void setCanceledOnTouchOutside(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setKeyListener(DialogInterface.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    protected boolean isMaskSuppressed() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.loading_dialog;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        ImageView loadImage = (ImageView) findViewInContent(R.id.load_image);
        // The load_image background must be an AnimationDrawable, or this cast throws; its frames
        // only play after start().
        AnimationDrawable d = (AnimationDrawable) loadImage.getBackground();
        d.start();
        TextView textView = (TextView) findViewInContent(R.id.load_title);
        String msg = savedInstanceState.getString("msg");
        // An empty or missing msg keeps the layout's default title text.
        if (!TextUtils.isEmpty(msg))
            textView.setText(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the stored key listener so the destroyed dialog no longer holds it.
        keyListener = null;
    }
}
