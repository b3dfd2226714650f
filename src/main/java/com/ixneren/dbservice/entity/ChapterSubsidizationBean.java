/*
 * Plain Lombok bean that pairs a book id with a chapter id under a Long key.
 */
package com.ixneren.dbservice.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 章节补贴记录，表 CHAPTER_SUBSIDIZATION 的实体。
 */
@Getter
@Setter
public class ChapterSubsidizationBean {

    private Long id;
    private String bookId;
    private String chapterId;
}
