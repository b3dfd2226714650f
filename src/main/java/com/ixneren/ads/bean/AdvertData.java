/*
 * Serializable ad record that also implements IBook, so code written against IBook can handle an
 * ad like any other entry. It carries the ad's ids, third-party code, URLs, text, type and show or
 * click limits as plain fields with getters and setters. It also holds runtime state: request
 * time, an extra payload, visibility, an error flag and a list position. The IBook methods return
 * fixed values, except getBookImg, which resolves image paths that are not absolute.
 */
package com.ixneren.ads.bean;

import android.text.TextUtils;

import com.ixneren.dbservice.entity.IBook;
import com.ixneren.readerapi.network.UrlManager;

import java.io.Serializable;

public class AdvertData implements IBook, Serializable {
    /**
     * Named type codes. No constant exists for 3 or for 5 to 8, so a new code needs its own
     * constant here.
     */
    public static final int AD_TYPE_IMAGE = 0;
    public static final int AD_TYPE_IMAGE_TEXT = 1;
    public static final int AD_TYPE_TEXT = 2;
    public static final int AD_TYPE_SDK = 4;
    public static final int AD_TYPE_URL = 9;
    private int id;
    /**
     * adId (int) and advId (String) are separate fields with separate setters; setting one never
     * fills the other.
     */
    private int adId;           //广告id
    private String advId;       //广告id
    private String sdkId;       //第三方广告代码
    private String quoteUrl;
    private String iconUrl;
    private String imageUrl;
    private String adName;
    private String adText;
    private int adUrlType;
    private int adType;
    private int maxClick;
    private int showTime;
    private int carouselTime;
    private int showChapterCount;
    private boolean isLimitShow;
    private boolean isLimitClick;

    private long requestTime;   //请求时间
    /**
     * Java serialization writes every non-transient field, so extra must be null or Serializable
     * when this object is serialized; otherwise a NotSerializableException is thrown.
     */
    private Object extra;       //广告extra数据
    private boolean visiable;     //广告是否可见
    /**
     * Starts false and changes only through setError.
     */
    private boolean isError = false;

    /**
     * These fields and the two video fields below are left out of toString, so they never appear
     * in its output.
     */
    private int cyynum;

    public int getCyynum() {
        return cyynum;
    }

    public void setCyynum(int cyynum) {
        this.cyynum = cyynum;
    }

    private int videoAdSet;
    private int videoAdRate;

    public int getVideoAdSet() {
        return videoAdSet;
    }

    public void setVideoAdSet(int videoAdSet) {
        this.videoAdSet = videoAdSet;
    }

    public int getVideoAdRate() {
        return videoAdRate;
    }

    public void setVideoAdRate(int videoAdRate) {
        this.videoAdRate = videoAdRate;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public String getAdvId() {
        return advId;
    }

    public void setAdvId(String advId) {
        this.advId = advId;
    }

    public String getSdkId() {
        return sdkId;
    }

    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    public String getQuoteUrl() {
        return quoteUrl;
    }

    public void setQuoteUrl(String quoteUrl) {
        this.quoteUrl = quoteUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getAdText() {
        return adText;
    }

    public void setAdText(String adText) {
        this.adText = adText;
    }

    public int getAdUrlType() {
        return adUrlType;
    }

    /**
     * The clickType argument is stored in adUrlType; no other field changes.
     */
    public void setAdUrlType(int clickType) {
        this.adUrlType = clickType;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getMaxClick() {
        return maxClick;
    }

    public void setMaxClick(int maxClick) {
        this.maxClick = maxClick;
    }

    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    public int getCarouselTime() {
        return carouselTime;
    }

    public void setCarouselTime(int carouselTime) {
        this.carouselTime = carouselTime;
    }

    public int getShowChapterCount() {
        return showChapterCount;
    }

    public void setShowChapterCount(int showChapterCount) {
        this.showChapterCount = showChapterCount;
    }

    public boolean isLimitShow() {
        return isLimitShow;
    }

    public void setLimitShow(boolean limitShow) {
        isLimitShow = limitShow;
    }

    public boolean isLimitClick() {
        return isLimitClick;
    }

    public void setLimitClick(boolean limitClick) {
        isLimitClick = limitClick;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public boolean isVisiable() {
        return visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }

    @Override
    public int getSort() {
        // Every ad reports the same sort key, so ordering by this value cannot tell ads apart.
        return 0;
    }

    @Override
    public String getBookImg() {
        // A stored path is routed through UrlManager.getShelfAdImageUrl only when sdkId is empty
        // and imageUrl is non-empty and lacks the "http" prefix. For example, "a.png" with no
        // sdkId goes through the helper; the same path with an sdkId set, or any value starting
        // with "http", is returned as is.
        return TextUtils.isEmpty(getSdkId()) && !TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http")
                ? UrlManager.getShelfAdImageUrl(imageUrl) :
                imageUrl;
    }

    @Override
    public String getPinYinHeadChar() {
        // IBook callers receive null here and for getLastReadTime, so they must handle null for
        // ads.
        return null;
    }

    @Override
    public Long getLastReadTime() {
        return null;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public boolean isError() {
        return isError;
    }

    /**
     * Set only through setBookLocation; it stays at the int default of 0 until then.
     */
    private int bookLocation ;    //广告在书架第几个位置

    public int getBookLocation() {
        return bookLocation;
    }

    public void setBookLocation(int bookLocation) {
        this.bookLocation = bookLocation;
    }

    @Override
    public String toString() {
        // Built by hand, so a new field appears here only if it is appended explicitly.
        return "AdvertData{"
                + "id=" + id
                + ", adId=" + adId
                + ", advId='" + advId + '\''
                + ", sdkId='" + sdkId + '\''
                + ", quoteUrl='" + quoteUrl + '\''
                + ", iconUrl='" + iconUrl + '\''
                + ", imageUrl='" + imageUrl + '\''
                + ", adName='" + adName + '\''
                + ", adText='" + adText + '\''
                + ", adUrlType=" + adUrlType
                + ", adType=" + adType
                + ", maxClick=" + maxClick
                + ", showTime=" + showTime
                + ", carouselTime=" + carouselTime
                + ", showChapterCount=" + showChapterCount
                + ", isLimitShow=" + isLimitShow
                + ", isLimitClick=" + isLimitClick
                + ", requestTime=" + requestTime
                + ", extra=" + extra
                + ", visiable=" + visiable
                + ", isError=" + isError
                + ", bookLocation=" + bookLocation
                + '}';
    }

}
