/*
 * Holds a map of ad entries keyed by string; parseJson logs the raw text and returns a new
 * instance built by JsonUtils, or null for null or empty input.
 */
package com.ixneren.ads.bean;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;
import com.common.libraries.util.WvLogger;

import java.util.HashMap;
import java.util.Map;

public class AdConfigBean extends BaseBean {

    private final String TAG = AdConfigBean.class.getSimpleName();
    private Map<String, ADBean> data = new HashMap<>();

    @Override
    public Object parseJson(String json) {
        WvLogger.i3(TAG, "网络请求广告代码Id: " + json);
        if (null != json && !json.isEmpty()) {
            return JsonUtils.parseObject(json, AdConfigBean.class);
        }
        return null;
    }

    public Map<String, ADBean> getData() {
        return data;
    }

}
