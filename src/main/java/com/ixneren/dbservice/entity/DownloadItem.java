/*
 * Plain Lombok bean that records one downloaded chapter of a book.
 */
package com.ixneren.dbservice.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 已下载章节，表 DOWNLOAD_ITEM 的实体。
 */
@Getter
@Setter
public class DownloadItem {

    private Long id;
    private String bookId;
    private String chapterId;
}
