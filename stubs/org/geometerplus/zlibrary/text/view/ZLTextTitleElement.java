/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.text.view;

/**
 * resetFlag: set when the font settings change, so the view lays its text out again.
 */
public final class ZLTextTitleElement {
	public static boolean resetFlag = false;

	private ZLTextTitleElement() {
	}
}
