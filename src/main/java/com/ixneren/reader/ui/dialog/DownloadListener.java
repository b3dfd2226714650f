/*
 * Download callbacks on top of the delete-confirm ones; onConfirm forwards its flag to onComplete.
 */
package com.ixneren.reader.ui.dialog;

public interface DownloadListener extends DeleteConfirmListener {
    void onProgress(String text);

    void onComplete(boolean downLoadSucess);

    default void onConfirm(boolean deleteSrc) { onComplete(deleteSrc); }
}
