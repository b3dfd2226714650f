package com.ixneren.ads.utils;

/**
 * 点击间隔判断工具：两次点击之间的间隔时间判断
 *
 * 示例：if (ClickDebouncer.isRepeatClick()) return;
 */
public class ClickDebouncer {

    /** 上一次点击的时间戳（毫秒） */
    private static long lastClickTime = 0;

    /** 判断两次点击的间隔，如果小于此值，认为是重复点击（毫秒） */
    private static long minIntervalMillis = 500;

    /** 按钮的唯一标识（用于区分不同的按钮） */
    private static int lastKey = -1;

    /**
     * 判断是否是重复的快速点击（使用默认间隔500ms）
     * @return 如果是重复点击返回 true，否则返回 false
     */
    public static boolean isRepeatClick() {
        return isRepeatClick(-1, minIntervalMillis);
    }

    /**
     * 判断是否是重复的快速点击（使用默认间隔500ms）
     * @param key 按钮的唯一标识
     * @return 如果是重复点击返回 true，否则返回 false
     */
    public static boolean isRepeatClick(int key) {
        return isRepeatClick(key, minIntervalMillis);
    }

    /**
     * 判断是否是重复的快速点击
     * @param key 按钮的唯一标识（用于区分不同按钮）
     * @param intervalMillis 判断为重复点击的时间间隔（毫秒）
     * @return 如果是重复点击返回 true，否则返回 false
     */
    public static boolean isRepeatClick(int key, long intervalMillis) {
        long currentTime = System.currentTimeMillis();
        long timeSinceLastClick = currentTime - lastClickTime;

        // 如果是同一个按钮，且间隔小于设定的最小值，则认为是重复点击
        if (lastKey == key && lastClickTime > 0 && timeSinceLastClick < intervalMillis) {
            return true; // 是重复点击
        }

        // 否则记录这次点击，更新时间戳和按钮标识
        lastClickTime = currentTime;
        lastKey = key;
        return false; // 不是重复点击
    }
}
