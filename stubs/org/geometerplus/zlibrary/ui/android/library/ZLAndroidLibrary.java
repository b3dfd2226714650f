/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Application;

import org.geometerplus.zlibrary.core.options.ZLIntegerOption;

/**
 * Made by the application when it starts; holds it for the engine's options, assets and
 * database.
 */
public final class ZLAndroidLibrary {
	private static ZLAndroidLibrary ourInstance;

	/** Screen brightness, 0..255 (the reading settings' seek bar). */
	public final ZLIntegerOption ScreenBrightnessLevelOption =
		new ZLIntegerOption("LookNFeel", "ScreenBrightnessLevel", 50);

	private final Application myApplication;

	public ZLAndroidLibrary(Application application) {
		myApplication = application;
		ourInstance = this;
	}

	public static ZLAndroidLibrary Instance() {
		return ourInstance;
	}

	public Application getApplication() {
		return myApplication;
	}
}
