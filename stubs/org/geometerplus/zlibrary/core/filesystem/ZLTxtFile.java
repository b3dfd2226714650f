/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.filesystem;

import com.ixneren.dbservice.aidl.ShelfBook;

import org.geometerplus.fbreader.library.Bookmark;

/**
 * A plain-text book as the reader opens it: a local TXT file (path, name) with an optional
 * chapter to open, and what the reading screen adds: the shelf book, a bookmark to open at and
 * whether to start from the stored reading position.
 */
public class ZLTxtFile extends ZLFile {
	private final String myName;
	private final String myChapterId;
	private ShelfBook myShelfBook;
	private Bookmark myBookMark;
	private boolean myUsingStoredPosition;

	public ZLTxtFile(String path, String name, String chapterId) {
		super(path);
		myName = name;
		myChapterId = chapterId;
	}

	@Override
	public String getExtension() {
		return "txt";
	}

	public String getBookName() {
		return myName;
	}

	public String getChapterId() {
		return myChapterId;
	}

	@Override
	public ShelfBook getShelfBook() {
		return myShelfBook;
	}

	public void setShelfBook(ShelfBook shelfBook) {
		myShelfBook = shelfBook;
	}

	public Bookmark getBookMark() {
		return myBookMark;
	}

	public void setBookMark(Bookmark bookmark) {
		myBookMark = bookmark;
	}

	public boolean isUsingStoredPosition() {
		return myUsingStoredPosition;
	}

	public void setUsingStoredPosition(boolean usingStoredPosition) {
		myUsingStoredPosition = usingStoredPosition;
	}
}
