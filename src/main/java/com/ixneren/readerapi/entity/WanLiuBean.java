/*
 * Holds a stats upload reply with no fields beyond the inherited code. parseJson returns a new
 * bean, or null when the text is empty or fails to parse.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;

/**
 * 统计上报（VamakerStatsRequest）的返回。
 */
public class WanLiuBean extends BaseBean {

    @Override
    public Object parseJson(String json) {
        WanLiuBean bean = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                bean = JsonUtils.parseObject(json, WanLiuBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bean;
    }
}
