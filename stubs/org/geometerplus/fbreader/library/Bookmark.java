/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.library;

import org.geometerplus.zlibrary.text.view.ZLTextPosition;

import java.util.Date;

/**
 * A bookmark: a position (its tag is the chapter id) in a book, with the chapter title, the text
 * that starts there and when it was made. Two bookmarks with the same database id are equal.
 */
public final class Bookmark extends ZLTextPosition {
	private static final long serialVersionUID = 1L;

	private long myId;
	private final long myBookId;
	private final String myBookTitle;
	private final String myText;
	private final Date myTime;

	public Bookmark(long bookId, String bookTitle, String text, ZLTextPosition position) {
		this(-1, bookId, bookTitle, text, new Date(), position);
	}

	public Bookmark(long id, long bookId, String bookTitle, String text, Date time, ZLTextPosition position) {
		super(position);
		myId = id;
		myBookId = bookId;
		myBookTitle = bookTitle;
		myText = text;
		myTime = time;
	}

	public long getId() {
		return myId;
	}

	public void setId(long id) {
		myId = id;
	}

	public long getBookId() {
		return myBookId;
	}

	/** The title of the bookmark's chapter. */
	public String getBookTitle() {
		return myBookTitle;
	}

	public String getText() {
		return myText;
	}

	public Date getTime() {
		return myTime;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof Bookmark && myId != -1 && myId == ((Bookmark)other).myId;
	}

	@Override
	public int hashCode() {
		return (int)(myId ^ (myId >>> 32));
	}
}
