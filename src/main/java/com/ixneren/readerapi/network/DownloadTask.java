package com.ixneren.readerapi.network;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * One file download run by DownloadManager: the thread saves the URL with FileDownloader and then
 * frees its slot in the manager.
 */
public class DownloadTask extends Thread {
    private final Context context;
    private final String url;
    private final String uuid = UUID.randomUUID().toString();

    public DownloadTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void run() {
        try {
            FileDownloader.downloadFile(url);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DownloadManager.getInstance(context).onTaskFinished();
        }
    }
}
