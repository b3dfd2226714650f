/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.text.view.style;

public final class ZLTextStyleCollection {
	private static ZLTextStyleCollection ourInstance;

	private final ZLTextBaseStyle myBaseStyle = new ZLTextBaseStyle();

	private ZLTextStyleCollection() {
	}

	public static synchronized ZLTextStyleCollection Instance() {
		if (ourInstance == null) {
			ourInstance = new ZLTextStyleCollection();
		}
		return ourInstance;
	}

	public ZLTextBaseStyle getBaseStyle() {
		return myBaseStyle;
	}
}
