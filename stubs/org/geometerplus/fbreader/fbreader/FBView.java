/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.fbreader;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixneren.dbservice.entity.Chapter;
import com.mianfeia.book.R;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookReader;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.geometerplus.zlibrary.text.view.ZLTextTitleElement;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.text.view.style.ZLTextBaseStyle;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The book text view. It breaks the model's paragraphs into lines by the widget's width with the
 * base style's sizes, and the lines into pages by its height (a title starts a page), then shows
 * one page at a time.
 * The page shown is the one holding the anchor position (set by gotoPosition, kept at the page
 * start as pages turn), so a new size or font keeps the reader's place.
 * A position's tag is the chapter: the app reader's chapter id, or for a whole TXT book the
 * index of the nearest title paragraph (the ids ChapterParser gives).
 */
public final class FBView extends ZLView {
	/** The lines of a chapter that has none. */
	public static char[][] emptyContents = new char[0][];

	private static final class Line {
		final int paragraph;
		final int start;
		final int end;
		final boolean title;
		final float baseline;

		Line(int paragraph, int start, int end, boolean title, float baseline) {
			this.paragraph = paragraph;
			this.start = start;
			this.end = end;
			this.title = title;
			this.baseline = baseline;
		}
	}

	/** The page footer: page number of page count. */
	public final class Footer {
		private final Paint myFooterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Footer() {
			myFooterPaint.setTextSize(12 * Resources.getSystem().getDisplayMetrics().scaledDensity);
			myFooterPaint.setTextAlign(Paint.Align.RIGHT);
			resetColor();
		}

		/** Takes the text colour again, a little lighter. */
		public void resetColor() {
			myFooterPaint.setColor((textColor() & 0x00FFFFFF) | 0x99000000);
		}

		void paint(Canvas canvas, int page, int count) {
			resetColor();
			canvas.drawText((page + 1) + "/" + count, myWidth - myMargin, myHeight - myMargin / 2, myFooterPaint);
		}
	}

	private final FBReaderApp myReader;
	private final Footer myFooter;
	private final Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ZLTextWordCursor myStartCursor = new ZLTextWordCursor();
	private final ZLTextWordCursor myEndCursor = new ZLTextWordCursor();
	private final int myMargin = (int)(16 * Resources.getSystem().getDisplayMetrics().density);
	private ZLTextModel myModel;
	private int myWidth;
	private int myHeight;
	private ArrayList<List<Line>> myPages;
	private String myLayoutKey;
	private int myPageIndex;
	private ZLTextPosition myAnchor = new ZLTextPosition();
	private String myWallpaperPath;
	private Bitmap myWallpaper;

	FBView(FBReaderApp reader) {
		myReader = reader;
		myFooter = new Footer();
	}

	public ZLTextModel getModel() {
		return myModel;
	}

	/** Shows that model (null for none) from its start. */
	public void setModel(ZLTextModel model) {
		myModel = model;
		myStartCursor.setModel(model);
		myEndCursor.setModel(model);
		myAnchor = new ZLTextPosition();
		myPageIndex = 0;
		reset();
	}

	/** The start of the current page. */
	public ZLTextWordCursor getStartCursor() {
		return myStartCursor;
	}

	/** The end of the current page. */
	public ZLTextWordCursor getEndCursor() {
		return myEndCursor;
	}

	/** Shows the page that holds the position. */
	public void gotoPosition(ZLTextPosition position) {
		if (position != null) {
			gotoPositionByEnd(position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex());
		}
	}

	/** Shows the page that holds (or ends with) the position. */
	public void gotoPositionByEnd(int paragraphIndex, int elementIndex, int charIndex) {
		myAnchor = new ZLTextPosition(paragraphIndex, elementIndex, charIndex, null);
		if (layout()) {
			myPageIndex = pageOf(myAnchor);
			syncCursors();
		} else {
			myStartCursor.moveTo(paragraphIndex, elementIndex);
		}
		repaintWidget();
	}

	/** Lays the text out again and paints it again. */
	public void reset() {
		myPages = null;
		repaintWidget();
	}

	void clearCaches() {
		reset();
	}

	public Footer getFooterArea() {
		return myFooter;
	}

	/** Opens that chapter of the open book. */
	public void gotoChapter(String bookId, String chapterId) {
		final BookModel model = myReader.Model;
		if (model == null || chapterId == null) {
			return;
		}
		if (model.Book instanceof IChapterReadBook) {
			final BasicChapterReader reader = ((IChapterReadBook)model.Book).getReader();
			if (reader != null) {
				reader.readChapter(bookId, chapterId, false, null);
			}
		} else {
			try {
				gotoPosition(new ZLTextPosition(Integer.parseInt(chapterId), 0, 0, chapterId));
				myReader.storePosition();
			} catch (NumberFormatException e) {
				// not a chapter of this text
			}
		}
	}

	/**
	 * Shows, in place of a chapter that could not be loaded, its title and the network tip; the
	 * reader's chapter stays as it is.
	 */
	public void initChapterTips(Chapter chapter) {
		final BookModel model = myReader.Model;
		if (model == null || chapter == null) {
			return;
		}
		final Activity activity = myReader.getAppContext();
		final String tip = activity != null ? activity.getString(R.string.txt_network_exception) : "";
		setModel(null);
		model.reset();
		final BookReader bookReader = new BookReader(model);
		bookReader.setMainTextModel();
		bookReader.addTitle("", chapter.getName() != null ? chapter.getName() : "");
		bookReader.beginParagraph();
		bookReader.addData(tip.toCharArray());
		bookReader.endParagraph();
		setModel(model.getTextModel());
	}

	/** Adds and stores a bookmark at the start of the current page. */
	public Bookmark addBookmark() {
		final BookModel model = myReader.Model;
		if (model == null || model.Book == null || !layout() || myPages.get(myPageIndex).isEmpty()) {
			return null;
		}
		final StringBuilder text = new StringBuilder();
		int paragraph = -1;
		for (Line line : myPages.get(myPageIndex)) {
			if (text.length() >= 100) {
				break;
			}
			text.append(line.paragraph != paragraph ? " " : "").append(myModel.getParagraphText(line.paragraph), line.start, line.end);
			paragraph = line.paragraph;
		}
		final Line first = myPages.get(myPageIndex).get(0);
		final Bookmark bookmark = new Bookmark(model.Book.getId(), chapterTitle(first.paragraph),
			text.toString().replace("\u3000", "").trim(),
			new ZLTextPosition(first.paragraph, first.start, 0, chapterTag(first.paragraph)));
		final List<Bookmark> bookmarks = model.getAllBookmarks();
		SQLiteBooksDatabase.Instance().saveBookmark(bookmark);
		bookmarks.add(bookmark);
		return bookmark;
	}

	@Override
	public List<Bookmark> getBookmarksInCurPage() {
		final List<Bookmark> result = new ArrayList<Bookmark>();
		final BookModel model = myReader.Model;
		if (model == null || !layout() || myPages.get(myPageIndex).isEmpty()) {
			return result;
		}
		final List<Line> page = myPages.get(myPageIndex);
		final Line first = page.get(0);
		final Line last = page.get(page.size() - 1);
		final ZLTextPosition start = new ZLTextPosition(first.paragraph, first.start, 0, null);
		final ZLTextPosition end = new ZLTextPosition(last.paragraph, last.end, 0, null);
		final String tag = chapterTag(first.paragraph);
		for (Bookmark bookmark : model.getAllBookmarks()) {
			if ((tag == null ? bookmark.getTag() == null : tag.equals(bookmark.getTag()))
					&& bookmark.compareTo(start) >= 0 && bookmark.compareTo(end) <= 0) {
				result.add(bookmark);
			}
		}
		return result;
	}

	/** The start of the current page, tagged with its chapter. */
	ZLTextPosition getCurrentPosition() {
		final ZLTextPosition position = new ZLTextPosition(myStartCursor);
		position.setTag(chapterTag(position.getParagraphIndex()));
		return position;
	}

	private String chapterTag(int paragraph) {
		final BookModel model = myReader.Model;
		if (model != null && model.Book instanceof IChapterReadBook) {
			final BasicChapterReader reader = ((IChapterReadBook)model.Book).getReader();
			final Chapter chapter = reader != null ? reader.getReadingChapter() : null;
			return chapter != null ? chapter.getId() : null;
		}
		final int title = titleParagraph(paragraph);
		return title >= 0 ? String.valueOf(title) : null;
	}

	private String chapterTitle(int paragraph) {
		final BookModel model = myReader.Model;
		if (model.Book instanceof IChapterReadBook) {
			final BasicChapterReader reader = ((IChapterReadBook)model.Book).getReader();
			final Chapter chapter = reader != null ? reader.getReadingChapter() : null;
			if (chapter != null && chapter.getName() != null) {
				return chapter.getName();
			}
		}
		final int title = titleParagraph(paragraph);
		return title >= 0 ? myModel.getParagraphText(title).trim() : model.Book.getTitle();
	}

	private int titleParagraph(int paragraph) {
		if (myModel != null) {
			for (int i = Math.min(paragraph, myModel.getParagraphsNumber() - 1); i >= 0; --i) {
				if (myModel.isTitle(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public void setSize(int width, int height) {
		myWidth = width;
		myHeight = height;
	}

	@Override
	public boolean canScroll(PageIndex pageIndex) {
		if (!layout()) {
			return false;
		}
		switch (pageIndex) {
			case next:
				return myPageIndex + 1 < myPages.size();
			case previous:
				return myPageIndex > 0;
			default:
				return true;
		}
	}

	@Override
	public void onScrollingFinished(PageIndex pageIndex) {
		if (!canScroll(pageIndex) || pageIndex == PageIndex.current) {
			return;
		}
		myPageIndex += pageIndex == PageIndex.next ? 1 : -1;
		final Line first = myPages.get(myPageIndex).isEmpty() ? null : myPages.get(myPageIndex).get(0);
		myAnchor = first != null ? new ZLTextPosition(first.paragraph, first.start, 0, null) : new ZLTextPosition();
		syncCursors();
		myReader.storePosition();
	}

	@Override
	public void paint(Canvas canvas, PageIndex pageIndex) {
		drawBackground(canvas);
		if (!layout()) {
			return;
		}
		final int index = myPageIndex + (pageIndex == PageIndex.next ? 1 : pageIndex == PageIndex.previous ? -1 : 0);
		if (index < 0 || index >= myPages.size()) {
			return;
		}
		final ZLTextBaseStyle style = ZLTextStyleCollection.Instance().getBaseStyle();
		myPaint.setColor(textColor());
		for (Line line : myPages.get(index)) {
			myPaint.setTextSize(Math.max(1, line.title ? style.TitleSizeOption.getValue() : style.FontSizeOption.getValue()));
			myPaint.setFakeBoldText(line.title);
			// Each line is drawn as one left-aligned run in a single paint. The engine's view
			// draws element by element with per-kind styles and can justify lines, which this stub
			// does not.
			canvas.drawText(myModel.getParagraphText(line.paragraph), line.start, line.end, myMargin, line.baseline, myPaint);
		}
		myFooter.paint(canvas, index, myPages.size());
	}

	private int textColor() {
		final ZLColor color = myReader.getColorProfile().RegularTextOption.getValue();
		return color != null ? color.getIntValue() : 0xFF000000;
	}

	private void drawBackground(Canvas canvas) {
		final String wallpaper = myReader.getColorProfile().WallpaperOption.getValue();
		if (wallpaper != null && wallpaper.length() > 0) {
			if (!wallpaper.equals(myWallpaperPath)) {
				myWallpaperPath = wallpaper;
				myWallpaper = null;
				final ZLFile file = ZLFile.createFileByPath(wallpaper);
				try {
					final InputStream stream = file.getInputStream();
					myWallpaper = BitmapFactory.decodeStream(stream);
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (myWallpaper != null) {
				canvas.drawBitmap(myWallpaper, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
				return;
			}
		}
		final ZLColor color = myReader.getColorProfile().BackgroundOption.getValue();
		canvas.drawColor(color != null ? color.getIntValue() : 0xFFFFFFFF);
	}

	/**
	 * Lays the model out if the size, the style or the model changed; false when there is no model
	 * or no size yet.
	 */
	private boolean layout() {
		// Unlike the engine's text view, which honours the style of each text kind and breaks
		// lines at word and hyphenation points, this stub lays out with only the base style's font
		// and title sizes. It breaks a line at whatever character fills the width, because
		// Paint.breakText measures characters, not words.
		if (myModel == null || myWidth <= 2 * myMargin || myHeight <= 4 * myMargin) {
			return false;
		}
		final ZLTextBaseStyle style = ZLTextStyleCollection.Instance().getBaseStyle();
		final int fontSize = Math.max(1, style.FontSizeOption.getValue());
		final int titleSize = Math.max(1, style.TitleSizeOption.getValue());
		final int lineGap = Math.max(0, style.CommonParagraphROWPaddingOption.getValue() + style.LineSpaceOption.getValue());
		final int paragraphGap = Math.max(0, style.CommonParagraphMarginOption.getValue());
		final String key = myWidth + "," + myHeight + "," + fontSize + "," + titleSize + "," + lineGap + "," + paragraphGap;
		if (myPages != null && key.equals(myLayoutKey) && !ZLTextTitleElement.resetFlag) {
			return true;
		}
		ZLTextTitleElement.resetFlag = false;
		myLayoutKey = key;
		myPages = new ArrayList<List<Line>>();
		final float textWidth = myWidth - 2 * myMargin;
		final float bottom = myHeight - 2 * myMargin;
		List<Line> page = new ArrayList<Line>();
		float y = myMargin;
		for (int p = 0; p < myModel.getParagraphsNumber(); ++p) {
			final String text = myModel.getParagraphText(p);
			final boolean title = myModel.isTitle(p);
			final int size = title ? titleSize : fontSize;
			myPaint.setTextSize(size);
			myPaint.setFakeBoldText(title);
			if (title && !page.isEmpty()) {
				myPages.add(page);
				page = new ArrayList<Line>();
				y = myMargin;
			} else if (!page.isEmpty()) {
				y += paragraphGap;
			}
			int start = 0;
			do {
				final int count = text.length() == 0 ? 0
					: Math.max(1, myPaint.breakText(text, start, text.length(), true, textWidth, null));
				if (y + size > bottom && !page.isEmpty()) {
					myPages.add(page);
					page = new ArrayList<Line>();
					y = myMargin;
				}
				page.add(new Line(p, start, start + count, title, y + size));
				y += size + lineGap;
				start += count;
			} while (start < text.length());
		}
		myPages.add(page);
		myPageIndex = pageOf(myAnchor);
		syncCursors();
		return true;
	}

	/** The last page that starts at or before the position. */
	private int pageOf(ZLTextPosition position) {
		int result = 0;
		for (int i = 0; i < myPages.size(); ++i) {
			final List<Line> page = myPages.get(i);
			if (!page.isEmpty() && new ZLTextPosition(page.get(0).paragraph, page.get(0).start, 0, null).compareTo(position) <= 0) {
				result = i;
			}
		}
		return result;
	}

	private void syncCursors() {
		final List<Line> page = myPages.get(myPageIndex);
		if (page.isEmpty()) {
			myStartCursor.moveTo(0, 0);
			myEndCursor.moveTo(0, 0);
		} else {
			myStartCursor.moveTo(page.get(0).paragraph, page.get(0).start);
			myEndCursor.moveTo(page.get(page.size() - 1).paragraph, page.get(page.size() - 1).end);
		}
	}

	private void repaintWidget() {
		if (myReader.getViewWidget() != null) {
			myReader.getViewWidget().reset();
			myReader.getViewWidget().repaint();
		}
	}
}
