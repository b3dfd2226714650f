/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.view;

import android.graphics.Canvas;

import org.geometerplus.fbreader.library.Bookmark;

import java.util.List;

/**
 * What the widget shows: pages that it paints, and turns when the user taps or drags.
 */
public abstract class ZLView {
	public enum Animation {
		none, curl, slide, shift
	}

	public enum PageIndex {
		previous, current, next
	}

	public enum Direction {
		leftToRight, rightToLeft, up, down
	}

	public abstract List<Bookmark> getBookmarksInCurPage();

	/** The size of the widget, in pixels. */
	public abstract void setSize(int width, int height);

	public abstract void paint(Canvas canvas, PageIndex pageIndex);

	/** Whether that page exists in the text shown now. */
	public abstract boolean canScroll(PageIndex pageIndex);

	/** Makes that page the current one. */
	public abstract void onScrollingFinished(PageIndex pageIndex);
}
