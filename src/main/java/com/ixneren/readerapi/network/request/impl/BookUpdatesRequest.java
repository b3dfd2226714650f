/*
 * Asks for book updates since a given time, scoped to the app's cnid. Both are query parameters,
 * and the domain and path come from the book-updates entry of UrlManager.urlConfig.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class BookUpdatesRequest extends UrlRequest {
    private long updateTime;

    public BookUpdatesRequest(long updateTime) {
        super(UrlManager.urlConfig.getBookUpdatesUrl().getDomainName(), 0);
        this.updateTime = updateTime;
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getBookUpdatesUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // cnid is read from GlobalApp when the query map is built, so it reflects the value
        // current at send time.
        paramsMap.put("cnid", GlobalApp.getInstance().getCnid());
        paramsMap.put("updatetime", updateTime+"");
        return paramsMap;
    }




}
