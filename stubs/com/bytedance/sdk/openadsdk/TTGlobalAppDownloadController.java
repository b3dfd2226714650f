// Stand-in for the ByteDance (Pangle) ad SDK: the stand-in starts no download, so there is none to change.
package com.bytedance.sdk.openadsdk;

public class TTGlobalAppDownloadController {

    public void changeDownloadStatus(int status, long downloadId) {
    }

    public void removeDownloadTask(long downloadId) {
    }
}
