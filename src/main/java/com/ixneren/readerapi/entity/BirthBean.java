/*
 * Declares no fields and only turns JSON into a new instance through JsonUtils, returning null for
 * null or empty input.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;

//出生日期类
public class BirthBean extends BaseBean {

	@Override
	public Object parseJson(String json) {
		BirthBean t = null;
		if (!TextUtils.isEmpty(json)) {
			t = JsonUtils.parseObject(json, BirthBean.class);
		}
		return t;
	}

}
