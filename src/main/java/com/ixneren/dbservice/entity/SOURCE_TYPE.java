/*
 * Five opening sources as a plain enum with no fields or behavior.
 */
package com.ixneren.dbservice.entity;

/**
 * 打开阅读器的来源。
 */
public enum SOURCE_TYPE {
    ST_BOOKDIRECTORY, ST_BOOKINTRODUCTION, ST_LOCALFILE, ST_LOCALFILE_TXT, ST_LOCALFILE_TXT_DIRECTORY
}
