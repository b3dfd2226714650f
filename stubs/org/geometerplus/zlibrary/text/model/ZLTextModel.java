/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.text.model;

import java.util.ArrayList;

/**
 * The text the view lays out: a list of paragraphs, each a string, some of them titles.
 */
public final class ZLTextModel {
	private final ArrayList<StringBuilder> myTexts = new ArrayList<StringBuilder>();
	private final ArrayList<Boolean> myTitles = new ArrayList<Boolean>();

	public int getParagraphsNumber() {
		return myTexts.size();
	}

	public String getParagraphText(int index) {
		return myTexts.get(index).toString();
	}

	public boolean isTitle(int index) {
		return myTitles.get(index);
	}

	/** Starts a paragraph and returns its index. */
	public int addParagraph(boolean title) {
		myTexts.add(new StringBuilder());
		myTitles.add(title);
		return myTexts.size() - 1;
	}

	public void appendText(int index, CharSequence text) {
		myTexts.get(index).append(text);
	}

	public void setTitle(int index) {
		myTitles.set(index, true);
	}

	public void clear() {
		myTexts.clear();
		myTitles.clear();
	}
}
