/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.text.view.style;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.geometerplus.zlibrary.core.options.ZLIntegerOption;

/**
 * The text style options, in pixels: font and title size, the space between lines
 * (row padding plus line space) and the space before each paragraph (margin).
 */
public final class ZLTextBaseStyle {
	public final ZLIntegerOption FontSizeOption;
	public final ZLIntegerOption TitleSizeOption;
	public final ZLIntegerOption LineSpaceOption;
	public final ZLIntegerOption CommonParagraphMarginOption;
	public final ZLIntegerOption CommonParagraphROWPaddingOption;

	ZLTextBaseStyle() {
		final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		FontSizeOption = new ZLIntegerOption("Style", "FontSize", (int)(18 * metrics.scaledDensity));
		TitleSizeOption = new ZLIntegerOption("Style", "TitleSize", (int)(22 * metrics.scaledDensity));
		LineSpaceOption = new ZLIntegerOption("Style", "LineSpace", 12);
		CommonParagraphMarginOption = new ZLIntegerOption("Style", "ParagraphMargin", (int)(8 * metrics.density));
		CommonParagraphROWPaddingOption = new ZLIntegerOption("Style", "RowPadding", (int)(6 * metrics.density));
	}
}
