/*
 * Holds a time string, an apk name and a nested list of the same type. One JSON object can
 * therefore carry a list of entries, each with its own dataTime and earnApkName.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;

import java.util.List;

public class EarnIntegralAddBean extends BaseBean {
	private String dataTime;
	private String earnApkName;
	private List<EarnIntegralAddBean> list;
	public String getDataTime() {
		return dataTime;
	}
	public void setDataTime(String dataTime) {
		this.dataTime = dataTime;
	}
	public String getEarnApkName() {
		return earnApkName;
	}
	public void setEarnApkName(String earnApkName) {
		this.earnApkName = earnApkName;
	}

	public List<EarnIntegralAddBean> getList() {
		return list;
	}
	public void setList(List<EarnIntegralAddBean> list) {
		this.list = list;
	}
	/**
	 * Returns null for null or empty input; otherwise it returns JsonUtils' result, and any
	 * exception from JsonUtils reaches the caller.
	 */
	@Override
	public Object parseJson(String json) {
		EarnIntegralAddBean t = null;
		if (!TextUtils.isEmpty(json)) {
			t = JsonUtils.parseObject(json, EarnIntegralAddBean.class);
		}
		return t;
	}
}
