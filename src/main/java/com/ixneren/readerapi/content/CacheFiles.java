/*
 * ensureCacheDir creates the image directory with any missing parents and ignores the result of
 * mkdirs, so an existing directory is fine.
 */
package com.ixneren.readerapi.content;

import com.ixneren.readerapi.common.GlobalConstants;

import java.io.File;

/**
 * 图片缓存目录（图片加载器的磁盘缓存与下载的图片都放在这里）。
 */
public class CacheFiles {
    public static final String cacheDir = GlobalConstants.IMG_DIR;

    public static void ensureCacheDir() {
        new File(cacheDir).mkdirs();
    }
}
