/*
 * Holds a version check reply. code has a setter but no getter, while isUpdate, type, url and
 * versionInfo can each be read and written.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * 版本检查的结果。type 为 2 时是强制升级。
 */
public class VersionInfo implements Serializable {
    private int code;
    /**
     * An int flag rather than a boolean; this class gives no meaning to its values.
     */
    private int isUpdate;
    private int type;
    private String url;
    private String versionInfo;


    public void setCode(int code) {
        this.code = code;
    }

    public int getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(int isUpdate) {
        this.isUpdate = isUpdate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }
}
