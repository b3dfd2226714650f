/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.core.options.ZLEnumOption;
import org.geometerplus.zlibrary.core.view.ZLView;

public final class ScrollingPreferences {
	private static ScrollingPreferences ourInstance;

	public final ZLEnumOption<ZLView.Animation> AnimationOption =
		new ZLEnumOption<ZLView.Animation>("Scrolling", "Animation", ZLView.Animation.slide);

	private ScrollingPreferences() {
	}

	public static synchronized ScrollingPreferences Instance() {
		if (ourInstance == null) {
			ourInstance = new ScrollingPreferences();
		}
		return ourInstance;
	}

	/** Whether page turns are animated. */
	public boolean isEnabled() {
		return AnimationOption.getValue() != ZLView.Animation.none;
	}
}
