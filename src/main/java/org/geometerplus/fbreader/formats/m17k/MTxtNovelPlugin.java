/*
 * Format plugin registered under the name "17kTN" that builds a BookModel by creating an
 * MTxtNovelReader, attaching it to the book and asking it for one starting chapter. It reports no
 * annotation or cover, and its meta info is just the title taken from the ZL17KPlainTxtFile. The
 * starting chapter comes from the file's bookmark, else the book's stored position, or else the
 * file's own chapter id, with the shelf book's first chapter as the last resort. After the read, a
 * read start time is recorded and a position is stored back on the book.
 */
package org.geometerplus.fbreader.formats.m17k;

import android.text.TextUtils;
import android.util.Log;

import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.common.libraries.util.WvLogger;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.formats.JavaFormatPlugin;
import org.geometerplus.fbreader.library.M17kPlainTxtBook;
import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.core.filesystem.ZL17KPlainTxtFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;

public class MTxtNovelPlugin extends JavaFormatPlugin {
	
	private static final String TAG = MTxtNovelPlugin.class.getSimpleName();
	public MTxtNovelPlugin() {
		super("17kTN");
	}

	@Override
	public String readAnnotation(ZLFile file) {
		return null;
	}

	@Override
	public ZLImage readCover(ZLFile file) {
		return null;
	}

	@Override
	public boolean readMetaInfo(ReadBook book) {
		ZL17KPlainTxtFile file = (ZL17KPlainTxtFile)book.File;
		book.setTitle(file.getBookName());
		return true;
	}
	
	

	@Override
	public boolean readModel(BookModel model) {
		M17kPlainTxtBook book = (M17kPlainTxtBook)model.Book;
		ZL17KPlainTxtFile txt17KFile = (ZL17KPlainTxtFile)book.File;
		
		String chapterId = null;
		MTxtNovelReader reader = new MTxtNovelReader(txt17KFile.getBookId(),txt17KFile.getBookName(),model);
		// A failing load is only printed; the reader is still attached and used.
		try {
			reader.load();
		} catch (ErrorMsgException e2) {
			e2.printStackTrace();
		}
		((M17kPlainTxtBook)model.Book).setReader(reader);
		((FBReaderApp)FBReaderApp.Instance()).IsAutoPayVIPChapter.setValue(true);
		
		ZLTextPosition position = null;

		// In stored-position mode a bookmark wins over the book's stored position, and the chosen
		// position's tag is used as the chapter id.
		if (txt17KFile.isUsingStoredPosition()) {
			if (txt17KFile.getBookMark() != null) {
				position =  txt17KFile.getBookMark();
				chapterId = position.getTag();
			} else {
				position = model.Book.getStoredPosition();
				if (position != null) {
					chapterId = position.getTag();
				}
			}
		} else {
			chapterId = txt17KFile.getChapterId();
		}
		
		String bookId = book.getBookId();
		
		// An empty id from either branch falls back to the shelf book's first chapter.
		if(TextUtils.isEmpty(chapterId)) {
			chapterId = book.getShelfBook().getFirstChapter();
		}
		
		WvLogger.d3(TAG, ">>>>>>>>>>>readModel is "+chapterId);
		reader.readChapter(bookId, chapterId, false, null);
		
		
		WvLogger.d3(TAG, ">>>>>>>>>>>>>>>>>>>>>>>开始记录时长 ======");
		AdDatePrefs.getInstance().setReadStartTime(System.currentTimeMillis());
		
		Log.d("VVVV", "txt17KFile.isUsingStoredPosition(): " + txt17KFile.isUsingStoredPosition());
		// Without a stored position, the view's start cursor after readChapter is saved; otherwise
		// the position picked above is saved again, which is null when neither a bookmark nor a
		// stored position existed.
		if (!txt17KFile.isUsingStoredPosition()) {
			final FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
			
			model.Book.storePosition(fbreader.BookTextView.getStartCursor());
		} else {
			model.Book.storePosition(position);
		}
		
		return true;
	}
	
}
