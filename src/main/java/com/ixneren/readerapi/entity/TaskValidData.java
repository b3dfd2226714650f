/*
 * Response bean wrapping a list of EarnReadTimeData entries parsed from JSON.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.common.libraries.util.WvLogger;

import java.util.List;

public class TaskValidData extends BaseBean{
    /**
     * Package-private rather than private, so classes in this package can read it without the
     * getter.
     */
    List<EarnReadTimeData> data;

    public List<EarnReadTimeData> getData() {
        return data;
    }

    public void setData(List<EarnReadTimeData> data) {
        this.data = data;
    }

    @Override
    public Object parseJson(String json) {
        TaskValidData resBean = null;
        // Null or empty input skips both logging and parsing and returns null. On failure, the
        // exception is logged at debug level instead of being printed.
        if (!TextUtils.isEmpty(json)){
            WvLogger.d(this,"TaskValidData json is " + json);
            // As in the other beans, a parse exception is caught and yields null.
            try {
                resBean = JsonUtils.parseObject(json, TaskValidData.class);
            } catch (Exception e) {
                WvLogger.d(this, "TaskValidData parse failed: " + e);
            }
        }
        return resBean;
    }
}
