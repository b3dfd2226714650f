/*
 * Fetches a book's whole catalogue in ascending order from the address UrlManager.getMiGuUrl
 * returns. The order is fixed in the path, and the book id, page size and page number go in as
 * query parameters.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class MiguCatalogRequest extends UrlRequest {
    private String bookId;
    /**
     * With page fixed at 1, this size lets one request return up to 10000 catalogue entries.
     */
    public static final int PAGE_SIZE = 10000;

    public MiguCatalogRequest(String bookId) {
        super(UrlManager.getMiGuUrl(), 0);
        this.bookId = bookId;
    }

    @Override
    public String getPath() {
        return "/r/p/catalogdata.jsp?orderType=asc";
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        // The map is typed with Object values so the int page size and page number can be stored
        // directly.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // bookId is first passed through ShelfBook.paresBookId and the result is sent as "bid".
        paramsMap.put("bid", ShelfBook.paresBookId(bookId));
        paramsMap.put("pageSize", PAGE_SIZE);
        paramsMap.put("page", 1);
        // The raw cast returns the map under the String-valued type while "pageSize" and "page"
        // still hold Integer objects.
        return (Map) paramsMap;
    }
}
