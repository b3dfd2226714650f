/*
 * Sends a request whose entire address, name and birthday included, comes from
 * UrlManager.getBirthday, so the path is empty and no form or query parameters are added.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.common.libraries.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class BirthdayRequest extends UrlRequest {


    public BirthdayRequest(String name , String birthday) {
        super(UrlManager.getBirthday(name,birthday), 0);
        // The address is built a second time, from the same arguments, only for this log line.
        LogUtil.d(this,"url:"+UrlManager.getBirthday(name,birthday));


    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        // An empty map rather than null: the request carries no query parameters beyond what is
        // already in the address.
        Map<String, String> paramsMap = new HashMap<String, String>();

        return paramsMap;
    }
}
