/*
 * Holds the chapter being read as a linked node and writes a chapter's title and lines into the
 * shared book model through a BookReader built on that model. Subclasses supply fetching and
 * navigation through readChapter, gotoChapter and the other abstract methods, while this base
 * offers neighbour lookup, content loading and the end-of-book step. setChapterContent detaches
 * the text model from the app's BookTextView, clears caches and resets the model, lets setContent
 * write into it, then reattaches the new text model, so the view is not bound to the model while
 * it is rebuilt. Content writing needs a live BookReader; once delete or destory drop it,
 * setContent writes nothing and returns false.
 */
package org.geometerplus.fbreader.formats;

import android.text.TextUtils;

import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.mianfeia.book.R;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookReader;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.FBView;

public abstract  class BasicChapterReader {
	
	
	protected BookModel mBookModel;
	protected BookReader mBookReader;
	/**
	 * Current chapter; its pre and next links drive the has/get neighbour methods, and subclasses
	 * replace it through setReadChapter.
	 */
	protected Chapter mReadingChapter;
	protected String myBookId;
	protected String myBookName;
	
	public BasicChapterReader(String aBookId, String aBookName,BookModel aBookModel) {
		myBookId = aBookId;
		myBookName = aBookName;
		setMyBookModel(aBookModel);
	}
	
	abstract  public boolean readChapter(final String aBookId,final String aChapterId, final boolean toEnd, ReadActivity.Repaintable cb);
	abstract protected void doReadChapter(String aBookId,final String aChapterId, final boolean toEnd, ReadActivity.Repaintable cb);
	abstract protected void doReadChapter4NetError(final FBReaderApp fbreader, Chapter chapter); 
	
	/**
	 * True only when a next node exists and carries a non-empty id, so a linked chapter with an
	 * empty id counts as no next chapter.
	 */
	public boolean hasNextChapter() {
		return mReadingChapter != null && mReadingChapter.getNextChapter() != null && !TextUtils.isEmpty(mReadingChapter.getNextChapter().getId());
	}
	public boolean hasPreviousChapter() {
		return mReadingChapter != null && mReadingChapter.getPreChapter() != null && !TextUtils.isEmpty(mReadingChapter.getPreChapter().getId());
	}
	
	public Chapter getNextChapter() {
		Chapter chapter = null;
		
		if (mReadingChapter != null) {
			chapter = mReadingChapter.getNextChapter();
			// Patches the back link so that after moving to the returned chapter,
			// getPreviousChapter from there reaches the current one; an existing back link is left
			// untouched.
			if(chapter != null && chapter.getPreChapter() == null) {
				chapter.setPreChapter(mReadingChapter);
			}
		}
		
		return chapter;
	}

	public Chapter  getPreviousChapter() {
		Chapter chapter = null;
		
		if (mReadingChapter != null) {
			chapter = mReadingChapter.getPreChapter();
			// Mirror of getNextChapter: fills in the forward link of the previous chapter only
			// when it is missing.
			if(chapter != null && chapter.getNextChapter() == null) {
				chapter.setNextChapter(mReadingChapter);
			}
		}
		
		return chapter;
	}
	
	public Chapter getReadingChapter() {
		return mReadingChapter;
	}
	
	public void setReadChapter(Chapter aChapter) {
		mReadingChapter = aChapter;
	}

	public void setChapterContent(String aTitle, char[][] aLinesOfContents) {
		final FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
		if (fbreader != null) {
			fbreader.BookTextView.setModel(null);
			fbreader.clearTextCaches();
			if(fbreader.Model != null) {
				fbreader.Model.reset();
			}
			
			setContent(aTitle, aLinesOfContents);
			
			// When Model is null nothing is reattached and the view stays without a model.
			if(fbreader.Model != null) {
				fbreader.BookTextView.setModel(fbreader.Model.getTextModel());
			}
		}
	}
	
	/**
	 * Writes a title block under kind 34, then the body under kind 0, into the main text model; a
	 * null title becomes an empty string and null lines become FBView.emptyContents.
	 */
	public synchronized boolean setContent(String aTitle, char[][] aLinesOfContents) {
		boolean b = false;
		if (mBookReader != null) {
			if (aLinesOfContents == null) {
				aLinesOfContents = FBView.emptyContents;
			}
			
			mBookReader.setMainTextModel();
			mBookReader.pushKind((byte)34);
			mBookReader.addTitle("", aTitle == null ? "" : aTitle);
			mBookReader.popKind();
			mBookReader.pushKind((byte)0);
			formatAndSetChapterCotentData(aLinesOfContents);
			mBookReader.popKind();
			b = true;
		}
		
		return b;
	}
	
	/**
	 * Each row of the array becomes its own paragraph led by a fixed horizontal space of 2, so a
	 * 3-row array yields 3 paragraphs and a null or empty array yields none.
	 */
	protected void formatAndSetChapterCotentData(char[][] aCharNodeSets) {
		if(aCharNodeSets != null) {
			int anz = aCharNodeSets.length;
			for(int i=0; i < anz; i++) {
				mBookReader.beginParagraph();
				mBookReader.addFixedHSpace((short)2);
				mBookReader.addData(aCharNodeSets[i]);
				mBookReader.endParagraph();
			}
		}
		System.gc();
		System.gc();
	}
	

	/**
	 * A new BookReader is built for each model, so after a swap later writes go to the new model.
	 */
	public void setMyBookModel(BookModel aBookModel) {
		mBookModel = aBookModel;
		mBookReader = new BookReader(mBookModel);
	}
	
	
	public void delete() {
		if (mBookReader != null) {
			mBookReader = null;
		}
	}
	
	/**
	 * With isShowBookEnd the event is logged and the book-end screen opens; without it the
	 * activity finishes and the window closes. The end toast shows in both cases, and the app
	 * steps are skipped when no FBReaderApp instance exists.
	 */
	public void doEnd(boolean isShowBookEnd,String aBookId, String aBookName) {
		if (isShowBookEnd) {
			LogService.getInstance().logWithDid(aBookId, "2003", "3-11");
		}
		ToastUtil.show(R.string.txt_book_end_chapter);
		final FBReaderApp fb = (FBReaderApp)FBReaderApp.Instance();
		if (fb != null) {
			if(!isShowBookEnd) {
				fb.getAppContext().finish();
				fb.closeWindow();
			} else {
				ReaderNavigator.openBookEnd(fb.getAppContext(),aBookId);
			}
		}
	}
	
	public String getBookId(){
		return myBookId;
	}
	

	public abstract void gotoChapter(Chapter chapter, boolean toEnd, ReadActivity.Repaintable cb);
	

	public abstract void gotoPreChapter(boolean toEnd, ReadActivity.Repaintable cb);

	public abstract void gotoNextChapter(ReadActivity.Repaintable cb, boolean toEnd);
	
	public void destory() {
		if(mBookReader != null) {
			mBookReader = null;
		}
	}
}
