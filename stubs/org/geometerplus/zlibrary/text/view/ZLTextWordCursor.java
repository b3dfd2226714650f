/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * A position that moves within the view's model (the view's start and end cursors).
 */
public final class ZLTextWordCursor extends ZLTextPosition {
	private static final long serialVersionUID = 1L;

	private transient ZLTextModel myModel;

	public void setModel(ZLTextModel model) {
		myModel = model;
		moveTo(0, 0);
	}

	public void moveTo(int paragraphIndex, int elementIndex) {
		myParagraphIndex = paragraphIndex;
		myElementIndex = elementIndex;
		myCharIndex = 0;
	}

	/** Moves to the start of that paragraph, kept within the model. */
	public void moveToParagraph(int paragraphIndex) {
		final int count = myModel != null ? myModel.getParagraphsNumber() : 0;
		moveTo(Math.max(0, Math.min(paragraphIndex, count - 1)), 0);
	}

	public void moveToParagraphStart() {
		moveTo(myParagraphIndex, 0);
	}

	public void moveToParagraphEnd() {
		final boolean exists = myModel != null && myParagraphIndex < myModel.getParagraphsNumber();
		moveTo(myParagraphIndex, exists ? myModel.getParagraphText(myParagraphIndex).length() : 0);
	}
}
