/*
 * Holds the download status enum, whose single value is NONE.
 */
package com.ixneren.dbservice.common;

public class DownloadingConstants {

    /** 下载状态 */
    public enum DownloadStatus {
        NONE
    }
}
