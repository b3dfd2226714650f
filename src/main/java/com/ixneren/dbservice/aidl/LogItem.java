/*
 * Lombok generates accessors and a toString over all eleven fields, so printing an item shows
 * every value, including did, imsi and uid.
 */
package com.ixneren.dbservice.aidl;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 待上报的行为日志，表 LOG_ITEM 的实体。
 */
@Getter
@Setter
@ToString
public class LogItem {

    private Long id;
    private String did;
    private String pfp;
    private String pft;
    private String cnid;
    private String ext;
    private String imsi;
    private String msg;
    private String uid;
    private String uploaddate;
    private String version;
}
