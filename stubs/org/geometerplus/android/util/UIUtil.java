/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.android.util;

import android.os.Handler;
import android.os.Looper;

public final class UIUtil {
	private static final Handler ourMainHandler = new Handler(Looper.getMainLooper());

	private UIUtil() {
	}

	/** Runs the action's doInBackground on a new thread and its doInForeground on the main one. */
	public static <T> void doRun(final UiRunAction<T> action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final T result = action.doInBackground();
				ourMainHandler.post(new Runnable() {
					@Override
					public void run() {
						action.doInForeground(result);
					}
				});
			}
		}).start();
	}
}
