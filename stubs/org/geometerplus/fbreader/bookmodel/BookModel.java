/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The open book: its text model (one chapter for the app's books, the whole text for a TXT
 * file) and its bookmarks, loaded from the database on first use.
 */
public final class BookModel {
	public final ReadBook Book;
	private final ZLTextModel myTextModel = new ZLTextModel();
	private List<Bookmark> myBookmarks;

	public BookModel(ReadBook book) {
		Book = book;
	}

	public ZLTextModel getTextModel() {
		return myTextModel;
	}

	/** Empties the text model before a new chapter is written into it. */
	public void reset() {
		myTextModel.clear();
	}

	public synchronized List<Bookmark> getAllBookmarks() {
		if (myBookmarks == null) {
			myBookmarks = Book != null && Book.getId() != -1
				? SQLiteBooksDatabase.Instance().loadBookmarks(Book.getId(), true)
				: new ArrayList<Bookmark>();
		}
		return myBookmarks;
	}
}
