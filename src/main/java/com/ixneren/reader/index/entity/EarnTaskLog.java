/*
 * Task log entry built with four setters for user id, slot number, ad type and task type. It has
 * no getters, so the values are read only by serializing the whole object.
 */
package com.ixneren.reader.index.entity;

/**
 * 广告任务日志（Gson 序列化后加密上报）：advertNo 为广告位编号，adType 为广告类型，etype 为任务类型。
 */
public class EarnTaskLog {
    private int uid;
    private String advertNo;
    private int adType;
    private int etype;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setAdvertNo(String advertNo) {
        this.advertNo = advertNo;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setEtype(int etype) {
        this.etype = etype;
    }
}
