/*
 * Holds a list of BookUpdateInfo items and parses itself from JSON through JsonUtils.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;

import java.util.List;

/**
 * 获取更新的书本状态的bean类
 */
public class BookUpdateBean extends BaseBean {
	
	/**
	 * Package-private, so code in the same package can read or replace it without the accessors.
	 */
	List<BookUpdateInfo> data;

	public List<BookUpdateInfo> getData() {
		return data;
	}

	public void setData(List<BookUpdateInfo> data) {
		this.data = data;
	}

	/**
	 * Returns null for null or empty JSON; any JsonUtils exception propagates to the caller.
	 */
	@Override
	public Object parseJson(String json) {
		Object t = null;
		if (!TextUtils.isEmpty(json)) {
			t = JsonUtils.parseObject(json, BookUpdateBean.class);
		}
		return t;
	}

}
