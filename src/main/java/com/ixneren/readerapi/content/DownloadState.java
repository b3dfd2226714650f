/*
 * A plain holder with public fields; the getters just read max and process and do no range
 * checking.
 */
package com.ixneren.readerapi.content;

/**
 * 一本书的下载进度：已下载章节数 process，总章节数 max。
 */
public class DownloadState {
    public String bookId;
    public int max;
    public int process;

    public int getMax() {
        return max;
    }

    public int getProcess() {
        return process;
    }
}
