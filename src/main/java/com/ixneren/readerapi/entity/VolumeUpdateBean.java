/*
 * Response bean holding an isUpdate int and an updatetime long, parsed from JSON into a fresh
 * instance.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;
import com.common.libraries.util.WvLogger;

public class VolumeUpdateBean extends BaseBean {
    private int isUpdate;
    private long updatetime;

    public int getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(int isUpdate) {
        this.isUpdate = isUpdate;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    @Override
    public Object parseJson(String json) {
        VolumeUpdateBean volumeUpdateBean = null;
        // The JSON is logged only when it is non-empty. Null or empty input, like a parse
        // exception, makes parseJson return null, so callers cannot tell the two cases apart from
        // the result.
        if (!TextUtils.isEmpty(json)) {
            WvLogger.i4(this, "VolumeUpdateBean json is " + json);
            try {
                volumeUpdateBean = JsonUtils.parseObject(json, VolumeUpdateBean.class);
            } catch (Exception e) {
                e.printStackTrace();
                volumeUpdateBean = null;
            }
        }
        return volumeUpdateBean;
    }
}
