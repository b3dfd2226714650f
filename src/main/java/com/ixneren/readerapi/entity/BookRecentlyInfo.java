/*
 * Holds recently read books in a LinkedHashMap keyed by book id, with a serializable bean of
 * display fields for each book. getMap returns the live map itself, so callers add, remove and
 * reorder entries on it directly. Every nested field is a String or an int, so the whole object
 * can be serialized.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 最近阅读：按加入顺序保存的书（键为书号），整体存在 CacheManager 的 "recently_read" 中。
 */
public class BookRecentlyInfo implements Serializable {
    /**
     * The map keeps insertion order, not access order: putting an existing id again keeps its old
     * position, so moving a book to the end needs a remove first.
     */
    private LinkedHashMap<String, BookRecentlyInfoBean> map = new LinkedHashMap<String, BookRecentlyInfoBean>();

    public LinkedHashMap<String, BookRecentlyInfoBean> getMap() {
        return map;
    }

    public static class BookRecentlyInfoBean implements Serializable {
        private String bookId;
        private String name;
        private String author;
        private String cover;
        private String summary;
        private String type;
        private int typeColor;
        private String words;
        /**
         * The getter for this field is named isHaveRead but returns this int unchanged, not a
         * boolean.
         */
        private int haveRead;

        public String getBookId() {
            return bookId;
        }

        public void setBookId(String bookId) {
            this.bookId = bookId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getTypeColor() {
            return typeColor;
        }

        public void setTypeColor(int typeColor) {
            this.typeColor = typeColor;
        }

        public String getWords() {
            return words;
        }

        public void setWords(String words) {
            this.words = words;
        }

        public int isHaveRead() {
            return haveRead;
        }

        public void setHaveRead(int haveRead) {
            this.haveRead = haveRead;
        }
    }
}
