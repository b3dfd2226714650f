/*
 * GreenDAO entity with Lombok-generated accessors; AdClickedInfoDao maps each field to one column,
 * with id as the autoincrement primary key.
 */
package com.ixneren.dbservice.aidl;

import lombok.Getter;
import lombok.Setter;

/**
 * 广告当日点击次数，表 AD_CLICKED_INFO 的实体。
 */
@Getter
@Setter
public class AdClickedInfo {

    private Long id;
    private String chapterId;
    private String advId;
    private String sdkId;
    private String bookId;
    private Integer adId;
    private Integer count;
}
