/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.formats;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;

/**
 * Reads the books of one file type into the engine.
 */
public abstract class JavaFormatPlugin {
	private final String myFileType;

	protected JavaFormatPlugin(String fileType) {
		myFileType = fileType;
	}

	public final String supportedFileType() {
		return myFileType;
	}

	public abstract boolean readMetaInfo(ReadBook book);

	/** Fills the model's text and shows it in the book text view. */
	public abstract boolean readModel(BookModel model);

	public abstract String readAnnotation(ZLFile file);

	public abstract ZLImage readCover(ZLFile file);
}
