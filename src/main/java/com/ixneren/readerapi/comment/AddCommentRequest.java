/*
 * Builds the body for adding a comment: the constructor serialises the book id, chapter id and
 * URL-encoded text into a JSON object and stores its UTF-8 bytes, which getBody hands out
 * unchanged. getHeaders and getContentType both declare JSON, so the body and the headers agree.
 */
package com.ixneren.readerapi.comment;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequestBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCommentRequest extends ApiRequestBase{
    private static final String ADD_COMMENT_URL = UrlManager.getMainUrl()+ "/cx/comment/addComment";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private byte[] body;

    protected AddCommentRequest(String bookId, String chapterId,
                                String content) throws JSONException, UnsupportedEncodingException {
        super(UrlManager.UrlConfig.addComment().getDomainName()+UrlManager.UrlConfig.addComment().getRequestAddress());
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("bookId", bookId);
        jsonObject.putOpt("chapterId", chapterId);
        // Text is URL-encoded before it goes into the JSON, so "a b" is sent as "a+b"; putOpt
        // leaves out a key whose value is null.
        jsonObject.putOpt("content", URLEncoder.encode(content,"UTF-8"));
        body = jsonObject.toString().getBytes("utf-8");
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = getCommonParams();
        headers.put("Connection", "Keep-Alive");
        headers.put("Charset","UTF-8");
        headers.put("Content-Type",CONTENT_TYPE_JSON);
        return headers;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    @Override
    public byte[] getBody() {
        return body;
    }
}
