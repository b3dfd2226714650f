/*
 * Listening response with no fields of its own. parseJson returns a new instance built by
 * JsonUtils.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

/**
 * 听书接口的返回。
 */
public class ListenBookBean extends BaseBean {

    @Override
    public Object parseJson(String json) {
        return JsonUtils.parseObject(json, ListenBookBean.class);
    }
}
