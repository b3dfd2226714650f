/*
 * Fetches information on a single chapter. The domain is read from the chapter-info entry of
 * UrlManager.urlConfig at construction, the path is read on each getPath call, and bookId and
 * chapterId are the query parameters.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取章节信息
 */
public class ChapterInfoRequest extends UrlRequest {
    private String bookId;
    private String chapterId;

    public ChapterInfoRequest(String bookId , String chapterId) {
        super(UrlManager.urlConfig.getChapterInfoUrl().getDomainName(), 0);
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getChapterInfoUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("bookId", bookId);
        // Both ids are required by the server side in this map; a null id is put as a null value.
        paramsMap.put("chapterId", chapterId);
        return paramsMap;
    }
}
