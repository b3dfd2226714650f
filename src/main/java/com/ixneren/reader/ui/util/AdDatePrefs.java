/*
 * Wraps one private SharedPreferences file as a process-wide singleton holding ad display records,
 * per-day counters and timers, date strings and feature switches. The typed getters and setters
 * map fixed keys onto a few generic accessors. Per-id and per-day values are stored under a key
 * prefix followed by the id or date key. Every write uses apply, so it returns before reaching
 * disk, while later reads in the same process already see the new value.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 广告展示记录、日期类记录与若干开关的本地存储（SharedPreferences）。
 */
public class AdDatePrefs {

    private static final String PREFS_NAME = "ad_date_prefs";

    private static final String KEY_USER_AGENT = "user_agent";
    private static final String KEY_INDEX_GUIDE_SHOWN = "index_guide_shown";
    private static final String KEY_LAST_BOUTIQUE_SHOW_TIME = "last_boutique_show_time";
    private static final String KEY_BOTTOM_MENU = "bottom_menu_key";
    private static final String KEY_LAST_LOGIN_DATE = "last_login_date";
    private static final String KEY_DATE_COUNT_PREFIX = "date_count_";
    private static final String KEY_LAST_GIFT_DATE = "last_gift_date";
    private static final String KEY_LAST_DATE = "last_date";
    private static final String KEY_RECORD_PREFIX = "ad_record_";
    // 广告日志输出开关
    private static final String KEY_ADS_LOG = "ads_log_enabled";
    // 埋点单条上报（实时上报）开关
    private static final String KEY_TRACKING_SINGLE = "tracking_single";
    // 服务端下发的广告任务上报开关
    private static final String KEY_ADS_UPLOAD = "ads_upload_enabled";
    private static final String KEY_EARN_TASK = "earn_task_enabled";
    private static final String KEY_HAS_LIVE_TASK = "has_live_task";
    private static final String KEY_LIVE_REWARD = "live_reward_received";
    private static final String KEY_LISTEN_TASK_RUNNING = "listen_task_running";
    private static final String KEY_READ_TIME_PREFIX = "read_time_";
    private static final String KEY_LISTEN_TIME_PREFIX = "listen_time_";
    private static final String KEY_READ_START_TIME = "read_start_time";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile AdDatePrefs instance;

    private final SharedPreferences prefs;

    private AdDatePrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AdDatePrefs getInstance() {
        if (instance == null) {
            synchronized (AdDatePrefs.class) {
                if (instance == null) {
                    // Built from the application context, so the singleton never holds on to an
                    // activity. GlobalApp must already exist when this first runs.
                    instance = new AdDatePrefs(GlobalApp.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Missing keys read as 0.
     */
    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Missing keys read as an empty string.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getUserAgent() {
        return getString(KEY_USER_AGENT);
    }

    public void setUserAgent(String userAgent) {
        putString(KEY_USER_AGENT, userAgent);
    }

    public boolean isIndexGuideShown() {
        return getBoolean(KEY_INDEX_GUIDE_SHOWN, false);
    }

    /**
     * This only ever stores true; nothing here clears the flag once it is set.
     */
    public void setIndexGuideShown() {
        put(KEY_INDEX_GUIDE_SHOWN, true);
    }

    public long getLastBoutiqueShowTime() {
        return getLong(KEY_LAST_BOUTIQUE_SHOW_TIME);
    }

    public void setLastBoutiqueShowTime(long time) {
        putLong(KEY_LAST_BOUTIQUE_SHOW_TIME, time);
    }

    public String getBottomMenuKey() {
        return getString(KEY_BOTTOM_MENU);
    }

    public void setBottomMenuKey(String key) {
        putString(KEY_BOTTOM_MENU, key);
    }

    public String getLastLoginDate() {
        return getString(KEY_LAST_LOGIN_DATE);
    }

    public void setLastLoginDate(String date) {
        putString(KEY_LAST_LOGIN_DATE, date);
    }

    /**
     * 记录某天（yyyy-MM-dd）的计数。
     */
    public void setDateCount(String date, int count) {
        // Stored under date_count_ followed by the date, so each day gets its own int entry and
        // earlier days stay in the file.
        prefs.edit().putInt(KEY_DATE_COUNT_PREFIX + date, count).apply();
    }

    public String getLastGiftDate() {
        return getString(KEY_LAST_GIFT_DATE);
    }

    public void setLastGiftDate(String date) {
        putString(KEY_LAST_GIFT_DATE, date);
    }

    /**
     * 上次按天重置的时间（毫秒）。
     */
    public long getLastDate() {
        return getLong(KEY_LAST_DATE);
    }

    public void setLastDate(long time) {
        putLong(KEY_LAST_DATE, time);
    }

    /**
     * 记录某个广告（按id）已展示过。
     */
    public void saveRecord(String id, boolean shown) {
        // The key is ad_record_ plus the id; an id that was never saved reads false in hasShown.
        put(KEY_RECORD_PREFIX + id, shown);
    }

    public boolean hasShown(String id) {
        return getBoolean(KEY_RECORD_PREFIX + id, false);
    }

    public boolean isAdsLogEnabled() {
        return getBoolean(KEY_ADS_LOG, false);
    }

    /**
     * 同 {@link #isAdsLogEnabled()}。
     */
    public boolean isLogEnabled() {
        return isAdsLogEnabled();
    }

    public void setAdsLogEnabled(boolean enabled) {
        put(KEY_ADS_LOG, enabled);
    }

    public boolean isTrackingSingle() {
        return getBoolean(KEY_TRACKING_SINGLE, false);
    }

    /**
     * 埋点是否单条（实时）上报，与 {@link #isTrackingSingle()} 是同一开关。
     */
    public boolean isRealtimeUpload() {
        return isTrackingSingle();
    }

    public void setTrackingSingle(boolean single) {
        put(KEY_TRACKING_SINGLE, single);
    }

    public boolean isAdsUploadEnabled() {
        // Unlike the other switches this one defaults to true, so ad task reporting stays on until
        // false is stored.
        return getBoolean(KEY_ADS_UPLOAD, true);
    }

    public void setAdsUploadEnabled(boolean enabled) {
        put(KEY_ADS_UPLOAD, enabled);
    }

    public void setEarnTaskEnabled(boolean enabled) {
        put(KEY_EARN_TASK, enabled);
    }

    public void setHasLiveTask(boolean hasTask) {
        put(KEY_HAS_LIVE_TASK, hasTask);
    }

    public void setLiveRewardReceived(boolean received) {
        put(KEY_LIVE_REWARD, received);
    }

    public void setListenTaskRunning(boolean running) {
        put(KEY_LISTEN_TASK_RUNNING, running);
    }

    /**
     * 当天的日期键（yyyy-MM-dd），阅读/听书计时按天记录。
     */
    public String getDateKey() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone, so the day changes at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public void setReadTime(String dateKey, int time) {
        // Keyed by read_time_ plus the date key; listen times use the separate listen_time_
        // prefix, so the two never overwrite each other.
        prefs.edit().putInt(KEY_READ_TIME_PREFIX + dateKey, time).apply();
    }

    public void setListenTime(String dateKey, int time) {
        prefs.edit().putInt(KEY_LISTEN_TIME_PREFIX + dateKey, time).apply();
    }

    public void setReadStartTime(long time) {
        putLong(KEY_READ_START_TIME, time);
    }
}
