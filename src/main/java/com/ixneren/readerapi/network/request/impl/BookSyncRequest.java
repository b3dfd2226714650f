/*
 * Requests sync data for one book since a given time. Domain and path come from the book-sync
 * entry of UrlManager.urlConfig, and bookId and the time are sent as query parameters.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class BookSyncRequest extends UrlRequest {
    private long updateTime;
    private String bookId;


    public BookSyncRequest(String bookId, long updateTime) {
        super(UrlManager.urlConfig.getBookSyncUrl().getDomainName(), 0);
        this.bookId = bookId;
        this.updateTime = updateTime;
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getBookSyncUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();

        paramsMap.put("bookId", bookId);
        // The key is lowercase "updatetime". The long is sent as decimal text, for example 1500
        // becomes "1500".
        paramsMap.put("updatetime", updateTime+"");
        return paramsMap;
    }

}
