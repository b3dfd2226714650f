/*
 * Holds app-wide string keys, result and error codes and storage locations as static constants,
 * most of them final. Every storage path except OLD_DB_DIR builds on the external storage root,
 * and FREEBOOK_DIR is the parent from which the book, download, image and other subfolders are
 * made by string concatenation. Two values also take the app's package name from GlobalApp.
 */
package com.ixneren.readerapi.common;

import android.os.Environment;

import com.ixneren.reader.ui.util.GlobalApp;

public class GlobalConstants {

    public static final String ZERO_VALUE = "0";
    public static final String NEGATIVE_ONE_VALUE = "-1";


    public static final int ZERO_INT = 0;


    public static final String OLD_DB_DIR = "/data/data/com.example.reader/databases/";
    public static final String OLD_DB_FILE_NAME = "SKDB.db";
    public static final String AUDIO_DB_FILE_NAME ="database.mp3";
    public static final String KEY_ALLOW_WIFI ="isAllowWifi";
    /**
     * Three listen-book entry points; unlike the enums in CommentConstants it carries no code
     * field, so ordinal() is its only number.
     */
    public static enum ListenType{
        READ_LISTEN_BOOK,
        READ_MENU_LISTEN_BOOK,
        READ_DIALOG_LISTEN_BOOK
    }

    public static final String SERVER_URL_TESHU = "http://client.reader.example/teshuapi/rest";


    public static final int ERROR_CODE_MINUS_20 = -20;
    public static final int ERROR_CODE_MINUS_21 = -21;
    public static final int ERROR_CODE_MINUS_22 = -22;
    public static final int ERROR_CODE_MINUS_24 = -24;

    public static final String EXTRA_FROM_ACTIVITY = "activity_parameter_from";
    public final static String SOURCE_SURFING = "SURFING";
    public final static String SOURCE_DOWNLOAD = "DOWNLOAD";
    public final static String SOURCE_OPTIONAL = "OPTIONAL";

    // 赚钱流广告key
    public static final String MONEY_FEEDS_AD_KEY = "ay_money_feeds_ad";

    // 赚积分流广告key
    public static final String INTEGRAL_FEEDS_AD_KEY = "ay_integral_feeds_ad";

    // 赚取:banner广告key
    public static final String FEEDS_BANNER_AD_KEY = "ay_feeds_banner_ad";

    public static final String MIGU_PREFIX = "MIGU_";

    //直播tab动态图标
    public static final String LIVE_TAB_IMAGE_KEY = "live_tab_dynamic_img";

    //用户搜索的关键词缓存key
    public static final String SEARCH_CACHE_KEY = "ACACHE_SEARCH_AY";

    /**
     * 存储已经点击过的taskId的key
     */
    public static final String EARN_MONEY_CLICKED_KEY = "EARN_MONEY_CLICKED_DATA";

    public static final boolean FLAG_DISABLED = false;

    public static final String SIGN_TASK_KEY = "sign_task";

    public static final int RESULT_CODE_256 = 256;
    public static final int RESULT_CODE_257 = 257;
    public static final String CXB_TAG = "cxb";
    public static final String PLATFORM_NAME = "android"; // 终端名称

    public static final String BOOK_DATA_KEY = "book_data";

    /**
     * These are the same path strings as CacheCopier's three roots, and CacheCopier deletes their
     * contents after a successful copy, so everything from BOOK_DIR to IMG_DIR lives in the tree
     * it clears.
     */
    public static final String  FREEBOOK_DIR = Environment.getExternalStorageDirectory()
            + "/FreeBook";
    public static final String  HIDDEN_FREEBOOK_DIR = Environment.getExternalStorageDirectory()
            + "/.freebook";

    public static final String  HIDE_FREEBOOK_DIR = Environment.getExternalStorageDirectory()
            + "/.hide_freebook";

    /**
     * Some folder constants end with a slash (APK_DIR, DB_DIR, AD_DIR) and others do not, so
     * callers append a name directly to the first kind and with "/" to the second; BOOK_DIR
     * resolves to the storage root followed by /FreeBook/book.
     */
    public static final String  BOOK_DIR = FREEBOOK_DIR + "/book";
    public static final String  APK_DIR = FREEBOOK_DIR + "/apk/";
    public static final String  DB_DIR = FREEBOOK_DIR + "/db/";
    public static final String AD_DIR = FREEBOOK_DIR + "/ad/";
    public static final String  LOCAL_BOOK_DIR = FREEBOOK_DIR + "/local_book";

    public static final String  SKI_SUFFIX = ".ski";

    public static final String DIR_SKI_FILE_NAME = "dir.ski";

    /**
     * Built once at class initialization from GlobalApp.getInstance(); if that returns null,
     * getPackageName throws and GlobalConstants fails to load, and the same holds for
     * AD_ID_CONF_PATH.
     */
    public static final String PACKAGE_SKI_FILE_NAME = "V310_"
            + GlobalApp.getInstance().getPackageName() + "_" + DIR_SKI_FILE_NAME;
    public static final String FB_SUFFIX = ".fb";
    public static final String  DOWNLOAD_DIR  = FREEBOOK_DIR + "/download";

    public static final String TOKEN_ID_KEY = "tokenId";

    public static final String EARN_INTEGRAL_DATA_KEY = "earn_integral_data_key";

    public static final String EARN_READ_TASK_KEY = "earn_read_task_key";

    public static final String  PLUGIN_DIR = APK_DIR + "/plugin/";
    public static final String  IMG_DIR = FREEBOOK_DIR + "/img";

    public static final String MY_INTEGRAL_DATA_KEY = "my_integral_data_key";

    public static String ENCODED_CONFIG = "aGQxZWo2MkA6MTMxNDc2MjYxOToz";
    public static final String  AD_ID_CONF_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + GlobalApp.getInstance().getPackageName() + "/ad_id.conf";

    /**
     * RECOMMEND_CACHE_KEY and USER_INFO_KEY are not final, so unlike most constants here they can
     * be reassigned at run time.
     */
    public static String RECOMMEND_CACHE_KEY = "freebook_recommend";

    public static String USER_INFO_KEY = "user_info";

}
