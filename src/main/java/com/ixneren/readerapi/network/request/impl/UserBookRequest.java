/*
 * Fetches one user's record for a book. Domain and path come from the user-book entry of
 * UrlManager.urlConfig, and uid and bookId are sent as query parameters.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class UserBookRequest extends UrlRequest {
    private String uid;
    private String bookId;

    public UserBookRequest(String uid, String bookId) {
        super(UrlManager.urlConfig.getUserBookUrl().getDomainName(), 0);
        // The constructor takes uid first but stores both fields by name, so the argument order
        // only matters to callers.
        this.bookId = bookId;
        this.uid = uid;
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getUserBookUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // uid is sent as the caller supplied it, unlike requests that read the user id from
        // GlobalApp.
        paramsMap.put("uid", uid);
        paramsMap.put("bookId", bookId);
        return paramsMap;
    }

}
