/*
 * Holds one home-page section's display settings (type, titles, "more" link, visibility, count and
 * extra data) as a plain mutable bean, whose identity is defined only by id so that instances can
 * be deduplicated in hash-based collections.
 */
package com.ixneren.reader.index.entity;

/**
 * 一个item的描述实体
 */
public class BoardItem {
    private int id;                 // 每个专区唯一标识
    private BoardType type;         // 每个专区的类型
    private String title;           // 专区标题
    private String subtitle;        // 专区子标题
    private String moreUrl;         // “更多”点击后要加载url
    private boolean visible;        // 此专区是否可用
    private int count;              // 数量
    private String extra;            // 额外的数据

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BoardType getType() {
        return type;
    }

    public void setType(BoardType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public void setMoreUrl(String moreUrl) {
        this.moreUrl = moreUrl;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at id: two items with id 7 are equal even if their titles or types
        // differ, and null or any other class yields false through instanceof.
        if (o instanceof BoardItem) {
            return ((BoardItem) o).getId() == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returns id directly, so equal items always share a hash code, which keeps hashCode
        // consistent with equals.
        return id;
    }
}
