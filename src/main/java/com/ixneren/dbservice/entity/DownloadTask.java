/*
 * Mutable request with public fields; the chapter list starts empty, and id stays null until
 * ChapterDownloadTask.loadFromDownloadTask assigns one.
 */
package com.ixneren.dbservice.entity;

import java.util.ArrayList;

/**
 * 一本书的一次章节下载请求。
 */
public class DownloadTask {

    public Long id;
    public String bookId;
    public String bookName;
    public ArrayList<Chapter> needDownloadChapters = new ArrayList<Chapter>();
    public int totalNeedChapterCount;
    public boolean isDownloadAllFreeChapters;
    public int forceDownloadChapterCount;
    /** 已并入书籍的下载会话 */
    public boolean mConsumed;

    public DownloadTask(String bookId, String bookName) {
        this.bookId = bookId;
        this.bookName = bookName;
    }

    public String getBookId() {
        return bookId;
    }

    public ArrayList<Chapter> getNeedDownloadChapters() {
        return needDownloadChapters;
    }

    public void setNeedDownloadChapters(ArrayList<Chapter> needDownloadChapters) {
        // Stores the given list itself rather than a copy, so the caller and the task share it.
        this.needDownloadChapters = needDownloadChapters;
    }
}
