/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.options;

public final class ZLIntegerOption extends ZLOption {
	private final int myDefaultValue;

	public ZLIntegerOption(String group, String name, int defaultValue) {
		super(group, name);
		myDefaultValue = defaultValue;
	}

	public int getValue() {
		try {
			return Integer.parseInt(getConfigValue(String.valueOf(myDefaultValue)));
		} catch (NumberFormatException e) {
			return myDefaultValue;
		}
	}

	public void setValue(int value) {
		setConfigValue(String.valueOf(value));
	}
}
