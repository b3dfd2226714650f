/*
 * Has getters only, with no constructor or setters, so inside this class every field keeps its
 * default of null or zero unless it is set by field-level access.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * 书架更新检查中一本书的结果。
 */
public class BookUpdateInfo implements Serializable {
    private String bookId;
    private String firstChapter;
    private String lastChapter;
    private int count;
    private int status;
    private int buyout;

    public String getBookId() {
        return bookId;
    }

    public String getFirstChapter() {
        return firstChapter;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public int getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }

    public int getBuyout() {
        return buyout;
    }
}
