/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.filesystem;

/**
 * A book of the app's own store, read chapter by chapter (file type "17kTN"); its path is the
 * book id.
 */
public class ZL17KPlainTxtFile extends ZLTxtFile {
	public ZL17KPlainTxtFile(String bookId, String bookName, String chapterId) {
		super(bookId, bookName, chapterId);
	}

	@Override
	public String getExtension() {
		return "17kTN";
	}

	public String getBookId() {
		return getPath();
	}
}
