/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.android.fbreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The engine's database ("books.db"): an id for each book file, each book's reading position
 * and its bookmarks. Every value goes in as a parameter.
 */
public final class SQLiteBooksDatabase {
	private static SQLiteBooksDatabase ourInstance;

	private final SQLiteDatabase myDatabase;

	private SQLiteBooksDatabase(Context context) {
		myDatabase = context.openOrCreateDatabase("books.db", Context.MODE_PRIVATE, null);
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Books(book_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT UNIQUE NOT NULL)");
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS BookState(book_id INTEGER PRIMARY KEY, paragraph INTEGER NOT NULL, word INTEGER NOT NULL, char INTEGER NOT NULL, tag TEXT)");
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Bookmarks(bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER NOT NULL, bookmark_text TEXT, chapter_title TEXT, creation_time INTEGER NOT NULL, paragraph INTEGER NOT NULL, word INTEGER NOT NULL, char INTEGER NOT NULL, tag TEXT, visible INTEGER NOT NULL)");
	}

	public static synchronized SQLiteBooksDatabase Instance() {
		if (ourInstance == null) {
			ourInstance = new SQLiteBooksDatabase(ZLAndroidLibrary.Instance().getApplication());
		}
		return ourInstance;
	}

	/** The id of the book with that file path, added when new. */
	public synchronized long getBookId(String path) {
		final Cursor cursor = myDatabase.rawQuery("SELECT book_id FROM Books WHERE file_path = ?", new String[] { path });
		try {
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		final ContentValues values = new ContentValues();
		values.put("file_path", path);
		return myDatabase.insert("Books", null, values);
	}

	public synchronized void storePosition(long bookId, ZLTextPosition position) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("paragraph", position.getParagraphIndex());
		values.put("word", position.getElementIndex());
		values.put("char", position.getCharIndex());
		values.put("tag", position.getTag());
		myDatabase.insertWithOnConflict("BookState", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Null when none was stored. */
	public synchronized ZLTextPosition getStoredPosition(long bookId) {
		final Cursor cursor = myDatabase.rawQuery("SELECT paragraph, word, char, tag FROM BookState WHERE book_id = ?",
			new String[] { String.valueOf(bookId) });
		try {
			return cursor.moveToNext()
				? new ZLTextPosition(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3))
				: null;
		} finally {
			cursor.close();
		}
	}

	/** The book's bookmarks (the visible or the hidden ones), oldest first. */
	public synchronized List<Bookmark> loadBookmarks(long bookId, boolean visible) {
		final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		final Cursor cursor = myDatabase.rawQuery(
			"SELECT bookmark_id, chapter_title, bookmark_text, creation_time, paragraph, word, char, tag"
				+ " FROM Bookmarks WHERE book_id = ? AND visible = ? ORDER BY creation_time",
			new String[] { String.valueOf(bookId), visible ? "1" : "0" });
		try {
			while (cursor.moveToNext()) {
				bookmarks.add(new Bookmark(cursor.getLong(0), bookId, cursor.getString(1), cursor.getString(2),
					new Date(cursor.getLong(3)),
					new ZLTextPosition(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7))));
			}
		} finally {
			cursor.close();
		}
		return bookmarks;
	}

	/** Adds a new bookmark (visible) and gives it its id. */
	public synchronized long saveBookmark(Bookmark bookmark) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookmark.getBookId());
		values.put("bookmark_text", bookmark.getText());
		values.put("chapter_title", bookmark.getBookTitle());
		values.put("creation_time", bookmark.getTime().getTime());
		values.put("paragraph", bookmark.getParagraphIndex());
		values.put("word", bookmark.getElementIndex());
		values.put("char", bookmark.getCharIndex());
		values.put("tag", bookmark.getTag());
		values.put("visible", 1);
		// This stub always inserts a new row, even for a bookmark that already has an id, unlike
		// FBReader's database, which updates the stored row of a bookmark whose id is not -1.
		bookmark.setId(myDatabase.insert("Bookmarks", null, values));
		return bookmark.getId();
	}

	public synchronized void deleteBookmark(Bookmark bookmark) {
		myDatabase.delete("Bookmarks", "bookmark_id = ?", new String[] { String.valueOf(bookmark.getId()) });
	}
}
