/*
 * Hands objects between callers by key; take returns the stored object and removes it, so each put
 * is taken at most once.
 */
package com.ixneren.readerapi.utils;

import android.text.TextUtils;

import java.util.HashMap;

/**
* Desc: 临时存储对象实例，按键取出后即移除。
*/
public class MemoryStore {
	private static HashMap<String, Object> store = new HashMap<String, Object>(8);

	/**
	 * Null or empty keys are ignored: put stores nothing, take returns null, contains returns
	 * false.
	 */
	public static void put(String key, Object object) {
		if (!TextUtils.isEmpty(key)) {
			store.put(key, object);
		}
	}

	public static Object take(String key) {
		return TextUtils.isEmpty(key) ? null : store.remove(key);
	}

    public static boolean contains(String key) {
        return TextUtils.isEmpty(key) ? false : store.containsKey(key);
    }

	public static void clear() {
		store.clear();
	}
}
