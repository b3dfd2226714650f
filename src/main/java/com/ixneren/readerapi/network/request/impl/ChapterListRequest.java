/*
 * Fetches a book's chapter list. bookId is appended directly to the path as a query string rather
 * than supplied through getQueryParamsMap, which returns null.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.Map;

public class ChapterListRequest extends UrlRequest {
    private String bookId;
    public ChapterListRequest(String bookId) {
        super(UrlManager.urlConfig.getChapterListUrl().getDomainName(), 0);
        this.bookId = bookId;
    }

    @Override
    public String getPath() {
        // bookId is concatenated without URL-encoding, for example "b1" yields the request address
        // followed by "?bookId=b1".
        return UrlManager.urlConfig.getChapterListUrl().getRequestAddress() + "?bookId="+bookId;
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        return null;
    }
}
