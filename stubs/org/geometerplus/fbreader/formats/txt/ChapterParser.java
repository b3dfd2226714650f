/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.fbreader.formats.txt;

import com.ixneren.dbservice.entity.Chapter;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The chapter directory of a local TXT book, kept under a key (the hash of the book's path) in
 * the app's files as "id TAB name" lines. A chapter's id is the index of its title paragraph.
 */
public class ChapterParser {
	private static final Pattern TITLE =
		Pattern.compile("^第[0-9０-９零〇一二三四五六七八九十百千万两]+[章节回卷集部篇].{0,30}$");

	private final int myKey;

	public ChapterParser(int key) {
		myKey = key;
	}

	private File directoryFile() {
		final ZLAndroidLibrary library = ZLAndroidLibrary.Instance();
		return library == null ? null
			: new File(library.getApplication().getFilesDir(), "txt_chapters/" + myKey);
	}

	/** Whether a paragraph is a chapter title, as "第十二章 ……". */
	public static boolean isTitle(String paragraph) {
		return TITLE.matcher(paragraph).matches();
	}

	/** Finds the chapters in the book's paragraphs and keeps the directory. */
	public List<Chapter> parse(List<String> paragraphs) {
		final List<Chapter> chapters = new ArrayList<Chapter>();
		for (int i = 0; i < paragraphs.size(); ++i) {
			if (isTitle(paragraphs.get(i))) {
				final Chapter chapter = new Chapter();
				chapter.setId(String.valueOf(i));
				chapter.setName(paragraphs.get(i));
				chapters.add(chapter);
			}
		}
		final File file = directoryFile();
		if (file != null) {
			file.getParentFile().mkdirs();
			try {
				final Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
				try {
					for (Chapter chapter : chapters) {
						writer.write(chapter.getId() + "\t" + chapter.getName() + "\n");
					}
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return chapters;
	}

	/** The directory kept when the book was last opened; empty if it never was. */
	public List<Chapter> loadDir() {
		final List<Chapter> chapters = new ArrayList<Chapter>();
		final File file = directoryFile();
		if (file == null || !file.exists()) {
			return chapters;
		}
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					final int tab = line.indexOf('\t');
					if (tab > 0) {
						final Chapter chapter = new Chapter();
						chapter.setId(line.substring(0, tab));
						chapter.setName(line.substring(tab + 1));
						chapters.add(chapter);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chapters;
	}
}
