/*
 * Asks for a user's book updates since a given time. The user id and cnid are read from GlobalApp
 * when the query is built, and the update time comes from the constructor.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class UserBookUpdatesRequest extends UrlRequest {
    /**
     * Public and mutable, so a caller may change the time after construction and before the query
     * map is built.
     */
    public long updateTime = 0;
    public UserBookUpdatesRequest(long updateTime) {
        super(UrlManager.urlConfig.getUserBookUpdatesUrl().getDomainName(), 0);
        this.updateTime = updateTime;
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getUserBookUpdatesUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // Prefixing "" turns the user id into text. Both uid and cnid reflect GlobalApp's state at
        // send time.
        paramsMap.put("uid", "" + GlobalApp.getInstance().getMyUserId());
        paramsMap.put("cnid", GlobalApp.getInstance().getCnid());
        // Sent under the lowercase key "updatetime" as decimal text.
        paramsMap.put("updatetime", updateTime+"");
        return paramsMap;
    }
}
