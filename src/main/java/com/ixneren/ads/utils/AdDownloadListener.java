package com.ixneren.ads.utils;

/**
 * Progress of one FileDownloader download. Every path is the local file being written.
 */
public interface AdDownloadListener {

    void onDownloadStart(String filePath, long fileLength);

    void onDownloadProgress(String filePath, int progress);

    void onDownloadSuccess(String filePath);

    void onDownloadFailed(String filePath);
}
