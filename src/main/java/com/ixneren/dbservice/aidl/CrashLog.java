/*
 * Row holder whose getters and setters Lombok generates; id is a boxed Long and may be null.
 */
package com.ixneren.dbservice.aidl;

import lombok.Getter;
import lombok.Setter;

/**
 * 待上报的崩溃日志，表 CRASH_LOG 的实体。
 */
@Getter
@Setter
public class CrashLog {

    private Long id;
    private String did;
    private String ext;
    private String msg;
    private String pfp;
    private String pft;
    private String uploaddate;
    private String version;
}
