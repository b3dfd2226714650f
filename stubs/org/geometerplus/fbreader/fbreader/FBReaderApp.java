/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.fbreader;

import android.app.Activity;

import com.ixneren.dbservice.entity.Chapter;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.formats.JavaFormatPlugin;
import org.geometerplus.fbreader.formats.m17k.MTxtNovelPlugin;
import org.geometerplus.fbreader.formats.txt.TxtPlugin;
import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.application.ZLKeyBindings;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.options.ZLBooleanOption;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;

/**
 * The reader's engine application: the book text view, the open book's model, the colours and
 * the key bindings. The reading activity creates it.
 */
public final class FBReaderApp extends ZLApplication {
	private static final JavaFormatPlugin[] ourPlugins = { new MTxtNovelPlugin(), new TxtPlugin() };

	public final ZLBooleanOption IsAutoPayVIPChapter = new ZLBooleanOption("Options", "IsAutoPayVIPChapter", false);
	private final ColorProfile myColorProfile = new ColorProfile();
	private final ZLKeyBindings myBindings = new ZLKeyBindings();
	public final FBView BookTextView;
	public volatile BookModel Model;

	public FBReaderApp(Activity activity) {
		super(activity);
		BookTextView = new FBView(this);
		setView(BookTextView);
	}

	public ColorProfile getColorProfile() {
		return myColorProfile;
	}

	public ZLKeyBindings keyBindings() {
		return myBindings;
	}

	/** Lays the text out again (after a style change). */
	public void clearTextCaches() {
		BookTextView.clearCaches();
	}

	/**
	 * Opens the book of the file with the plugin of its file type ("17kTN": the app's
	 * MTxtNovelPlugin; "txt": a local TXT file), then runs postAction (may be null). A book read
	 * by chapters goes back to its stored place when the stored tag is the chapter it opened.
	 */
	public void openFile(ZLFile file, Runnable postAction) {
		final ReadBook book = ReadBook.getByFile(file);
		JavaFormatPlugin plugin = null;
		for (JavaFormatPlugin p : ourPlugins) {
			if (file != null && p.supportedFileType().equals(file.getExtension())) {
				plugin = p;
			}
		}
		if (book == null || plugin == null) {
			return;
		}
		storePosition();
		BookTextView.setModel(null);
		Model = new BookModel(book);
		plugin.readMetaInfo(book);
		plugin.readModel(Model);
		if (book instanceof IChapterReadBook) {
			final BasicChapterReader reader = ((IChapterReadBook)book).getReader();
			final Chapter chapter = reader != null ? reader.getReadingChapter() : null;
			final ZLTextPosition position = book.getStoredPosition();
			if (chapter != null && position != null && chapter.getId() != null
					&& chapter.getId().equals(position.getTag())) {
				BookTextView.gotoPosition(position);
			}
		}
		if (postAction != null) {
			postAction.run();
		}
	}

	/** Stores the start of the current page as the open book's reading position. */
	public void storePosition() {
		if (Model != null && Model.Book != null && BookTextView.getModel() != null) {
			Model.Book.storePosition(BookTextView.getCurrentPosition());
		}
	}

	@Override
	public void closeWindow() {
		storePosition();
		super.closeWindow();
	}
}
