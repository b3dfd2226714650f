/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.ui.android.util;

import android.graphics.Color;

import org.geometerplus.zlibrary.core.util.ZLColor;

public final class ZLAndroidColorUtil {
	private ZLAndroidColorUtil() {
	}

	/** The opaque Android colour; 0 for null. */
	public static int rgb(ZLColor color) {
		return color != null ? Color.rgb(color.Red, color.Green, color.Blue) : 0;
	}
}
