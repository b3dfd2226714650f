/*
 * Asks for confirmation before removing a shelf book, with a check box whose state is passed to
 * DeleteConfirmListener.onConfirm. The cancel button, back and an outside tap all end in
 * listener.onCancel, and both buttons and the check box log events. The listener is held only in a
 * field, set by newInstance and nulled in onDestroy.
 */
package com.ixneren.reader.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixneren.reader.ui.view.BaseDialog;
import com.mianfeia.book.R;

public class DeleteShelfBookDialog extends BaseDialog implements View.OnClickListener {
    private DeleteConfirmListener listener;
    private CheckBox checkBox;

    public static DeleteShelfBookDialog newInstance(DeleteConfirmListener listener) {
        DeleteShelfBookDialog dialog = new DeleteShelfBookDialog();
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        checkBox = (CheckBox) findViewInContent(R.id.ygz_common_bottom_check);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Logged on every toggle, whether it was checked or unchecked.
                logEvent("2001", "1-70", "");
            }
        });
        findViewInContent(R.id.ygz_common_bottom_cancel).setOnClickListener(this);
        findViewInContent(R.id.ygz_common_bottom_sure).setOnClickListener(this);
    }

    private void setListener(DeleteConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ygz_shelf_delete_book_dialog_layout;
    }

    /**
     * Back or outside-tap cancels report onCancel, the same as the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ygz_common_bottom_cancel:
                // dismiss() doesn't go through onCancel, so the cancel callback has to be raised
                // here explicitly.
                dismiss();
                logEvent("2001", "1-71", "");
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.ygz_common_bottom_sure:
                logEvent("2001", "1-72", "");
                // Confirm is skipped if the listener or the check box is missing, but the dialog
                // still closes.
                if (listener != null && checkBox != null) {
                    listener.onConfirm(checkBox.isChecked());
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the caller's listener so the destroyed dialog no longer holds a reference to it.
        listener = null;
    }
}
