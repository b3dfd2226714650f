/*
 * Fetches one chapter's content by book and chapter id, in full or partial form. Domain and path
 * come from the chapter-content entry of UrlManager.urlConfig, and the three values travel as
 * query parameters.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class ChapterContentRequest extends UrlRequest {
    private String bookId;
    private String chapterId;
    private boolean fullContent;


    /**
     * The two-argument form asks for full content by passing true.
     */
    public ChapterContentRequest(String bookId, String chapterId) {
        this(bookId, chapterId, true);
    }

    public ChapterContentRequest(String bookId, String chapterId, boolean fullContent) {
        super(UrlManager.urlConfig.getChapterContentUrl().getDomainName(), 0);
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.fullContent = fullContent;
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getChapterContentUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("bookId", bookId);
        paramsMap.put("chapterId", chapterId);
        // true is sent as "0" and false as "1", so the two-argument constructor produces full=0.
        paramsMap.put("full", fullContent ? "0" : "1");
        return paramsMap;
    }
}
