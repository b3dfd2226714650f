/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.options;

import android.content.Context;
import android.content.SharedPreferences;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

import java.util.HashMap;
import java.util.Map;

/**
 * An engine option, kept under "group:name" in the shared preferences "zloptions". Before the
 * library exists (no application yet) values live in memory only.
 */
public abstract class ZLOption {
	private static final Map<String, String> ourMemory = new HashMap<String, String>();
	private final String myKey;

	protected ZLOption(String group, String name) {
		myKey = group + ":" + name;
	}

	private static SharedPreferences preferences() {
		final ZLAndroidLibrary library = ZLAndroidLibrary.Instance();
		return library == null ? null
			: library.getApplication().getSharedPreferences("zloptions", Context.MODE_PRIVATE);
	}

	protected final String getConfigValue(String defaultValue) {
		final SharedPreferences preferences = preferences();
		if (preferences == null) {
			synchronized (ourMemory) {
				final String value = ourMemory.get(myKey);
				return value != null ? value : defaultValue;
			}
		}
		return preferences.getString(myKey, defaultValue);
	}

	protected final void setConfigValue(String value) {
		final SharedPreferences preferences = preferences();
		if (preferences == null) {
			synchronized (ourMemory) {
				ourMemory.put(myKey, value);
			}
		} else {
			preferences.edit().putString(myKey, value).apply();
		}
	}
}
