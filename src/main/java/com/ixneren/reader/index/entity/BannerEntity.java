/*
 * Plain holder for one banner image, filled through setters and read through getters that use
 * other names. actionUrl is read by getLinkUrl, title by getTitle or getName, position by
 * getPosition or getIndex, and boardType by getBannerType.
 */
package com.ixneren.reader.index.entity;

/**
 * 专区中的一张Banner图（小图、大图或轮播图）。
 */
public class BannerEntity {
    private int id;
    private String imageUrl;    // 图片地址
    private String actionUrl;   // 点击后跳转的链接
    private String title;       // 所属专区的标题
    private int position;       // 在同一专区内的序号
    /**
     * Read back through getBannerType(), since this class has no getter named getBoardType.
     */
    private BoardType boardType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 同 {@link #getTitle()}。
     */
    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    /**
     * 同 {@link #getPosition()}。
     */
    public int getIndex() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public BoardType getBannerType() {
        return boardType;
    }

    public void setBoardType(BoardType boardType) {
        this.boardType = boardType;
    }
}
