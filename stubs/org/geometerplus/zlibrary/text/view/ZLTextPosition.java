/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.text.view;

import java.io.Serializable;

/**
 * A place in a text model: paragraph, element (here the character offset in the paragraph) and
 * char index (always 0 here). The tag names the chapter the model holds: the app's chapter id.
 */
public class ZLTextPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int myParagraphIndex;
	protected int myElementIndex;
	protected int myCharIndex;
	private String myTag;

	public ZLTextPosition() {
	}

	public ZLTextPosition(int paragraphIndex, int elementIndex, int charIndex, String tag) {
		myParagraphIndex = paragraphIndex;
		myElementIndex = elementIndex;
		myCharIndex = charIndex;
		myTag = tag;
	}

	public ZLTextPosition(ZLTextPosition position) {
		this(position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex(), position.getTag());
	}

	public int getParagraphIndex() {
		return myParagraphIndex;
	}

	public int getElementIndex() {
		return myElementIndex;
	}

	public int getCharIndex() {
		return myCharIndex;
	}

	public String getTag() {
		return myTag;
	}

	public void setTag(String tag) {
		myTag = tag;
	}

	/** Orders by paragraph, then element, then char. */
	public int compareTo(ZLTextPosition position) {
		if (myParagraphIndex != position.getParagraphIndex()) {
			return myParagraphIndex < position.getParagraphIndex() ? -1 : 1;
		}
		if (myElementIndex != position.getElementIndex()) {
			return myElementIndex < position.getElementIndex() ? -1 : 1;
		}
		return myCharIndex == position.getCharIndex() ? 0 : (myCharIndex < position.getCharIndex() ? -1 : 1);
	}
}
