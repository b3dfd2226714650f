/*
 * Plain holder for one tag, filled through setters. id and position are write-only here, while the
 * link, name and image URL have getters.
 */
package com.ixneren.reader.index.entity;

/**
 * 标签专区中的一个标签（文字标签或图片标签）。
 */
public class TagItem {
    private int id;
    private String url;         // 点击后跳转的链接
    private String name;
    private String imageUrl;
    private int position;

    public void setId(int id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
