/*
 * Requests a book's status by sending bookId and the app's cnid as form parameters, with no query
 * parameters. It passes 1 to the base constructor, as the other form-based request here does,
 * where the query-based ones pass 0.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class BookStatusRequest extends UrlRequest {
    private String bookId;

    public BookStatusRequest(String bookId) {
        super(UrlManager.urlConfig.getBookStatusUrl().getDomainName(), 1);
        this.bookId = bookId;
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getBookStatusUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        // Capacity 2 matches the two entries added below.
        Map<String, String> paramsMap = new HashMap<>(2);
        paramsMap.put("bookId", bookId);
        // cnid is read from GlobalApp each time the form map is built, not at construction.
        paramsMap.put("cnid", GlobalApp.getInstance().getCnid());
        return paramsMap;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        return null;
    }
}
