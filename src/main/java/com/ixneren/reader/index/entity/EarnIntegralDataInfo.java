/*
 * Describes one points-earning task, such as an ad, an app download or a comment, as a
 * serializable bean. earnType selects the task kind, and the static predicates each test one kind
 * code. getUnique derives a key that identifies the task by id for comment kinds and by download
 * URL otherwise. All fields default to 0 or null until set, and getUnique reads earnType, id and
 * downUrl, so those should be set before it is called.
 */
package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * 赚取积分相关Bean对象
 */
public class EarnIntegralDataInfo implements Serializable {
    /**
     * Fixed version number for Java serialization; serialized instances are checked against this
     * value when read back, so keep it unless the serialized form is meant to change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 广告id
     */
    private String advId;

    /**
     * 下载路径
     */
    private String downUrl;

    /**
     * 任务名称
     */
    private String earnName;

    /**
     * 任务类型（1-阅读计时奖励 2.下载APP 3.浏览并下载APP 4. 跳过视频文字类广告 5.文字留言 6.评论书本）
     */
    private int earnType;

    /**
     * 记录id
     */
    private int id;

    /**
     * 图片路径
     */
    private String logoUrl;

    /**
     * 视频缩略图片
     */
    private String videoBanne;

    /**
     * 文本类广告的主链接、视频类广告的传入参数
     */
    private String videoUrl;

    /**
     * 奖励积分数（跳过或播放完整广告获得奖励）
     */
    private int integral;

    /**
     * 安装后可获取的积分
     */
    private int azIntegral;

    /**
     * 任务内容种类（0-文本类广告 1-视频类广告）
     */
    private int earnContentType;

    /**
     * 任务时长（阅读任务时长、视频任务时长）
     */
    private int earnTimeLong;

    private String appSize;

    private String bak;

    private String packageName;

    private String appName;

    /**
     * 排序
     */
    private int idx;

    public String getAdvId() {
        return advId;
    }

    public void setAdvId(String advId) {
        this.advId = advId;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getEarnName() {
        return earnName;
    }

    public void setEarnName(String earnName) {
        this.earnName = earnName;
    }

    public int getEarnType() {
        return earnType;
    }

    public void setEarnType(int earnType) {
        this.earnType = earnType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getVideoBanne() {
        return videoBanne;
    }

    public void setVideoBanne(String videoBanne) {
        this.videoBanne = videoBanne;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public int getAzIntegral() {
        return azIntegral;
    }

    public void setAzIntegral(int azIntegral) {
        this.azIntegral = azIntegral;
    }

    public int getEarnContentType() {
        return earnContentType;
    }

    public void setEarnContentType(int earnContentType) {
        this.earnContentType = earnContentType;
    }

    public int getEarnTimeLong() {
        return earnTimeLong;
    }

    public void setEarnTimeLong(int earnTimeLong) {
        this.earnTimeLong = earnTimeLong;
    }

    public String getAppSize() {
        return appSize;
    }

    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }

    public String getBak() {
        return bak;
    }

    public void setBak(String bak) {
        this.bak = bak;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    /**
     * Each of these predicates tests one literal code: 1 skip, 2 download, 3 download-and-open, 4
     * skip ad, 5 post comment, 6 post book comment. Any other value, such as 0 or 7, matches none
     * of them. They take the code as a parameter, so callers can test a raw earnType without an
     * instance.
     */
    public static boolean isSkip(int earnType) {
        return earnType == 1;
    }

    public static boolean isDownLoad(int earnType) {
        return earnType == 2;
    }

    public static boolean isDownLoadOpen(int earnType) {
        return earnType == 3;
    }

    public static boolean isSkipAd(int earnType) {
        return earnType == 4;
    }

    public static boolean isPostComment(int earnType) {
        return earnType == 5;
    }

    public static boolean isPostBookComment(int earnType) {
        return earnType == 6;
    }


    /**
     * For earnType 5 or 6 the key is the record id, so id 42 gives "42". Every other type uses the
     * download URL, and because of string concatenation a null downUrl becomes the text "null"
     * rather than a null key.
     */
    public String getUnique() {
        return isPostComment(earnType) || isPostBookComment(earnType)
                ? String.valueOf(getId()) : "" + getDownUrl();
    }

    @Override
    public String toString() {
        // Lists every field by name for logging, quoting string fields; null strings print as
        // null.
        return "EarnIntegralDataInfo{" +
                "advId='" + advId + '\'' +
                ", downUrl='" + downUrl + '\'' +
                ", earnName='" + earnName + '\'' +
                ", earnType=" + earnType +
                ", id=" + id +
                ", logoUrl='" + logoUrl + '\'' +
                ", videoBanne='" + videoBanne + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", integral=" + integral +
                ", azIntegral=" + azIntegral +
                ", earnContentType=" + earnContentType +
                ", earnTimeLong=" + earnTimeLong +
                ", appSize='" + appSize + '\'' +
                ", bak='" + bak + '\'' +
                ", packageName='" + packageName + '\'' +
                ", appName='" + appName + '\'' +
                ", idx=" + idx +
                '}';
    }
}
