/*
 * Describes a comment-list query: the constructor records book, chapter, page size and start id,
 * and getQueryParamsMap turns them into four query parameters, while the form parameters stay
 * null.
 */
package com.ixneren.readerapi.comment;

import android.text.TextUtils;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class CommentListRequest extends UrlRequest{
    private String bookId;
    private String chapterId;
    private int size;
    private String startId;

    public CommentListRequest(String bookId,String chapterId,int size,String startId){
        super(UrlManager.UrlConfig.commentList().getDomainName(),0);
        this.bookId = bookId;
        this.chapterId  = chapterId;
        this.size = size;
        this.startId = startId;
        // A null or empty start id becomes "0", so the first request pages from "0" instead of
        // sending an empty value.
        if (TextUtils.isEmpty(startId)){
            this.startId = "0";
        }
    }

    @Override
    public String getPath() {
        return UrlManager.UrlConfig.commentList().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("bookId",bookId);
        paramsMap.put("chapterId",chapterId);
        paramsMap.put("startId",startId);
        // The size is sent as text, e.g. 20 becomes "20".
        paramsMap.put("size",String.valueOf(size));
        return paramsMap;
    }
}
