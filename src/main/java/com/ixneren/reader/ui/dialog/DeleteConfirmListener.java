package com.ixneren.reader.ui.dialog;

/**
 * 删除确认对话框的回调
 */
public interface DeleteConfirmListener {
    /**
     * @param deleteSrc 是否同时删除源文件
     */
    void onConfirm(boolean deleteSrc);

    void onCancel();
}
