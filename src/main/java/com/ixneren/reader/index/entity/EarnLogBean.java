/*
 * Serializable record of one points earning, built through setters. Only the app name or link and
 * the type can be read back, because earnId and createTime have setters but no getters here.
 */
package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * 一次赚取积分的记录（按日期缓存，用于判断某个任务今天是否已完成）。
 */
public class EarnLogBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int earnId;
    private String earnApkName; // 应用名或任务链接
    private int etype;
    private String createTime;

    public void setEarnId(int earnId) {
        this.earnId = earnId;
    }

    public String getEarnApkName() {
        return earnApkName;
    }

    public void setEarnApkName(String earnApkName) {
        this.earnApkName = earnApkName;
    }

    public int getEtype() {
        return etype;
    }

    public void setEtype(int etype) {
        this.etype = etype;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
