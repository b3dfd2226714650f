/*
 * Book record for a plain-text book opened from a ZL17KPlainTxtFile. It keeps the file's ShelfBook
 * and an optional MTxtNovelReader. Once setReader has supplied a reader, storePosition can tag
 * each saved position with the chapter being read. Book and chapter ids are read straight from the
 * underlying file.
 */
package org.geometerplus.fbreader.library;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.Chapter;
import com.common.libraries.util.WvLogger;

import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.formats.m17k.MTxtNovelReader;
import org.geometerplus.zlibrary.core.filesystem.ZL17KPlainTxtFile;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;

/**
 * mReader stays null until setReader is called; every reader-dependent branch below checks for
 * that.
 */
public class M17kPlainTxtBook extends ReadBook implements IChapterReadBook {
    private MTxtNovelReader mReader = null;
    private ShelfBook book;

    M17kPlainTxtBook(long id, ZL17KPlainTxtFile file, String title, String encoding, String language) {
        super(id, file, title, encoding, language);
        // The ShelfBook is copied from the file here, but setShelfBook can later replace it, so
        // getShelfBook may no longer match the file's own.
        this.book = file.getShelfBook();
    }

    M17kPlainTxtBook(ZL17KPlainTxtFile file) {
        super(file);
        setTitle(file.getBookName());
        this.book = file.getShelfBook();
    }

    @Override
    public MTxtNovelReader getReader() {
        return mReader;
    }

    public void setReader(MTxtNovelReader mReader) {
        this.mReader = mReader;
    }

    @Override
    public void storePosition(ZLTextPosition position) {
        Chapter readingChapter = null;
        if (mReader != null) {
            readingChapter = mReader.getReadingChapter();
        }

        WvLogger.d(this," storePosition: " + readingChapter);
        if (position != null) {
            if (readingChapter == null) {
                if (mReader != null) {
                    position.setTag(mReader.getChapterId());
                }
            } else {
                position.setTag(readingChapter.getId());
            }
        }
        super.storePosition(position);
    }

    public String getBookId() {
        return ((ZL17KPlainTxtFile)File).getBookId();
    }

    public String getChapterId() {
        return ((ZL17KPlainTxtFile)File).getChapterId();
    }

    public ShelfBook getShelfBook() {
        return book;
    }

    public void setShelfBook(ShelfBook book) {
        this.book = book;
    }
}
