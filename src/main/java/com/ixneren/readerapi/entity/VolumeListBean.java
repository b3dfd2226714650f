/*
 * Parses a catalog reply into a bean that holds an error code string, a message and the list of
 * volumes.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;

import java.util.List;

/**
 * 目录接口的返回：error_code 为 "0" 表示成功。
 */
public class VolumeListBean extends BaseBean {
    private String error_code;
    private String errorMsg;
    private List<Volume> list;

    public String getError_code() {
        return error_code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<Volume> getList() {
        return list;
    }

    @Override
    public VolumeListBean parseJson(String json) {
        VolumeListBean bean = null;
        // Null or empty input skips parsing. That case and any parse exception both return null,
        // so callers must check for null. The receiver is never filled; a separate bean is
        // returned.
        if (!TextUtils.isEmpty(json)) {
            try {
                bean = JsonUtils.parseObject(json, VolumeListBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bean;
    }
}
