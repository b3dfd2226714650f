/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.core.options.ZLColorOption;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.core.util.ZLColor;

/**
 * The page colours: a wallpaper (an asset path; "" for none), else the background colour, and
 * the text colour.
 */
public final class ColorProfile {
	public final ZLStringOption WallpaperOption = new ZLStringOption("Colors", "Wallpaper", "");
	public final ZLColorOption BackgroundOption = new ZLColorOption("Colors", "Background", new ZLColor(0xFFFFFF));
	public final ZLColorOption RegularTextOption = new ZLColorOption("Colors", "Text", new ZLColor(0x000000));
}
