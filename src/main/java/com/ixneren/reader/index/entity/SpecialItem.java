/*
 * Plain holder for one editor's-pick entry, filled through setters. Getter names differ from the
 * setters: setText is read by getDescription, and setTargetUrl by getLinkUrl.
 */
package com.ixneren.reader.index.entity;

/**
 * 编辑推荐专区中的一项。
 */
public class SpecialItem {
    private int id;
    private String name;
    private String text;        // 描述文字
    private String imageUrl;
    /**
     * Read through getLinkUrl, the same getter name BannerEntity uses for its link.
     */
    private String targetUrl;   // 点击后跳转的链接

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
