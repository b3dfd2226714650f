/*
 * Placeholder shelf cell with no content: no image or pinyin initials, a sort value of 0 and a
 * last read time of 0.
 */
package com.ixneren.dbservice.entity;

/**
 * 分组中"添加书籍"的一格。
 */
public class AddShelfData implements IBook {

    @Override
    public String getBookImg() {
        return null;
    }

    @Override
    public String getPinYinHeadChar() {
        return null;
    }

    @Override
    public int getSort() {
        return 0;
    }

    @Override
    public Long getLastReadTime() {
        return 0L;
    }
}
