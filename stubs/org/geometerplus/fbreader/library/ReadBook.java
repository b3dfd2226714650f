/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.library;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.zlibrary.core.filesystem.ZL17KPlainTxtFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.ZLTxtFile;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;

/**
 * A book in the engine's database: an id for its file, a title and its stored reading position.
 */
public class ReadBook {
	public final ZLFile File;
	private final long myId;
	private String myTitle;

	ReadBook(long id, ZLFile file, String title, String encoding, String language) {
		myId = id;
		File = file;
		myTitle = title;
	}

	/** A book not in the database (id -1): it keeps no position. */
	ReadBook(ZLFile file) {
		this(-1, file, null, null, null);
	}

	/**
	 * The book of that file, added to the database when new: the app's own books as
	 * M17kPlainTxtBook, other files as plain books. Null for no file.
	 */
	public static ReadBook getByFile(ZLFile file) {
		if (file == null) {
			return null;
		}
		final long id = SQLiteBooksDatabase.Instance().getBookId(file.getExtension() + ":" + file.getPath());
		if (file instanceof ZL17KPlainTxtFile) {
			final ZL17KPlainTxtFile txt17KFile = (ZL17KPlainTxtFile)file;
			return new M17kPlainTxtBook(id, txt17KFile, txt17KFile.getBookName(), null, null);
		}
		return new ReadBook(id, file, file instanceof ZLTxtFile ? ((ZLTxtFile)file).getBookName() : null, null, null);
	}

	public long getId() {
		return myId;
	}

	public String getTitle() {
		return myTitle;
	}

	public void setTitle(String title) {
		myTitle = title;
	}

	public void storePosition(ZLTextPosition position) {
		if (position != null && myId != -1) {
			SQLiteBooksDatabase.Instance().storePosition(myId, position);
		}
	}

	public ZLTextPosition getStoredPosition() {
		return myId != -1 ? SQLiteBooksDatabase.Instance().getStoredPosition(myId) : null;
	}
}
