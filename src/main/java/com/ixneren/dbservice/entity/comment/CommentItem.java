/*
 * Lombok bean for one page of comments; the list starts empty, so getData returns null only after
 * setData(null).
 */
package com.ixneren.dbservice.entity.comment;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 一页评论：总数、是否显示评论区与本页评论。
 */
@Getter
@Setter
public class CommentItem {

    private int count;
    private int showStatus;
    private List<CommentBean> data = new ArrayList<CommentBean>();
}
