/*
 * Converts between a JSON array string and a list of CommentBean. fromJson parses the text, and
 * fromJsonArray hands each element to CommentParser. toJson writes each bean back as an object
 * with fixed keys, plus a nested user object. Null or empty input on either side yields null
 * rather than an empty list or "[]", so callers must check for null.
 */
package com.ixneren.readerapi.comment;

import android.text.TextUtils;

import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.reader.util.CommentParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 评论数据 自定义 封装处理。
 */

public class CommentJsonUtils {
    private CommentJsonUtils() {
    }

    /**
     * Text that is not a JSON array throws JSONException. The text "[]" parses but still comes
     * back as null, because fromJsonArray rejects a zero-length array.
     */
    public static List<CommentBean> fromJson(String string) throws JSONException, UnsupportedEncodingException {
        if (!TextUtils.isEmpty(string)) {
            return fromJsonArray(new JSONArray(string));
        }
        return null;
    }

    public static List<CommentBean> fromJsonArray(JSONArray array) throws JSONException, UnsupportedEncodingException {
        if (array != null && array.length() > 0) {
            int len = array.length();
            List<CommentBean> commentBeans = new ArrayList<CommentBean>(len);
            for (int i = 0; i < len; i++) {
                // getJSONObject throws JSONException when an element is not an object, so one bad
                // element fails the whole list. The list is presized to the array length, so it
                // never grows.
                commentBeans.add(CommentParser.parseComment(array.getJSONObject(i),false));
            }
            return commentBeans;
        }
        return null;
    }

    public static String toJson(List<CommentBean> commentBeans) throws JSONException, UnsupportedEncodingException {
        if (commentBeans != null && !commentBeans.isEmpty()) {
            JSONArray array = new JSONArray();
            for (CommentBean commentBean : commentBeans) {
                JSONObject commentJson = new JSONObject();
                // putOpt skips a null value, so a bean with no content or no image URLs simply has
                // no such key in the output.
                commentJson.putOpt("commentId", commentBean.getCommentId());
                commentJson.putOpt("topicId", commentBean.getTopicId());
                commentJson.putOpt("content", commentBean.getContent());
                commentJson.putOpt("createTime", commentBean.getCreateTime());
                commentJson.putOpt("thumbupCount", commentBean.getThumbupCount());
                commentJson.putOpt("thumbupStatus", commentBean.getThumbupStatus());
                commentJson.putOpt("status", commentBean.getStatus());
                commentJson.putOpt("imgUrls", commentBean.getImgUrls());
                // User is no JSON type: putOpt would write its toString(), and the cached list
                // would come back without its users. Written as the object CommentParser reads.
                if (commentBean.getUser() != null) {
                    commentJson.put("user", new JSONObject().putOpt("id", commentBean.getUser().getId())
                            .putOpt("nickName", commentBean.getUser().getNickName()).putOpt("logo", commentBean.getUser().getLogo()));
                }
                array.put(commentJson);
            }
            return array.toString();
        }
        return null;
    }
}
