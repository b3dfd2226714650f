/*
 * Fetches book information by id using the book-info entry of UrlManager.urlConfig. The domain is
 * read in the constructor, the path is read in getPath, and bookId is sent as the only query
 * parameter.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class BookInfoRequest extends UrlRequest {
    private String bookId;


    public BookInfoRequest(String bookId) {
        super(UrlManager.urlConfig.getBookInfoUrl().getDomainName(), 0);
        this.bookId = bookId;
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getBookInfoUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // The key "bookId" is case-sensitive and is sent exactly as written.
        paramsMap.put("bookId", bookId);
        return paramsMap;
    }

}
