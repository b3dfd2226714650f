/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.formats;

/**
 * A book read one chapter at a time by the app's chapter reader.
 */
public interface IChapterReadBook {
	BasicChapterReader getReader();
}
