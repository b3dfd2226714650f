/*
 * Shows a centred two-button prompt with up to two message lines and reports the tapped button
 * through ButtonClickListener. The factories store texts and optional button colours in the
 * arguments Bundle, and initContent reads them back, hiding empty messages and putting in default
 * labels. Touches outside do not close it, and each button dismisses before calling the listener.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixneren.reader.ui.view.BaseDialog;
import com.mianfeia.book.R;

public class ReadVideoNetTipDialog extends BaseDialog implements View.OnClickListener {

    private ButtonClickListener listener;

    /**
     * Both shorter overloads pass -1 for the colours they lack, meaning keep the layout colour.
     */
    public static ReadVideoNetTipDialog newInstance(String desc1, String desc2, String left, String right, ButtonClickListener listener) {
        return newInstance(desc1, desc2, left, right, -1, listener);
    }

    public static ReadVideoNetTipDialog newInstance(String desc1, String desc2, String left, String right,
                                                    int leftColor, ButtonClickListener listener) {
        return newInstance(desc1, desc2, left, right, leftColor, -1, listener);
    }

    public static ReadVideoNetTipDialog newInstance(String desc1, String desc2, String left, String right,
                                                    int leftColor, int rightColor, ButtonClickListener listener) {
        ReadVideoNetTipDialog dialog = new ReadVideoNetTipDialog();
        Bundle bundle = new Bundle();
        bundle.putString("desc1", desc1);
        bundle.putString("desc2", desc2);
        bundle.putString("left", left);
        bundle.putString("right", right);
        bundle.putInt("leftTxtColor", leftColor);
        bundle.putInt("rightTxtColor", rightColor);
        dialog.setArguments(bundle);
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * The listener lives in a field rather than the Bundle, so only newInstance sets it.
     */
    private void setListener(ButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Only touches outside are blocked; the cancelable setting itself is not changed here.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.read_ad_net_layout;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        TextView messageOneTip = (TextView) findViewInContent(R.id.message_one_tip);
        String desc1 = savedInstanceState.getString("desc1");
        // An empty first message hides both its text and its divider line; an empty second message
        // hides only its own text.
        if (TextUtils.isEmpty(desc1)) {
            messageOneTip.setVisibility(View.GONE);
            View line = findViewInContent(R.id.message_one_tip_line);
            line.setVisibility(View.GONE);
        } else {
            messageOneTip.setText(desc1);
        }

        TextView messageTwoTip = (TextView) findViewInContent(R.id.message_two_tip);
        String desc2 = savedInstanceState.getString("desc2");
        if (TextUtils.isEmpty(desc2)) {
            messageTwoTip.setVisibility(View.GONE);
        } else {
            messageTwoTip.setText(desc2);
        }

        TextView btnLeft = (TextView) findViewInContent(R.id.btn_left);
        String left = savedInstanceState.getString("left");
        // A null or empty label falls back to "取消" on the left and "确定" on the right.
        if (TextUtils.isEmpty(left)) {
            left = "取消";
        }
        btnLeft.setOnClickListener(this);
        btnLeft.setText(left);
        int leftTxtColor = savedInstanceState.getInt("leftTxtColor", -1);
        // -1 marks no colour, and as an ARGB int it equals opaque white (0xFFFFFFFF), so passing
        // white keeps the layout colour.
        if(leftTxtColor!=-1) {
            btnLeft.setTextColor(leftTxtColor);
        }

        TextView btnRight = (TextView) findViewInContent(R.id.btn_right);
        String right = savedInstanceState.getString("right");
        if (TextUtils.isEmpty(right)) {
            right = "确定";
        }
        btnRight.setOnClickListener(this);
        btnRight.setText(right);
        int rightTxtColor = savedInstanceState.getInt("rightTxtColor", -1);
        if(rightTxtColor!= -1){
            btnRight.setTextColor(rightTxtColor);
        }
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // dismiss() is called before the listener, so a listener that opens another dialog
                // does so after this one has been dismissed.
                dismiss();
                if (listener != null) {
                    listener.onLeftClick();
                }
                break;
            case R.id.btn_right:
                dismiss();
                if (listener != null) {
                    listener.onRightClick();
                }
                break;
        }
    }

    public interface ButtonClickListener {

        void onLeftClick();

        void onRightClick();

    }
}
