package com.common.libraries.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * 日志管理类。
 * <br/>可以随时设置日志开关、日志输出级别，还可以通过配置文件进行相同的设置。
 */
public class WvLogger {

    /**
     * 最细粒度日志，对应android.util.Log.VERBOSE。
     */
    public static final int LEVEL_VERBOSE = Log.VERBOSE;
    /**
     * 细粒度日志，对应android.util.Log.DEBUG 。
     */
    public static final int LEVEL_DEBUG = Log.DEBUG;
    /**
     * 粗粒度日志日志，对应android.util.Log.INFO。
     */
    public static final int LEVEL_INFO = Log.INFO;
    /**
     * 警告错误，对应android.util.Log.WARN 。
     */
    public static final int LEVEL_WARN = Log.WARN;
    /**
     * 错误，对应android.util.Log.ERROR 。
     */
    public static final int LEVEL_ERROR = Log.ERROR;
    /**
     * 断言错误，对应android.util.Log.ASSERT 。
     */
    public static final int LEVEL_ASSERT = Log.ASSERT;
    public static boolean forceLog = false;
    // 配置文件属性名：日志是否启用。
    private static final String PROPERTY_ENABLE = "enable";
    // 配置文件属性名：启用的日志级别。
    private static final String PROPERTY_LEVEL = "level";
    // TAG前缀。
    private static final String TAG_PREFIX = "WV_";
    // 是否启动日志，默认启用。
    private static boolean enabled = true;
    // 日志输出级别，默认为 LEVEL_VERBOSE.
    private static int level = LEVEL_VERBOSE;
    // 单行日志的最大长度（按字符串的length计），超过时切分打印。
    private static int MAX_CHUNK_LENGTH = 2000;

    // This class is not supposed to be instantiated.
    private WvLogger() {
    }

    /**
     * Send a {@link #LEVEL_VERBOSE} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int v(String tag, String msg) {
        // A message passes only when the configured level is at or below this method's level. With
        // level set to LEVEL_WARN, v, d and i are dropped, and w and e are printed. A dropped call
        // returns 0; otherwise it returns the result of android.util.Log.
        if (enabled && level <= LEVEL_VERBOSE) {
            // A null tag becomes "", so the final tag is just "WV_".
            if (tag == null) {
                tag = "";
            }
            // A null message is logged as the text "null", so Log never receives a null message.
            if (msg == null) {
                return Log.v(TAG_PREFIX + tag, "null");
            } else {
                return Log.v(TAG_PREFIX + tag, msg);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_VERBOSE} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static int v(String tag, String msg, Throwable tr) {
        if (enabled && level <= LEVEL_VERBOSE) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                return Log.v(TAG_PREFIX + tag, "null", tr);
            } else {
                return Log.v(TAG_PREFIX + tag, msg, tr);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_DEBUG} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int d(String tag, String msg) {
        if (enabled && level <= LEVEL_DEBUG) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                return Log.d(TAG_PREFIX + tag, "null");
            } else {
                return Log.d(TAG_PREFIX + tag, msg);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_DEBUG} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static int d(String tag, String msg, Throwable tr) {
        if (enabled && level <= LEVEL_DEBUG) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                return Log.d(TAG_PREFIX + tag, "null", tr);
            } else {
                return Log.d(TAG_PREFIX + tag, msg, tr);
            }
        }
        return 0;
    }

    /**
     * Send an {@link #LEVEL_INFO} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int i(String tag, String msg) {
        if (enabled && level <= LEVEL_INFO) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                return Log.i(TAG_PREFIX + tag, "null");
            } else {
                return Log.i(TAG_PREFIX + tag, msg);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_INFO} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static int i(String tag, String msg, Throwable tr) {
        if (enabled && level <= LEVEL_INFO) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                return Log.i(TAG_PREFIX + tag, "null", tr);
            } else {
                return Log.i(TAG_PREFIX + tag, msg, tr);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_WARN} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int w(String tag, String msg) {
        if (enabled && level <= LEVEL_WARN) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                return Log.w(TAG_PREFIX + tag, "null");
            } else {
                return Log.w(TAG_PREFIX + tag, msg);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_WARN} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static int w(String tag, String msg, Throwable tr) {
        if (enabled && level <= LEVEL_WARN) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                return Log.w(TAG_PREFIX + tag, "null", tr);
            } else {
                return Log.w(TAG_PREFIX + tag, msg, tr);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_WARN} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param tr  An exception to log
     */
    public static int w(String tag, Throwable tr) {
        if (enabled && level <= LEVEL_WARN) {
            if (tag == null) {
                tag = "";
            }
            // This overload has no message text; Log prints only the throwable.
            return Log.w(TAG_PREFIX + tag, tr);
        }
        return 0;
    }

    /**
     * Send an {@link #LEVEL_ERROR} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int e(String tag, String msg) {
        if (enabled && level <= LEVEL_ERROR) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                return Log.e(TAG_PREFIX + tag, "null");
            } else {
                return Log.e(TAG_PREFIX + tag, msg);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_ERROR} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static int e(String tag, String msg, Throwable tr) {
        if (enabled && level <= LEVEL_ERROR) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                return Log.e(TAG_PREFIX + tag, "null", tr);
            } else {
                return Log.e(TAG_PREFIX + tag, msg, tr);
            }
        }
        return 0;
    }

    /**
     * Send an {@link #LEVEL_ERROR} log message.
     *
     * @param object The object whose simple class name would be used a tag.
     * @param msg    The message you would like logged.
     */
    public static int e(Object object, String msg) {
        if (enabled && level <= LEVEL_ERROR) {
            // The tag comes from the object's class, and a null object gives the bare tag "WV_".
            String tag = getClassTag(object);
            if (msg == null) {
                return Log.e(TAG_PREFIX + tag, "null");
            } else {
                return Log.e(TAG_PREFIX + tag, msg);
            }
        }
        return 0;
    }

    /**
     * Send an {@link #LEVEL_INFO} log message.
     *
     * @param object The object whose simple class name would be used a tag.
     * @param msg    The message you would like logged.
     */
    public static int i(Object object, String msg) {
        if (enabled && level <= LEVEL_INFO) {
            String tag = getClassTag(object);
            if (msg == null) {
                return Log.i(TAG_PREFIX + tag, "null");
            } else {
                return Log.i(TAG_PREFIX + tag, msg);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_WARN} log message.
     *
     * @param object The object whose simple class name would be used a tag.
     * @param msg    The message you would like logged.
     */
    public static int w(Object object, String msg) {
        if (enabled && level <= LEVEL_WARN) {
            String tag = getClassTag(object);
            if (msg == null) {
                return Log.w(TAG_PREFIX + tag, "null");
            } else {
                return Log.w(TAG_PREFIX + tag, msg);
            }
        }
        return 0;
    }

    /**
     * Send a {@link #LEVEL_DEBUG} log message.
     *
     * @param object The object whose simple class name would be used a tag.
     * @param msg    The message you would like logged.
     */
    public static int d(Object object, String msg) {
        if (enabled && level <= LEVEL_DEBUG) {
            String tag = getClassTag(object);
            if (msg == null) {
                return Log.d(TAG_PREFIX + tag, "null");
            } else {
                return Log.d(TAG_PREFIX + tag, msg);
            }
        }
        return 0;
    }

    /**
     * 获取给定的Object实例所属类的简单名称。用于Log的TAG。
     *
     * @param object 需要获取类简单名称的实例。
     * @return 给定的实例所属类的简单名称，实例为null时返回""。
     */
    private static String getClassTag(Object object) {
        // getSimpleName() returns "" for anonymous classes, so objects of such classes also log
        // under plain "WV_".
        return object == null ? "" : object.getClass().getSimpleName();
    }

    /**
     * 启用日志。
     *
     * @param level 启用后的日志输出级别。
     */
    public static void enable(int level) {
        // Enabling always sets the level as well, so callers must pass the level they want rather
        // than rely on the previous one.
        enabled = true;
        setLevel(level);
    }

    /**
     * 禁用日志。
     */
    public static void disable() {
        // The level is kept; a later enable(int) replaces it.
        enabled = false;
    }

    /**
     * 设置日志输出级别。
     *
     * @param level 新的日志输出级别。
     */
    public static void setLevel(int level) {
        // No range check. Any value at or below LEVEL_VERBOSE lets every method print, and a value
        // above LEVEL_ASSERT silences every method, since none checks a higher level.
        WvLogger.level = level;
    }

    /**
     * 根据指定的配置文件进行相应的设置。
     *
     * @param path 配置文件完整路径。
     * @return 返回是否成功完成设置。
     */
    public static boolean loadConfig(String path) {
        // Reads a java.util.Properties file such as "enable=1" and "level=5". For enable, 0 turns
        // logging off and any other integer turns it on. Level takes the android.util.Log
        // constants. A key that is absent leaves the current setting unchanged.
        boolean success = false;
        // A null or empty path, a missing file or an unreadable file returns false and changes
        // nothing.
        if (null != path && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                FileInputStream in = null;
                try {
                    Properties props = new Properties();
                    in = new FileInputStream(path);
                    props.load(in);
                    boolean newEnabled = enabled;
                    int newLevel = level;
                    if (props.containsKey(PROPERTY_ENABLE)) {
                        int temp = Integer.valueOf(props.getProperty(PROPERTY_ENABLE, "1"));
                        if (temp == 0) {
                            newEnabled = false;
                        } else {
                            newEnabled = true;
                        }
                    }
                    if (props.containsKey(PROPERTY_LEVEL)) {
                        newLevel = Integer.valueOf(props.getProperty(PROPERTY_LEVEL, "6"));
                    }
                    enabled = newEnabled;
                    level = newLevel;
                    // Also true when the file holds neither key.
                    success = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * 以{@link #LEVEL_ERROR}打印给定的Object实例所属类的简单名称的日志信息。对于超过设定长度的信息进行切分打印。
     *
     * @param object 需要获取类简单名称的实例。
     * @param msg    需要打印的日志信息。
     */
    public static void logError(Object object, String msg) {
        // Same gate as e(Object, String), but a long message is split by logChunked instead of
        // being cut off by the log buffer.
        if (enabled && level <= LEVEL_ERROR) {
            String tag = getClassTag(object);
            if (msg == null) {
                logChunked(TAG_PREFIX + tag, "null", LEVEL_ERROR);
            } else {
                logChunked(TAG_PREFIX + tag, msg, LEVEL_ERROR);
            }
        }
    }

    /**
     * 以{@link #LEVEL_INFO}打印给定的Object实例所属类的简单名称的日志信息。对于超过设定长度的信息进行切分打印。
     *
     * @param object 需要获取类简单名称的实例。
     * @param msg    需要打印的日志信息。
     */
    public static void logInfo(Object object, String msg) {
        if (enabled && level <= LEVEL_INFO) {
            String tag = getClassTag(object);
            if (msg == null) {
                logChunked(TAG_PREFIX + tag, "null", LEVEL_INFO);
            } else {
                logChunked(TAG_PREFIX + tag, msg, LEVEL_INFO);
            }
        }
    }

    /**
     * 以{@link #LEVEL_WARN}打印给定的Object实例所属类的简单名称的日志信息。对于超过设定长度的信息进行切分打印。
     *
     * @param object 需要获取类简单名称的实例。
     * @param msg    需要打印的日志信息。
     */
    public static void logWarn(Object object, String msg) {
        if (enabled && level <= LEVEL_WARN) {
            String tag = getClassTag(object);
            if (msg == null) {
                logChunked(TAG_PREFIX + tag, "null", LEVEL_WARN);
            } else {
                logChunked(TAG_PREFIX + tag, msg, LEVEL_WARN);
            }
        }
    }

    /**
     * 以{@link #LEVEL_DEBUG}打印给定的Object实例所属类的简单名称的日志信息。对于超过设定长度的信息进行切分打印。
     *
     * @param object 需要获取类简单名称的实例。
     * @param msg    需要打印的日志信息。
     */
    public static void logDebug(Object object, String msg) {
        if (enabled && level <= LEVEL_DEBUG) {
            String tag = getClassTag(object);
            if (msg == null) {
                logChunked(TAG_PREFIX + tag, "null", LEVEL_DEBUG);
            } else {
                logChunked(TAG_PREFIX + tag, msg, LEVEL_DEBUG);
            }
        }
    }

    /**
     * 以{@link #LEVEL_VERBOSE}打印日志信息。对于超过设定长度的信息进行切分打印。
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logVerbose(String tag, String msg) {
        if (enabled && level <= LEVEL_VERBOSE) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                logChunked(TAG_PREFIX + tag, "null", LEVEL_VERBOSE);
            } else {
                logChunked(TAG_PREFIX + tag, msg, LEVEL_VERBOSE);
            }
        }
    }

    /**
     * 以{@link #LEVEL_DEBUG}打印日志信息。对于超过设定长度的信息进行切分打印。
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logDebugMsg(String tag, String msg) {
        if (enabled && level <= LEVEL_DEBUG) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                logChunked(TAG_PREFIX + tag, "null", LEVEL_DEBUG);
            } else {
                logChunked(TAG_PREFIX + tag, msg, LEVEL_DEBUG);
            }
        }
    }

    /**
     * 以{@link #LEVEL_INFO}打印日志信息。对于超过设定长度的信息进行切分打印。
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logInfoMsg(String tag, String msg) {
        if (enabled && level <= LEVEL_INFO) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                logChunked(TAG_PREFIX + tag, "null", LEVEL_INFO);
            } else {
                logChunked(TAG_PREFIX + tag, msg, LEVEL_INFO);
            }
        }
    }

    /**
     * 以{@link #LEVEL_WARN}打印日志信息。对于超过设定长度的信息进行切分打印。
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logWarnMsg(String tag, String msg) {
        if (enabled && level <= LEVEL_WARN) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                logChunked(TAG_PREFIX + tag, "null", LEVEL_WARN);
            } else {
                logChunked(TAG_PREFIX + tag, msg, LEVEL_WARN);
            }
        }
    }

    /**
     * 以{@link #LEVEL_ERROR}打印日志信息。对于超过设定长度的信息进行切分打印。
     *
     * @param tag Used to identify the source of a log message.  It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logErrorMsg(String tag, String msg) {
        if (enabled && level <= LEVEL_ERROR) {
            if (tag == null) {
                tag = "";
            }
            if (msg == null) {
                logChunked(TAG_PREFIX + tag, "null", LEVEL_ERROR);
            } else {
                logChunked(TAG_PREFIX + tag, msg, LEVEL_ERROR);
            }
        }
    }

    /**
     * Callers must check enabled and level first, because neither this method nor printByLevel
     * checks them. The tag must already carry the "WV_" prefix.
     */
    private static void logChunked(String tag, String msg, int logLevel) {
        int msgLength = msg.length();
        // A message of exactly MAX_CHUNK_LENGTH characters or less is printed once under the
        // unchanged tag.
        if (msgLength > MAX_CHUNK_LENGTH) {
            int length;
            int index = 0;
            // Chunks are tagged with an "_" plus a running index, so the pieces can be put back in
            // order. For example, 4500 characters give WV_Tag_0 with chars 0 to 1999, WV_Tag_1
            // with 2000 to 3999, and WV_Tag_2 with 4000 to 4499.
            String chunkedTag = tag + "_";
            // Despite its name, length is the end index of the current chunk, and it becomes the
            // start of the next one.
            for (int startPos = 0; startPos < msgLength; startPos = length) {
                // Splitting is by char index, so a surrogate pair or a multi-char sequence can be
                // split across two chunks.
                if (startPos + MAX_CHUNK_LENGTH < msgLength) {
                    length = startPos + MAX_CHUNK_LENGTH;
                } else {
                    length = msgLength;
                }
                printByLevel(chunkedTag + index, msg.substring(startPos, length), logLevel);
                ++index;
            }
        } else {
            printByLevel(tag, msg, logLevel);
        }
    }

    /**
     * Maps a LEVEL_* value to the matching Log call. The switch works because every LEVEL_* is a
     * compile-time constant taken from android.util.Log.
     */
    private static void printByLevel(String tag, String msg, int logLevel) {
        switch (logLevel) {
            case LEVEL_DEBUG:
                Log.d(tag, msg);
                break;
            case LEVEL_ERROR:
                Log.e(tag, msg);
                break;
            case LEVEL_INFO:
                Log.i(tag, msg);
                break;
            // android.util.Log has no plain assert-level print method like the others, so assert
            // messages go out at error level.
            case LEVEL_ASSERT:
                Log.e(tag, msg);
                break;
            case LEVEL_VERBOSE:
                Log.v(tag, msg);
                break;
            case LEVEL_WARN:
                Log.w(tag, msg);
                break;
            // Any value that is not a LEVEL_* constant is printed at verbose level.
            default:
                Log.v(tag, msg);
                break;
        }
    }

    // 以下为调用方使用的别名：i3/d3 同 i/d，e2/i4 以实例类名为TAG，log/info 同 i，debug 同 d，error 同 e。
    public static int i3(String tag, String msg) {
        return i(tag, msg);
    }

    public static int d3(String tag, String msg) {
        return d(tag, msg);
    }

    public static int e2(Object object, String msg) {
        return e(object, msg);
    }

    public static int i4(Object object, String msg) {
        return i(object, msg);
    }

    public static int log(String tag, String msg) {
        return i(tag, msg);
    }

    public static int log(Object object, String msg) {
        return i(object, msg);
    }

    public static int info(String tag, String msg) {
        return i(tag, msg);
    }

    public static int debug(String tag, String msg) {
        return d(tag, msg);
    }

    public static int debug(Object object, String msg) {
        return d(object instanceof Class ? ((Class<?>) object).getSimpleName() : getClassTag(object), msg);
    }

    public static int error(String tag, String msg) {
        return e(tag, msg);
    }

}
