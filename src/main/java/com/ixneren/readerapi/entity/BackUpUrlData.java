package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * BackupUrlBean 的 data 部分（Gson 解析）。
 */
public class BackUpUrlData implements Serializable {
}
