/*
 * Mutable bean for one search suggestion; until a setter runs, type is 0 and both strings are
 * null, so callers must fill all three fields.
 */
package com.ixneren.reader.search;

/**
 * 搜索联想词：text 为显示的文字，type 为 1 书籍、2 作者、3 分类，targetId 为对应的书号、作者或分类。
 */
public class SearchMindItem {
    private String targetId;
    private String text;
    private int type;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
