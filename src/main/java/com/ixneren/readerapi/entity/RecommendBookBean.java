/*
 * Response bean for a list of shelf books plus the time the data was returned. parseJson builds a
 * new instance from JSON text rather than filling this one.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.common.JsonUtils;
import com.common.libraries.util.WvLogger;

import java.util.List;

public class RecommendBookBean extends BaseBean {

    //返回数据的时间
    private long updatetime;
    //返回的数据
    private List<ShelfBook> data;

    public RecommendBookBean() {
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public List<ShelfBook> getData() {
        return data;
    }

    public void setData(List<ShelfBook> data) {
        this.data = data;
    }

    @Override
    public RecommendBookBean parseJson(String json) {
        // Returns null for null or empty input and for any parse exception, so callers must check
        // the result. The raw JSON is logged before the empty check.
        RecommendBookBean resBean = null;
        WvLogger.i4(this, "RecommendBookBean parseJson json is " + json);
        if (TextUtils.isEmpty(json))
            return resBean;
        try {
            resBean = JsonUtils.parseObject(json, RecommendBookBean.class);
        } catch (Exception e) {
            resBean = null;
            e.printStackTrace();
        }
        return resBean;
    }
}
