/*
 * Response bean carrying an isred int and a dataTime string, filled by parsing JSON into a new
 * instance.
 */
package com.ixneren.readerapi.entity;

import com.ixneren.dbservice.common.JsonUtils;
import com.common.libraries.util.WvLogger;

public class RedDotBean extends BaseBean{

    private int isred;
    private String dataTime;

    public RedDotBean() {
    }

    public int getIsred() {
        return isred;
    }

    public void setIsred(int isred) {
        this.isred = isred;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    @Override
    public Object parseJson(String json) {
        RedDotBean redDotBean = null;
        // Unlike the other beans here, empty input is not screened before parsing. Any exception
        // is logged and gives a null result.
        try {
            redDotBean = JsonUtils.parseObject(json, RedDotBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            WvLogger.e2(this, "redDotBean JsonSyntaxException");
            redDotBean = null;
        }
        return redDotBean;
    }
}
