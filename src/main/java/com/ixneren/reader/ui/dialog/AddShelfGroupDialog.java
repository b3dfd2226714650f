/*
 * Dialog that asks for a shelf group name, checks it against the database service and saves a new
 * group. The cancel button dismisses and calls onCancel; the other button validates the name and,
 * on success, dismisses and passes the new group id to onProgress. The listener is a plain field
 * set in newInstance and cleared in onDestroy, so no callback fires after destruction.
 */
package com.ixneren.reader.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BaseDialog;
import com.mianfeia.book.R;

/**
 * 添加书架分类：名称不能为空、不能重名，保存后把分类 id 交给回调（选中的书移进去）
 */
public class AddShelfGroupDialog extends BaseDialog implements View.OnClickListener {
    private DownloadListener callback;
    private EditText nameEdit;

    public static AddShelfGroupDialog newInstance(DownloadListener callback) {
        AddShelfGroupDialog dialog = new AddShelfGroupDialog();
        dialog.callback = callback;
        return dialog;
    }

    @Override
    protected void initContent(Bundle args) {
        nameEdit = (EditText) findViewInContent(R.id.add_group_name_view);
        findViewInContent(R.id.ygz_common_bottom_cancel).setOnClickListener(this);
        findViewInContent(R.id.ygz_common_bottom_sure).setOnClickListener(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_add_shelf_group_layout;
    }

    @Override
    public void onClick(View v) {
        // Any click not on cancel is handled as confirm.
        if (v.getId() == R.id.ygz_common_bottom_cancel) {
            dismiss();
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        // Trimmed, so a name of only spaces counts as empty and is rejected with a toast.
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(R.string.txt_group_name_notnull);
            return;
        }
        // Any exception from the database service is only printed; the dialog stays open and no
        // callback runs.
        try {
            if (GlobalApp.getDbService().hasGroupName(name)) {
                ToastUtil.showToast(R.string.txt_group_name_notrepeat);
                return;
            }
            // One timestamp serves as both the group id string and the time value, e.g. 12345
            // gives id "12345" and time 12345.
            long now = System.currentTimeMillis();
            ShelfBookGroup group = new ShelfBookGroup(String.valueOf(now), name, now);
            GlobalApp.getDbService().saveGroup(JsonUtils.toJson(group));
            dismiss();
            if (callback != null) {
                callback.onProgress(group.getGroupId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callback = null;
    }
}
