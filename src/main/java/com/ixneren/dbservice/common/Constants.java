/*
 * Paths under external storage, computed once when the class loads, and an init that creates the
 * book and cache directories.
 */
package com.ixneren.dbservice.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Constants {

    /** 推荐分组：不在普通分组列表中 */
    public static final String EXCLUDED_GROUP_ID = "freebook_recommend";

    /**
     * Evaluated at class load, so the first touch of any constant here reads the storage path.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
    public static final String DEFAULT_FILE_DIR = ROOT_PATH + "/FreeBook";
    public static final String BOOK_DIR = DEFAULT_FILE_DIR + "/book";
    public static final String FILE_CACHE_DIR = DEFAULT_FILE_DIR + "/cache";

    /** 建好书籍与缓存目录 */
    public static void init(Context context) {
        // mkdirs also creates missing parents and does nothing when the directory already exists.
        new File(BOOK_DIR).mkdirs();
        new File(FILE_CACHE_DIR).mkdirs();
    }
}
