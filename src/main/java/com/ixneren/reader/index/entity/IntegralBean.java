/*
 * Reading-points response with no fields of its own. parseJson returns a new instance built by
 * JsonUtils.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

/**
 * 阅读获得积分接口的返回。
 */
public class IntegralBean extends BaseBean {

    @Override
    public Object parseJson(String json) {
        return JsonUtils.parseObject(json, IntegralBean.class);
    }
}
