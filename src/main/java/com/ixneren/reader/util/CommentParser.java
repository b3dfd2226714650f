/*
 * Turns comment API JSON into CommentBean, CommentItem and CommentBeanForDB objects. Every field
 * is read through JsonUtil, so missing keys become "" or 0 rather than errors, and every list
 * element goes through parseComment with URL decoding on. parseCommentBeanForDB re-serializes the
 * decoded list into data, so cached JSON is later parsed with decode false.
 */
package com.ixneren.reader.util;

import android.text.TextUtils;

import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.dbservice.entity.comment.CommentBeanForDB;
import com.ixneren.dbservice.entity.comment.CommentItem;
import com.ixneren.readerapi.comment.CommentJsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 评论接口返回的解析。一页评论的格式：
 * {"code":0,"count":N,"showStatus":1,"bookId","chapterId","data":[{"commentId","topicId","content",
 * "createTime","thumbupCount","thumbupStatus","status","imgUrls","user":{"id","nickName","logo"}}]}
 * 服务端返回的 content 为发表时的 URL 编码文本，解析时解码；本地缓存的 JSON 已是解码后的文本。
 */
public class CommentParser {

    private CommentParser() {
    }

    /**
     * @param decode content 是否需要 URL 解码（来自服务端为 true，来自本地缓存为 false）
     */
    public static CommentBean parseComment(JSONObject obj, boolean decode) throws UnsupportedEncodingException {
        CommentBean bean = new CommentBean();
        bean.setCommentId(JsonUtil.getString(obj, "commentId"));
        bean.setTopicId(JsonUtil.getString(obj, "topicId"));
        String content = JsonUtil.getString(obj, "content");
        // Only non-empty content is decoded. URLDecoder turns both "+" and "%20" into a space, so
        // "a%20b+c" becomes "a b c", and a malformed escape throws IllegalArgumentException.
        bean.setContent(decode && !TextUtils.isEmpty(content) ? URLDecoder.decode(content, "UTF-8") : content);
        bean.setCreateTime(JsonUtil.getString(obj, "createTime"));
        bean.setThumbupCount(JsonUtil.getInt(obj, "thumbupCount"));
        bean.setThumbupStatus(JsonUtil.getInt(obj, "thumbupStatus"));
        bean.setStatus(JsonUtil.getString(obj, "status"));
        bean.setImgUrls(JsonUtil.getString(obj, "imgUrls"));
        // When "user" is missing or not an object, setUser is never called.
        JSONObject userJson = JsonUtil.getJSONObject(obj, "user");
        if (userJson != null) {
            CommentBean.User user = new CommentBean.User();
            user.setId(JsonUtil.getString(userJson, "id"));
            user.setNickName(JsonUtil.getString(userJson, "nickName"));
            user.setLogo(JsonUtil.getString(userJson, "logo"));
            bean.setUser(user);
        }
        return bean;
    }

    /**
     * 一页评论（书籍或章节话题）。
     */
    public static CommentItem parseCommentItem(String json) throws JSONException, UnsupportedEncodingException {
        JSONObject obj = new JSONObject(json);
        CommentItem item = new CommentItem();
        item.setCount(JsonUtil.getInt(obj, "count"));
        item.setShowStatus(JsonUtil.getInt(obj, "showStatus"));
        // A missing or non-array "data" yields an empty list, not null.
        item.setData(parseList(JsonUtil.getJSONArray(obj, "data")));
        return item;
    }

    /**
     * 章节评论的入库记录；code 不为 0 时返回 null。data 保存解析（解码）后的评论列表 JSON。
     */
    public static CommentBeanForDB parseCommentBeanForDB(String json) throws JSONException, UnsupportedEncodingException {
        JSONObject obj = new JSONObject(json);
        // A missing code reads as -1, so a response without it is rejected just like a nonzero
        // code.
        if (JsonUtil.getInt(obj, "code", -1) != 0) {
            return null;
        }
        List<CommentBean> list = parseList(JsonUtil.getJSONArray(obj, "data"));
        CommentBeanForDB record = new CommentBeanForDB();
        record.setBookId(JsonUtil.getString(obj, "bookId"));
        record.setChapterId(JsonUtil.getString(obj, "chapterId"));
        record.setCount(JsonUtil.getInt(obj, "count"));
        record.setCommentBeanList(list);
        // Serialized from the decoded beans, so the stored text no longer carries URL encoding.
        record.setData(CommentJsonUtils.toJson(list));
        return record;
    }

    private static List<CommentBean> parseList(JSONArray array) throws JSONException, UnsupportedEncodingException {
        List<CommentBean> list = new ArrayList<CommentBean>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, which fails
                // the whole page.
                list.add(parseComment(array.getJSONObject(i), true));
            }
        }
        return list;
    }
}
