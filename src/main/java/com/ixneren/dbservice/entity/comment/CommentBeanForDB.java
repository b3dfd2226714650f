package com.ixneren.dbservice.entity.comment;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 章节评论首页缓存，表 CHAPTER_COMMENT 的实体。data 为评论列表的 JSON；
 * commentBeanList 是解析后的同一列表，不入库也不随 JSON 传递。
 */
@Getter
@Setter
public class CommentBeanForDB {

    private Long id;
    private String bookId;
    private String chapterId;
    private int count;
    private String data;
    private transient List<CommentBean> commentBeanList;
}
