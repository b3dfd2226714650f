package com.ixneren.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PreferenceHelper 处理SharedPreferences存储以及取出
 */
public class PreferenceHelper {

    /** XML文件名字 **/
    public static String prefsName = "TrineaAndroidCommon";

    private PreferenceHelper() {
        throw new AssertionError();
    }

    /***
     * 以键值对的方式写入String值
     *
     * @param context
     *            上下文
     * @param key
     *            设置值键
     * @param value
     *            设置值值
     * @return boolean 是否成功
     */
    public static boolean putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * 通过键取出String值
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @return String 取出的String值
     */
    public static String getString3(Context context, String key) {
        return getString2(context, key, null);
    }

    /**
     * 通过键取出String值
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @param defValue
     *            缺省值
     * @return String 取出的String值
     */
    public static String getString2(Context context, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    /***
     * 以键值对的方式写入int值
     *
     * @param context
     *            上下文
     * @param key
     *            设置值键
     * @param value
     *            设置值值
     * @return boolean 是否成功
     */
    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * 通过键取出int值，默认值为-1
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @return int 获取到的值
     */
    public static int getInt3(Context context, String key) {
        return getInt2(context, key, -1);
    }

    /**
     * 通过键取出int值
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @param defValue
     *            缺省值
     * @return int 获取到的值
     */
    public static int getInt2(Context context, String key, int defValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    /***
     * 以键值对的方式写入long值
     *
     * @param context
     *            上下文
     * @param key
     *            设置值键
     * @param value
     *            设置值值
     * @return boolean 是否成功
     */
    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * 通过键取出long值，默认值为-1
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @return long 获取到的值
     */
    public static long getLong2(Context context, String key) {
        return getLong3(context, key, -1);
    }

    /**
     * 通过键取出long值
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @param defValue
     *            缺省值
     * @return long 获取到的值
     */
    public static long getLong3(Context context, String key, long defValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getLong(key, defValue);
    }

    /***
     * 以键值对的方式写入float值
     *
     * @param context
     *            上下文
     * @param key
     *            设置值键
     * @param value
     *            设置值值
     * @return boolean 是否成功
     */
    public static boolean putFloat(Context context, String key, float value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    /**
     * 通过键取出float值，默认值为-1
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @return float 获取到的值
     */
    public static float getFloat2(Context context, String key) {
        return getFloat3(context, key, -1);
    }

    /**
     * 通过键取出float值
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @param defValue
     *            缺省值
     * @return float 获取到的值
     */
    public static float getFloat3(Context context, String key, float defValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getFloat(key, defValue);
    }

    /***
     * 以键值对的方式写入boolean值
     *
     * @param context
     *            上下文
     * @param key
     *            设置值键
     * @param value
     *            设置值值
     * @return boolean 是否成功
     */
    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * 通过键取出boolean值，默认值为false
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @return boolean 获取到的值
     */
    public static boolean getBoolean2(Context context, String key) {
        return getBoolean3(context, key, false);
    }

    /**
     * 通过键取出boolean值
     *
     * @param context
     *            上下文
     * @param key
     *            获取值的键
     * @param defValue
     *            缺省值
     * @return boolean 获取到的值
     */
    public static boolean getBoolean3(Context context, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }
}
