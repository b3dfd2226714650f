/*
 * A process-wide singleton keeps one file per key under a fixed directory, and every read and
 * write goes through the same key-to-file mapping. Storage is plain Java serialization, so any
 * Serializable works and the stored type comes back as it was. JSON arrays are stored as their
 * text and parsed again when read. Failures are printed and swallowed: a failed write leaves
 * nothing usable, and reads then return null. Writes, reads and deletes synchronize on the
 * instance, so they do not interleave within the process.
 */
package com.ixneren.readerapi.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 本地数据缓存：每个键一个文件（应用缓存目录下的 ACache 目录），值按 Java 序列化保存，
 * 文字、JSON 数组和对象都能存取。
 */
public class CacheManager {
    /**
     * Created once by get(Context); the first Context decides the directory, and later calls
     * ignore their argument.
     */
    private static CacheManager instance;
    private final File dir;

    private CacheManager(File dir) {
        this.dir = dir;
    }

    public static synchronized CacheManager get(Context context) {
        if (instance == null) {
            // The application context is used only to resolve the directory, and the instance
            // keeps just the File.
            File dir = new File(context.getApplicationContext().getCacheDir(), "ACache");
            dir.mkdirs();
            instance = new CacheManager(dir);
        }
        return instance;
    }

    public static CacheManager getInstance(Context context) {
        return get(context);
    }

    private File fileOf(String key) {
        // The file name is the decimal hashCode of the key. For example, the key "a" becomes the
        // file "97". The key must be non-null.
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, Serializable value) {
        // Recreates the directory if it was removed after get() ran, so the stream can open the
        // file.
        dir.mkdirs();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(fileOf(key)));
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void put(String key, String value) {
        // The cast selects the synchronized Serializable overload; without it this call would
        // resolve to itself.
        put(key, (Serializable) value);
    }

    public void put(String key, JSONArray value) {
        // Stores the array's text, so getAsObject returns a String here. A null array throws
        // NullPointerException.
        put(key, (Serializable) value.toString());
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    /** 没有该键或读取失败时返回 null */
    public synchronized Object getAsObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            in = new ObjectInputStream(fis);
            // A truncated or incompatible file makes readObject throw, and the catch turns that
            // into null.
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closing the object stream also closes the file stream beneath it, so the file
                // stream is closed directly only when the wrapper was never created.
                if (in != null) {
                    in.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) getAsObject(key);
    }

    public String getAsString(String key) {
        Object value = getAsObject(key);
        // Returns null for a stored non-String value, such as an Integer, as well as for a missing
        // key.
        return value instanceof String ? (String) value : null;
    }

    public String getString(String key) {
        return getAsString(key);
    }

    public JSONArray getJSONArray(String key) {
        String value = getAsString(key);
        if (value == null) {
            return null;
        }
        try {
            // Malformed text gives null, the same result as a missing key.
            return new JSONArray(value);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        // Returns false when no file existed for the key.
        return fileOf(key).delete();
    }
}
