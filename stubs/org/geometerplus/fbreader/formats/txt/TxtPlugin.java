/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.formats.txt;

import android.text.TextUtils;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookReader;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.formats.JavaFormatPlugin;
import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.ZLTxtFile;
import org.geometerplus.zlibrary.core.image.ZLImage;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

/**
 * A local TXT book, read whole: each non-blank line is a paragraph, chapter titles
 * (ChapterParser) are titles. UTF-8, else GB18030.
 */
public class TxtPlugin extends JavaFormatPlugin {
	public TxtPlugin() {
		super("txt");
	}

	@Override
	public boolean readMetaInfo(ReadBook book) {
		book.setTitle(((ZLTxtFile)book.File).getBookName());
		return true;
	}

	/**
	 * Opens at the file's bookmark or the stored position when it asks for the stored position,
	 * else at the chapter it names, else at the start.
	 */
	@Override
	public boolean readModel(BookModel model) {
		final ZLTxtFile file = (ZLTxtFile)model.Book.File;
		final List<String> paragraphs = new ArrayList<String>();
		try {
			for (String line : readText(file).split("\r\n|\r|\n")) {
				final String paragraph = line.trim();
				if (paragraph.length() > 0) {
					paragraphs.add(paragraph);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		new ChapterParser(file.getPath().hashCode()).parse(paragraphs);

		final BookReader reader = new BookReader(model);
		reader.setMainTextModel();
		for (String paragraph : paragraphs) {
			if (ChapterParser.isTitle(paragraph)) {
				reader.addTitle("", paragraph);
			} else {
				reader.beginParagraph();
				reader.addFixedHSpace((short)2);
				reader.addData(paragraph.toCharArray());
				reader.endParagraph();
			}
		}
		final FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
		fbreader.BookTextView.setModel(model.getTextModel());

		ZLTextPosition position = null;
		if (file.isUsingStoredPosition()) {
			position = file.getBookMark() != null ? file.getBookMark() : model.Book.getStoredPosition();
		} else if (!TextUtils.isEmpty(file.getChapterId()) && TextUtils.isDigitsOnly(file.getChapterId())) {
			position = new ZLTextPosition(Integer.parseInt(file.getChapterId()), 0, 0, file.getChapterId());
		}
		if (position != null) {
			fbreader.BookTextView.gotoPosition(position);
		}
		return true;
	}

	private static String readText(ZLFile file) throws IOException {
		final InputStream stream = file.getInputStream();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = stream.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			stream.close();
		}
		final ByteBuffer data = ByteBuffer.wrap(bytes.toByteArray());
		String text;
		try {
			text = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT).decode(data).toString();
		} catch (CharacterCodingException e) {
			data.rewind();
			text = Charset.forName("GB18030").decode(data).toString();
		}
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	@Override
	public String readAnnotation(ZLFile file) {
		return null;
	}

	@Override
	public ZLImage readCover(ZLFile file) {
		return null;
	}
}
