/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * Writes paragraphs into a book model's text model. A title outside a paragraph is a paragraph
 * of its own; inside one it makes that paragraph a title.
 */
public final class BookReader {
	private final BookModel myModel;
	private ZLTextModel myTextModel;
	private int myParagraph = -1;

	public BookReader(BookModel model) {
		myModel = model;
	}

	/** Writes from now on into the main text model. */
	public void setMainTextModel() {
		myTextModel = myModel.getTextModel();
		myParagraph = -1;
	}

	/** Text kinds style text in the engine; this stand-in styles titles only (addTitle). */
	public void pushKind(byte kind) {
	}

	public void popKind() {
	}

	public void beginParagraph() {
		if (myTextModel != null) {
			myParagraph = myTextModel.addParagraph(false);
		}
	}

	public void endParagraph() {
		myParagraph = -1;
	}

	public void addTitle(String id, String title) {
		if (myTextModel == null) {
			return;
		}
		if (myParagraph < 0) {
			myTextModel.appendText(myTextModel.addParagraph(true), title != null ? title : "");
		} else {
			myTextModel.setTitle(myParagraph);
			myTextModel.appendText(myParagraph, title != null ? title : "");
		}
	}

	/** Indents the paragraph by that many full-width spaces. */
	public void addFixedHSpace(short length) {
		if (myParagraph >= 0) {
			for (int i = 0; i < length; ++i) {
				myTextModel.appendText(myParagraph, "\u3000");
			}
		}
	}

	public void addData(char[] data) {
		if (myParagraph >= 0 && data != null) {
			myTextModel.appendText(myParagraph, new String(data));
		}
	}
}
