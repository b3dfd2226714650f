/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.options;

import org.geometerplus.zlibrary.core.util.ZLColor;

/**
 * A colour option; null (stored as "") means no colour.
 */
public final class ZLColorOption extends ZLOption {
	private final ZLColor myDefaultValue;

	public ZLColorOption(String group, String name, ZLColor defaultValue) {
		super(group, name);
		myDefaultValue = defaultValue;
	}

	public ZLColor getValue() {
		final String value = getConfigValue(null);
		if (value == null) {
			return myDefaultValue;
		}
		try {
			final int argb = (int)Long.parseLong(value);
			return new ZLColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >> 24) & 0xFF);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setValue(ZLColor value) {
		setConfigValue(value != null ? String.valueOf(value.getIntValue()) : "");
	}
}
