/*
 * Wraps an AccountData payload and builds instances of itself from JSON through JsonUtils.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.AccountData;
import com.common.libraries.util.WvLogger;

public class AccountBean extends BaseBean{
	
	private AccountData data;

	public AccountData getData() {
		return data;
	}

	public void setData(AccountData data) {
		this.data = data;
	}

	
	public AccountBean(){
		
	}
	
	/**
	 * Returns a new bean, or null for null or empty input. The JSON is logged first, and any
	 * exception from JsonUtils.parseObject reaches the caller.
	 */
	@Override
	public AccountBean parseJson(String json) {
		AccountBean t = null;
		if (!TextUtils.isEmpty(json)) {
			WvLogger.i4(this, "AccountBean json is " + json);
			t = JsonUtils.parseObject(json, AccountBean.class);
		}
		return t;
	}

}
