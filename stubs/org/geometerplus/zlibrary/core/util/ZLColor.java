/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.util;

/**
 * An RGB colour with an alpha. ZLColor(int) keeps the low 24 bits and is opaque; getIntValue
 * gives the Android ARGB value, as the callers pass it to setBackgroundColor and eraseColor.
 */
public final class ZLColor {
	public final short Red;
	public final short Green;
	public final short Blue;
	public final short Alpha;

	public ZLColor(int r, int g, int b, int a) {
		Red = (short)(r & 0xFF);
		Green = (short)(g & 0xFF);
		Blue = (short)(b & 0xFF);
		Alpha = (short)(a & 0xFF);
	}

	public ZLColor(int rgb) {
		this((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 0xFF);
	}

	public int getIntValue() {
		return (Alpha << 24) | (Red << 16) | (Green << 8) | Blue;
	}
}
