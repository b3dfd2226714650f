/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.view.ZLView;

/**
 * Images of the previous, current and next page for the animations, painted by the view when
 * first asked for and kept until reset.
 */
class BitmapManager {
	private final ZLAndroidWidget myWidget;
	private final Bitmap[] myBitmaps = new Bitmap[3];
	private final boolean[] myValid = new boolean[3];

	BitmapManager(ZLAndroidWidget widget) {
		myWidget = widget;
	}

	Bitmap getBitmap(ZLView.PageIndex index) {
		final int width = Math.max(1, myWidget.getWidth());
		final int height = Math.max(1, myWidget.getHeight());
		final int i = index.ordinal();
		if (myBitmaps[i] == null || myBitmaps[i].getWidth() != width || myBitmaps[i].getHeight() != height) {
			myBitmaps[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			myValid[i] = false;
		}
		if (!myValid[i]) {
			final ZLApplication application = ZLApplication.Instance();
			final ZLView view = application != null ? application.getCurrentView() : null;
			if (view != null) {
				view.setSize(width, height);
				view.paint(new Canvas(myBitmaps[i]), index);
			}
			myValid[i] = true;
		}
		return myBitmaps[i];
	}

	void reset() {
		myValid[0] = myValid[1] = myValid[2] = false;
	}
}
