/*
 * One entry of a category grid. Its group type is fixed in the constructor and cannot change, and
 * the rest is set field by field. Getters use other names than the setters: setName is read by
 * getTitle, setTagName by getClassifyType, setActionUrl by getTargetUrl and setImg by getImageUrl.
 */
package com.ixneren.reader.index.entity;

/**
 * 书库分类中的一项。type 为所属分组的类型（-1 表示分组间的空白行）。
 */
public class StackItem {
    private final int type;
    private int id;
    private String name;
    private int tagName;        // 角标类型（1-3 显示角标）
    private String actionUrl;   // 点击后跳转的链接
    private String img;
    private int position;       // 在所属分组内的序号

    public StackItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getClassifyType() {
        return tagName;
    }

    public void setTagName(int tagName) {
        this.tagName = tagName;
    }

    public String getTargetUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getImageUrl() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setPosition(int position) {
        // position has no getter in this class.
        this.position = position;
    }
}
