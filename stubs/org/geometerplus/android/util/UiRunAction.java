/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.android.util;

import android.app.Activity;

/**
 * Work for UIUtil.doRun: doInBackground off the main thread, then doInForeground with its
 * result on it.
 */
public abstract class UiRunAction<T> {
	private final Activity myActivity;

	public UiRunAction(Activity activity) {
		myActivity = activity;
	}

	protected abstract T doInBackground();

	protected abstract void doInForeground(T result);

	/** Whether the activity is still there to show the result. */
	public boolean canRunn() {
		return myActivity != null && !myActivity.isFinishing();
	}
}
