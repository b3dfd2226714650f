package com.ixneren.reader.ui.dialog;

public interface DownloadListener2 {
    void onProgress(String text);

    void onComplete(boolean downLoadSucess);
    void onCancel();
}
