/*
 * Mutable holder for one download's state: an int progress, a status, and downloaded and total
 * byte counts. Each is set on its own, with no check that they agree.
 */
package com.ixneren.readerapi.entity;

import com.ixneren.dbservice.common.DownloadingConstants;

public class DownloadInfo {
    protected int progress;

    /**
     * A new instance starts in NONE until setStatus is called, while progress and the byte counts
     * start at zero.
     */
    protected DownloadingConstants.DownloadStatus status = DownloadingConstants.DownloadStatus.NONE;

    private long downloadedBytes;
    private long totalBytes;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public DownloadingConstants.DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadingConstants.DownloadStatus status) {
        this.status = status;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }
}
