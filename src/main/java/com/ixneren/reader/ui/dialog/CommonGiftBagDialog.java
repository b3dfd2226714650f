/*
 * Gift-bag popup that shows a free-days count and gives the gift id to a ReceiveListener when the
 * receive button is pressed. newInstance puts days and id into the arguments, and initContent
 * reads them from the bundle it is given. The close icon dismisses; the receive button doesn't,
 * and the listener gets the dialog so it can close it.
 */
package com.ixneren.reader.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.BaseDialog;
import com.mianfeia.book.R;

/**
 * 礼包弹框.
 */
public class CommonGiftBagDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Stays -1 when the bundle holds no "id".
     */
    private long giftId = -1;
    private ReceiveListener listener;

    public static CommonGiftBagDialog newInstance(int days, long id) {
        Bundle args = new Bundle();
        args.putInt("days", days);
        args.putLong("id", id);//礼包的id

        CommonGiftBagDialog dialog = new CommonGiftBagDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dlg_common_gift_bag;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        Button btnGiftBagReceive = (Button) findViewInContent(R.id.btn_gift_bag_receive);
        ImageView ivCloseDialog = (ImageView) findViewInContent(R.id.iv_close_dialog);

        btnGiftBagReceive.setOnClickListener(this);
        ivCloseDialog.setOnClickListener(this);

        TextView tvContent = (TextView) findViewInContent(R.id.tv_content);
        // Missing keys fall back to 0 days and id -1; days fills the common_gift_bag_free_block
        // format string.
        int days = savedInstanceState.getInt("days", 0);
        giftId = savedInstanceState.getLong("id", -1);
        tvContent.setText(GlobalApp.getInstance().getString(R.string.common_gift_bag_free_block, days));
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gift_bag_receive: //领取
                // With no listener the tap does nothing and the dialog stays open.
                if (listener != null)
                    listener.onReceive(this, giftId);
                break;
            case R.id.iv_close_dialog: //关闭
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 领取礼包的监听。
     */
    public void setReceiveListener(ReceiveListener listener) {
        // Set by the caller after newInstance; the listener is kept only in this field, not in the
        // arguments.
        this.listener = listener;
    }

    /**
     * 领取礼包的监听。
     */
    public interface ReceiveListener {
        /**
         * @param giftId 礼包id
         */
        void onReceive(CommonGiftBagDialog dialog, long giftId);
    }
}
