/*
 * Mutable holder for one API ad, filled field by field through setters and add calls. Three lists
 * start empty and grow only through add calls: images, show-tracking URLs and click-tracking URLs.
 * Getters hand out the live lists themselves, so whatever a caller removes from one is gone from
 * the ad. Source, app name, package name, phone number and button text have setters but no getters
 * in this class.
 */
package com.ixneren.ads.ttapi;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad returned by the HTTP API: its creative and the tracking URLs to fire on show and click.
 */
public class TtApiAd {

    /**
     * Read back through getId, while the setter is setAdId.
     */
    private String adId;
    private int creativeType;
    private int interactionType;
    private int imageMode;
    /**
     * Starts as an empty list, so getImageUrl and addImageUrl never meet a null list.
     */
    private List<String> imageList = new ArrayList<>();
    private List<String> showUrls = new ArrayList<>();
    private List<String> clickUrls = new ArrayList<>();
    private String targetUrl;
    private String downloadUrl;
    private String title;
    private String description;
    private String source;
    private String appName;
    private String packageName;
    private String phoneNum;
    private String buttonText;
    private String iconUrl;

    /**
     * Returns adId; the getter and setter names differ (getId versus setAdId).
     */
    public String getId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public int getCreativeType() {
        return creativeType;
    }

    public void setCreativeType(int creativeType) {
        this.creativeType = creativeType;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public void setInteractionType(int interactionType) {
        this.interactionType = interactionType;
    }

    public int getImageMode() {
        return imageMode;
    }

    public void setImageMode(int imageMode) {
        this.imageMode = imageMode;
    }

    /**
     * Appends in call order, keeping duplicates and nulls as given; the first URL added is the one
     * getImageUrl returns.
     */
    public void addImageUrl(String url) {
        imageList.add(url);
    }

    /**
     * The first image, or null when the ad has none.
     */
    public String getImageUrl() {
        return imageList.isEmpty() ? null : imageList.get(0);
    }

    /**
     * Returns the live list, so changing it also changes what getImageUrl returns.
     */
    public List<String> getImageList() {
        return imageList;
    }

    /**
     * Appends to the same list getShowUrls hands out.
     */
    public void addShowUrl(String url) {
        showUrls.add(url);
    }

    /**
     * The live list: TTApiClient.reportUrls empties it as it fires each URL, so a show is reported once.
     */
    public List<String> getShowUrls() {
        return showUrls;
    }

    public void addClickUrl(String url) {
        clickUrls.add(url);
    }

    /**
     * Returns the live list, not a copy; changes made through it stay on this ad.
     */
    public List<String> getClickUrls() {
        return clickUrls;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Write-only here: this class has no getter for source.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
