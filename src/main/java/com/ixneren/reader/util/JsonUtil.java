/*
 * Wraps org.json lookups so a null object, a null key or an absent value returns a default instead
 * of throwing. The opt methods coerce types, and the camel-case variants forward to the upper-case
 * ones.
 */
package com.ixneren.reader.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 容错的 JSON 取值：对象为 null、键不存在或类型不符时返回默认值（字符串为 ""，数字为 0）。
 */
public class JsonUtil {

    private JsonUtil() {
    }

    public static String getString(JSONObject obj, String key) {
        // isNull covers both an absent key and an explicit JSON null.
        if (obj == null || key == null || obj.isNull(key)) {
            return "";
        }
        // A non-string value comes back as its text, so 12 gives "12".
        return obj.optString(key, "");
    }

    public static int getInt(JSONObject obj, String key) {
        return getInt(obj, key, 0);
    }

    public static int getInt(JSONObject obj, String key, int defValue) {
        if (obj == null || key == null) {
            return defValue;
        }
        // optInt parses numeric strings and truncates doubles: "7" gives 7 and 3.9 gives 3, while
        // anything else gives defValue.
        return obj.optInt(key, defValue);
    }

    public static int optInt(JSONObject obj, String key, int defValue) {
        return getInt(obj, key, defValue);
    }

    public static boolean getBoolean(JSONObject obj, String key, boolean defValue) {
        if (obj == null || key == null) {
            return defValue;
        }
        return obj.optBoolean(key, defValue);
    }

    public static JSONArray getJSONArray(JSONObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        // Returns null, not an empty array, when the key is absent or its value is not an array.
        return obj.optJSONArray(key);
    }

    public static JSONArray getJsonArray(JSONObject obj, String key) {
        return getJSONArray(obj, key);
    }

    public static JSONObject getJSONObject(JSONObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        return obj.optJSONObject(key);
    }

    public static JSONObject getJsonObject(JSONObject obj, String key) {
        return getJSONObject(obj, key);
    }
}
