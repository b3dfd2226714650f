/*
 * Holds one search suggestion or history entry: the keyword to search with, the text to show
 * (SearchHistoryLayout chips display displayText), a type meant to be one of the TYPE_ constants,
 * and an extra int. The setters accept any value without checks, and unset strings stay null.
 */
package com.ixneren.reader.search;

public class SearchItem {

    public static final int TYPE_HINT = 0;
    public static final int TYPE_BOOK = 1;
    public static final int TYPE_AUTHOR = 2;
    public static final int TYPE_CATEGORY = 3;
    public static final int TYPE_OTHER = 4;

    private String keyword; // 搜索关键词
    private String displayText; // 显示名字
    private int type;
    private int extra;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }
}
