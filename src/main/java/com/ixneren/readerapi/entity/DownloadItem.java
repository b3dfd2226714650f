/*
 * A read-only snapshot: four fields with getters only. The byte counts are longs, so sizes above 2
 * GB fit, and the state codes are plain ints that are not checked here.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * 一个 APK 下载的进度：已下载与总字节数、包名、状态（1 下载中，2 暂停，4 已完成，5 等待中）。
 */
public class DownloadItem implements Serializable {
    private long downloaded;
    private long size;
    private String packageName;
    private int downloadState;

    public long getDownloaded() {
        return downloaded;
    }

    public long getSize() {
        return size;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getDownloadState() {
        return downloadState;
    }
}
