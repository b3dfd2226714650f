/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.application;

import java.util.HashMap;
import java.util.Map;

/**
 * Key code to action name ("volumeKeyScrollForward", "volumeKeyScrollBackward", "none").
 */
public final class ZLKeyBindings {
	private final Map<String, String> myBindings = new HashMap<String, String>();

	public void bindKey(int key, boolean longPress, String actionId) {
		myBindings.put(key + ":" + longPress, actionId);
	}

	public String getBinding(int key, boolean longPress) {
		final String actionId = myBindings.get(key + ":" + longPress);
		return actionId != null ? actionId : "none";
	}
}
