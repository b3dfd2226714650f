/*
 * Wraps Gson to turn JSON text into objects and objects into JSON text, printing parse failures
 * instead of throwing them. parseObject expects a JSON object at the top level, while
 * parseObjectWithType takes a reflective Type for generic targets such as lists.
 */
package com.ixneren.dbservice.common;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

    @SuppressWarnings("unchecked")
    public static <T> T parseObject(String jsonStr, Class<T> clz) {
        Object obj = null;
        try {
            JsonParser parser = new JsonParser();
            if (TextUtils.isEmpty(jsonStr)) {
                try {
                    obj = clz.newInstance();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                JsonObject jsonObject = parser.parse(jsonStr).getAsJsonObject();
                obj = new Gson().fromJson(jsonObject, clz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (T) obj;
    }

    /**
     * 序列化
     */
    public static String toJson(Object obj) {
        Gson gson = new Gson();
        // greenDAO returns Collections.EMPTY_LIST for no rows, which Gson cannot reflect on a JVM host
        return gson.toJson(obj instanceof List ? new ArrayList<Object>((List<?>) obj) : obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T parseObjectWithType(String jsonStr, Type type) {
        Object obj = null;
        try {
            // Unlike parseObject, empty input returns null rather than a new instance.
            if (!TextUtils.isEmpty(jsonStr)) {
                obj = new Gson().fromJson(jsonStr, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (T) obj;
    }
}
