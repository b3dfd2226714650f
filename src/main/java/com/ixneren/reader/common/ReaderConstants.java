/*
 * Holds string keys, action names and small numeric values that are shared across the reader. Most
 * are compile-time constants, but several are plain public static fields that any code can change
 * at run time, so they also act as global state.
 */
package com.ixneren.reader.common;

public class ReaderConstants {

    public static final String feedbackText = "反馈意见";
    public static final String moreText = "更多";
    public static final String worksText = "作品集";
    public static final String accountText = "账号";
    public static final String settingsText = "设置";

    /**
     * A mutable global flag that starts as false in each new process.
     */
    public static boolean enabledFlag = false;

    public static final int thirtyTwoValue = 32;
    public static final int sixteenValue = 16;

    public static final String advertiseCacheKey = "advtise_cache_data";

    public static final String webRefreshFlagKey = "web_refresh_flag";

    public static final int flagZero = 0;
    public static final int flagOne = 1;
    public static final int flagTwo = 2;

    public static final String recentlyReadKey = "recently_read";
    public static final String recordReadCountKey = "record_read_count";
    public static final String adShieldKey = "ad_shield";

    /**
     * Not final, so any caller can reassign this key, and every later lookup uses the new value.
     */
    public static String selectedChapterKey = "selectedChapter";
    public static String chapterNameKey = "chapterName";

    public static final String chapterKeyName = "intentReaderChapterKey";
    public static final String higherNameKey = "higherName";
    public static final String bookIdKey = "bookId";
    /**
     * PushLandingActivity stores the resolved web url of a push under this extra for FlashActivity
     * or StartNewWebActivity.
     */
    public static final String urlKey = "url";
    public static final String adIdKey = "ad_adid";
    public static final String duibaFromKey = "duiba_from";
    public static final String fromPushKey = "frompush";
    public static final String typeKey = "type";
    public static final String urlSkipKey = "url_skip";
    public static final String bookNameKey = "bookName";
    public static final String bookDataKey = "book_data";
    public static final String imageUrlKey = "imageurl";
    public static final String authorPennameKey = "authorPenname";
    public static final String chapterIdKey = "chapterId";
    public static final String keyWordKey = "key_word";
    public static final String getuiUrlKey = "getui_url";
    /**
     * PushLandingActivity puts a push's native target under this extra: a class name, a
     * FrameActivity target or a live link.
     */
    public static final String otherActivityKey = "other_activity";
    public static final String h5PostActivityKey = "h5_post_activity";
    public static final String earnIntegralTabKey = "earn_integral_tab_value";

    public static int modeNone = 0;
    public static int modeOne = 1;
    /**
     * Copied from modeOne when the class initializes; reassigning modeOne later leaves modeDefault
     * unchanged.
     */
    public static int modeDefault = modeOne;

    public static String fileLengthKey = "fileLength";
    public static String buyBookRecordKey = "BUY_BOOK_RECORD";

    public static String downLoadOkKey = "DownLoadOk";
    public static String sendPadStartKey = "Send_Pad_Start";
    public static String sendMobileStartKey = "Send_Mobil_Start";
    public static String customColorKey = "COSTOM_COLOR";
    public static String textbookKey = "textbook";

    /**
     * These are strings, separate from the int flagZero to flagTwo above, so comparisons must use
     * the matching type.
     */
    public static final String valueZero = "0";
    public static final String valueOne = "1";
    public static final String valueTwo = "2";

    /**
     * A mutable global like enabledFlag, reset to false when the process starts.
     */
    public static boolean payFlag = false;
    public static String payOkKey = "PayOk";
    public static String clickPayKey = "ClickPay";

    public static final String downApkPluginAction = "Down_apk_plugin_Action";

    public static final String downAppAction = "Down_App_Action";

    public static final String liveDownloadAction = "com.ixneren.LiveDownLoad";

    public static final int stateInitial = 0;
    public static final String chapterIntentAction = "ChapterIntent";

}
