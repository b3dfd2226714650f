/*
 * Serializable bundle that tells the reader what to open: a shelf book, its source type, an
 * optional chapter id and name, and an optional start bookmark.
 */
package com.ixneren.readerapi.entity;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.SOURCE_TYPE;

import java.io.Serializable;

import org.geometerplus.fbreader.library.Bookmark;

public class ReadIntent implements Serializable {

    /**
     * Fixed, so a stored serialized form still matches this class. Writing an instance also needs
     * the ShelfBook and Bookmark it holds to be serializable, or Java throws
     * NotSerializableException.
     */
    private static final long serialVersionUID = -6806764630182802653L;

    public SOURCE_TYPE sourceType;

    private String ChapterId;

    private ShelfBook shelfBook;

    private Bookmark startPosition = null;

    /**
     * The book id and name are read through shelfBook, so setShelfBook must be called first or
     * these throw NullPointerException.
     */
    public String getBookId() {
        return shelfBook.getBookId();
    }

    private String mChapterName;

    public String getBookName() {
        return shelfBook.getBookName();
    }

    public void setChapterId(String chapterId) {
        ChapterId = chapterId;
    }

    public String getChapterId() {
        return ChapterId;
    }

    public void setSourceType(SOURCE_TYPE sourceType) {
        this.sourceType = sourceType;
    }

    public SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    public void setShelfBook(ShelfBook shelfBook) {
        this.shelfBook = shelfBook;
    }

    public ShelfBook getShelfBook() {
        return shelfBook;
    }

    public Bookmark getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(Bookmark startPosition) {
        this.startPosition = startPosition;
    }

    public String getChapterName() {
        return mChapterName;
    }

    public void setChapterName(String mChapterName) {
        this.mChapterName = mChapterName;
    }
}
