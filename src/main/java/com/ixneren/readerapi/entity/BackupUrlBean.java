/*
 * Wraps a BackUpUrlData payload that is parsed from JSON.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;

public class BackupUrlBean extends BaseBean{
	
	
	private BackUpUrlData data;

	public BackUpUrlData getData() {
		return data;
	}

	public void setData(BackUpUrlData data) {
		this.data = data;
	}

	public BackupUrlBean(){
		
	}
	/**
	 * Gives null for null or empty input, and also, after printing the stack trace, when JsonUtils
	 * throws; otherwise it returns a new instance.
	 */
	@Override
	public BackupUrlBean parseJson(String json) {
		BackupUrlBean t = null;
		if(TextUtils.isEmpty(json)){
			return t;
		}
		
		try{
			t = JsonUtils.parseObject(json, BackupUrlBean.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return t;
	}

}
