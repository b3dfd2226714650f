/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls. It extends the app's own BaseApplication, as GlobalApp, which
 * extends this class, calls BaseApplication's members on itself.
 */
package org.geometerplus.zlibrary.ui.android.library;

import com.ixneren.reader.ui.util.BaseApplication;

import org.geometerplus.zlibrary.core.application.ZLApplication;

public abstract class ZLAndroidApplication extends BaseApplication {
	@Override
	public void onCreate() {
		new ZLAndroidLibrary(this);
		super.onCreate();
	}

	/** Called when a reading activity creates its engine application. */
	public void init(ZLApplication application) {
	}

	/** Called by the reading widget with the battery charge, in percent. */
	public void setBatteryLevel(int percent) {
	}
}
