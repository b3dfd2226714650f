/*
 * Lombok bean for one comment and its nested author; several extra getters are aliases over the
 * same fields.
 */
package com.ixneren.dbservice.entity.comment;

import lombok.Getter;
import lombok.Setter;

/**
 * 一条评论（书籍或章节话题下）。
 */
@Getter
@Setter
public class CommentBean {

    private String commentId;
    /** 话题：book_&lt;书籍id&gt; 或 chapter_&lt;书籍id&gt;_&lt;章节id&gt; */
    private String topicId;
    private String content;
    private String createTime;
    private int thumbupCount;
    /** 1：当前用户已点赞 */
    private int thumbupStatus;
    private String status;
    private String imgUrls;
    private User user;

    /**
     * getTargetKey, getTargetId and getCommentKey all return topicId unchanged.
     */
    public String getTargetKey() {
        return topicId;
    }

    public String getTargetId() {
        return topicId;
    }

    public String getCommentKey() {
        return topicId;
    }

    /**
     * getUserInfo and getDate are aliases of getUser and getCreateTime under other names.
     */
    public User getUserInfo() {
        return user;
    }

    public String getDate() {
        return createTime;
    }

    /** 评论者 */
    @Getter
    @Setter
    public static class User {
        private String id;
        private String nickName;
        private String logo;
    }
}
