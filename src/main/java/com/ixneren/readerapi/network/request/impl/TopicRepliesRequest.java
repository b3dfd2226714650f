/*
 * Requests a page of replies to a topic for a user through the topic-reply entry of
 * UrlManager.urlConfig. It sends topicId, userId, a non-negative start offset and a sort value as
 * query parameters.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class TopicRepliesRequest extends UrlRequest {
    private String topicId;
    private String userId;
    private int start;
    private int extra;
    private int sort;

    public TopicRepliesRequest(String topicId , String userId , int start , int extra  , int sort) {
        super(UrlManager.urlConfig.getTopicReplyUrl().getDomainName(), 0);
        this.topicId = topicId;
        this.userId = userId;
        this.start = start;
        this.extra = extra;
        this.sort = sort;

        // A negative start is clamped to 0, for example -3 becomes 0, before any query is built.
        if (this.start < 0) this.start = 0;
    }

    @Override
    public String getPath() {
        return UrlManager.urlConfig.getTopicReplyUrl().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        // start and sort are converted with String.valueOf, for example start 20 becomes "20".
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("topicId", topicId);
        paramsMap.put("userId", userId);
        paramsMap.put("start" , String.valueOf(start));
        paramsMap.put("sort" , String.valueOf(sort));
        return paramsMap;
    }
}
