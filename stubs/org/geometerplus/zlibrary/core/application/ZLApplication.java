/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.application;

import android.app.Activity;

import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

/**
 * The engine's application object for one reading activity. The last one created is
 * Instance(); the widget attaches itself when it enters the window.
 */
public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	private final Activity myActivity;
	private ZLView myView;
	private ZLAndroidWidget myViewWidget;

	protected ZLApplication(Activity activity) {
		ourInstance = this;
		myActivity = activity;
		if (activity != null && activity.getApplication() instanceof ZLAndroidApplication) {
			((ZLAndroidApplication)activity.getApplication()).init(this);
		}
	}

	public static ZLApplication Instance() {
		return ourInstance;
	}

	public final Activity getAppContext() {
		return myActivity;
	}

	protected final void setView(ZLView view) {
		myView = view;
	}

	public final ZLView getCurrentView() {
		return myView;
	}

	public final ZLAndroidWidget getViewWidget() {
		return myViewWidget;
	}

	public final void setViewWidget(ZLAndroidWidget widget) {
		myViewWidget = widget;
	}

	/** Finishes the reading activity unless it is finishing already. */
	public void closeWindow() {
		if (myActivity != null && !myActivity.isFinishing()) {
			myActivity.finish();
		}
	}
}
