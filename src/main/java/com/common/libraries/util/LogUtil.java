/*
 * Thin static facade that forwards every call to WvLogger: d and d3 reach WvLogger.d, i and i3
 * both reach WvLogger.i, and e reaches WvLogger.e.
 */
package com.common.libraries.util;

/**
 * 日志工具，输出交给 {@link WvLogger}（同样受其开关与级别控制）。
 */
public class LogUtil {

    /**
     * Private constructor, so only the static methods are used.
     */
    private LogUtil() {
    }

    public static void d(Object object, String msg) {
        WvLogger.d(object, msg);
    }

    public static void d3(String tag, String msg) {
        WvLogger.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        WvLogger.i(tag, msg);
    }

    public static void i3(String tag, String msg) {
        WvLogger.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        WvLogger.e(tag, msg);
    }
}
