/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.options;

public final class ZLEnumOption<T extends Enum<T>> extends ZLOption {
	private final T myDefaultValue;

	public ZLEnumOption(String group, String name, T defaultValue) {
		super(group, name);
		myDefaultValue = defaultValue;
	}

	public T getValue() {
		try {
			return Enum.valueOf(myDefaultValue.getDeclaringClass(), getConfigValue(myDefaultValue.name()));
		} catch (IllegalArgumentException e) {
			return myDefaultValue;
		}
	}

	public void setValue(T value) {
		setConfigValue(value.name());
	}
}
