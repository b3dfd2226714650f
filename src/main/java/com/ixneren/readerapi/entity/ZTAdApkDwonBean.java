/*
 * A plain getter and setter holder; apkSize is a long, so files larger than 2 GB are held without
 * overflow.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * 已下载的推广 APK：文件名与大小，用来判断文件是否下载完整。
 */
public class ZTAdApkDwonBean implements Serializable {
    private String apkName;
    private long apkSize;

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }
}
