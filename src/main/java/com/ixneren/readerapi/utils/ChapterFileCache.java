/*
 * Stores and loads single book chapters as files under the book directory, each holding a
 * length-prefixed JSON metadata block followed by a length-prefixed UTF-8 content block.
 * parseChapters turns a server response into a current chapter with its previous and next
 * neighbours and passes it to saveChapter, which serializes it through chapterToJson. loadChapter
 * reads a file back through readChapterFromStream and jsonToChapter, or reads the matching bundled
 * asset when no file exists. The save, delete and cleanup paths first check with isInBookDir that
 * the resolved path stays inside the book directory, and the two save methods are synchronized on
 * the class so they never run at the same time.
 */
package com.ixneren.readerapi.utils;

import android.text.TextUtils;

import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.content.ContentDecoder;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.ixneren.readerapi.network.ResponseParser;
import com.common.libraries.util.WvLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterFileCache {
	private final static String TAG = ChapterFileCache.class.getSimpleName();

	public final static String FILE_EXTENSION = ".FBZ";

	private final static String KEY_BOOK_ID = "bid";
	private final static String KEY_ID = "id";
	private final static String KEY_NAME = "n";
	private final static String KEY_VIP = "vip";
	private final static String KEY_PRE_ID = "pid";
	private final static String KEY_PRE_NAME = "pn";
	private final static String KEY_PRE_VIP = "pvip";
	private final static String KEY_NEXT_ID = "nid";
	private final static String KEY_NEXT_NAME = "nn";
	private final static String KEY_NEXT_VIP = "nvip";

	private static final String CHINESE_WORD_PATTERN = "\\s{2,}"; // 将两个及以上连续的空白字符缩减为一个空格
	private static final Pattern WHITESPACE_PATTERN
			= Pattern.compile(CHINESE_WORD_PATTERN);

	private static String collapseSpaces(String s) {
		return WHITESPACE_PATTERN.matcher(s).replaceAll(" ");
	}

	/**
	 * Splits on "\n", collapses whitespace runs and trims each line, so "a  b \n c" gives {"a b"}
	 * and {"c"}. Returns null for null input; blank lines give empty arrays, but String.split
	 * drops trailing empty lines.
	 */
	public static char[][] toCharLines(String text) {
		if (text == null) {
			return null;
		}

		final String[] lines = text.split("\n");
		final char[][] charLines = new char[lines.length][];

		for (int i = 0; i < lines.length; i++) {
			String str = collapseSpaces(lines[i]).trim();
			charLines[i] = str.toCharArray();
			// Releases each source line once converted so it can be collected before the loop
			// ends.
			lines[i] = null;
		}

		return charLines;
	}

	/**
	 * For bookId "12" and chapterId "345" this gives BOOK_DIR + "/12/345.FBZ"; the ids are joined
	 * as given, which is why writes check isInBookDir first.
	 */
	public static String getChapterFilePath(String bookId, String chapterId) {
		return GlobalConstants.BOOK_DIR + "/" + bookId + "/" + chapterId + FILE_EXTENSION;
	}

	public static String getChapterBasePath(String bookId, String chapterId) {
		return GlobalConstants.BOOK_DIR + "/" + bookId + "/" + chapterId;
	}

	/**
	 * Falls back to asking BookShelfManager.startThread() about a bundled asset, the same source
	 * loadChapter reads when no file exists.
	 */
	public static boolean hasChapter(String bookId, String chapterId) {
		boolean has = FileUtils.isFileExists(getChapterFilePath(bookId, chapterId));
		if (!has) {
			has = BookShelfManager.startThread().containsAssetFile(bookId, chapterId);
		}

		return has;
	}

	/**
	 * 判断章节缓存文件存在
	 */
	public static boolean hasCachedChapter(String bookId, String chapterId) {
		return FileUtils.isFileExists(getChapterBasePath(bookId, chapterId));
	}

	/**
	 * 删除下载的章节文件
	 */
	public static void deleteChapterFile(String bookId, String chapterId) {
		File file = new File(getChapterBasePath(bookId, chapterId));
		if (isInBookDir(file) && file.exists() && file.isFile()) {
			file.delete();
		}
	}

	/**
	 * 获取章节内容文件存储位置
	 */
	public static String getChapterStoragePath(String bookId, String chapterId) {
		return GlobalConstants.BOOK_DIR + "/" + bookId + "/" + chapterId;
	}

	/**
	 * Canonical paths resolve segments such as ".." in an id, and the appended separator keeps a
	 * sibling such as BOOK_DIR + "x" from matching the prefix. Any resolution failure counts as
	 * outside.
	 */
	private static boolean isInBookDir(File file) {
		try {
			String base = new File(GlobalConstants.BOOK_DIR + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Writes id, name and VIP flag for the chapter and each existing neighbour under short keys;
	 * putOpt skips null values. Content is not part of this JSON.
	 */
	private static String chapterToJson(Chapter chapter) throws JSONException {
		JSONObject chapterJson = new JSONObject();
		chapterJson.putOpt(KEY_BOOK_ID, chapter.getBookId());
		chapterJson.putOpt(KEY_ID, chapter.getId());
		chapterJson.putOpt(KEY_NAME, chapter.getName());
		chapterJson.putOpt(KEY_VIP, chapter.getIsVip());

		if (chapter.getPreChapter() != null) {
			chapterJson.putOpt(KEY_PRE_ID, chapter.getPreChapter().getId());
			chapterJson.putOpt(KEY_PRE_NAME, chapter.getPreChapter().getName());
			chapterJson.putOpt(KEY_PRE_VIP, chapter.getPreChapter().getIsVip());
		}
		if (chapter.getNextChapter() != null) {
			chapterJson.putOpt(KEY_NEXT_ID, chapter.getNextChapter().getId());
			chapterJson.putOpt(KEY_NEXT_NAME, chapter.getNextChapter().getName());
			chapterJson.putOpt(KEY_NEXT_VIP, chapter.getNextChapter().getIsVip());
		}

		return chapterJson.toString();
	}

	/**
	 * Returns without writing unless content, book id and id are non-empty and the path is inside
	 * the book directory. With needContent, content already stored in an existing file replaces
	 * the passed content; the old file is then deleted and rewritten.
	 */
	public synchronized static void saveChapter(Chapter chapter, boolean needContent) {
		if (chapter == null || TextUtils.isEmpty(chapter.getContent())
				|| TextUtils.isEmpty(chapter.getBookId())
				|| TextUtils.isEmpty(chapter.getId())) {
			return;
		}

		File file = new File(getChapterFilePath(chapter.getBookId(), chapter.getId()));
		if (!isInBookDir(file)) {
			return;
		}
		if (file.isFile() && file.exists()) {
			// 沿用已保存的章节内容
			if (needContent) {
				Chapter oldChapter = null;
				try {
					// As stored, not decoded: the content is written back as it is.
					oldChapter = readChapterFromStream(new FileInputStream(file), true, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (oldChapter != null && !TextUtils.isEmpty(oldChapter.getContent())) {
					chapter.setContent(oldChapter.getContent());
				}
			}
			file.delete();
		}
		if (TextUtils.isEmpty(chapter.getContent())) {
			return;
		}
		boolean saved = false;

		File dir = file.getParentFile();
		if (!dir.isDirectory() || !dir.exists()) {
			dir.mkdirs();
		}

		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			// The JSON is built before the file is opened, so a JSONException creates no file.
			// Each length is a 4-byte big-endian int, matching readInt in readChapterFromStream.
			byte[] chapterJsonBytes = chapterToJson(chapter).getBytes("UTF-8");
			fos = new FileOutputStream(file);
			dos = new DataOutputStream(fos);
			dos.writeInt(chapterJsonBytes.length);
			dos.write(chapterJsonBytes);

			byte[] contentBytes = chapter.getContent().getBytes("UTF-8");
			dos.writeInt(contentBytes.length);
			dos.write(contentBytes);
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Any exception leaves saved false, so a partly written file is removed instead of being
		// left for loadChapter to read.
		if (!saved) {
			file.delete();
		}
	}

	/**
	 * Same layout and checks as saveChapter, but the content block is the given bytes written
	 * unchanged, and an existing file is replaced without reusing its content.
	 */
	public synchronized static void saveChapterWithData(Chapter chapter, byte[] data) {
		if (chapter == null || data == null || data.length <= 0
				|| TextUtils.isEmpty(chapter.getBookId()) || TextUtils.isEmpty(chapter.getId())) {
			return;
		}

		File file = new File(getChapterFilePath(chapter.getBookId(), chapter.getId()));
		if (!isInBookDir(file)) {
			return;
		}
		if (file.isFile() && file.exists()) {
			file.delete();
		}
		boolean saved = false;

		File dir = file.getParentFile();
		if (!dir.isDirectory() || !dir.exists()) {
			dir.mkdirs();
		}

		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			byte[] chapterJsonBytes = chapterToJson(chapter).getBytes("UTF-8");
			fos = new FileOutputStream(file);
			dos = new DataOutputStream(fos);
			dos.writeInt(chapterJsonBytes.length);
			dos.write(chapterJsonBytes);
			dos.writeInt(data.length);
			dos.write(data);
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			file.delete();
		}
	}

	/**
	 * 解析章节响应，将当前章节（含前后章节信息）保存到本地
	 */
	public static Chapter parseChapters(String bookId, String json,
										boolean needContent)
			throws JSONException, ErrorMsgException {
		// Empty json yields null. Any error_code other than "0", including a missing one since
		// optString returns "", raises ErrorMsgException carrying error_msg.
		if (!TextUtils.isEmpty(json)) {
			JSONObject bookObject = new JSONObject(json);
			String error_code = bookObject.optString("error_code");
			if (!error_code.equals("0")) {
				String msg = bookObject.optString("error_msg");
				throw new ErrorMsgException(msg);
			}
			JSONArray chapters = bookObject.optJSONArray("chapterList");
			if (chapters != null && chapters.length() > 0) {
				Chapter preChapter = null, currentChapter = null, nextChapter = null;
				// Entries are sorted by flag into current, previous and next; other flags are
				// ignored and a repeated flag keeps the last entry.
				for (int i = 0; i < chapters.length(); i++) {
					JSONObject chapterObject = chapters.getJSONObject(i);
					Chapter chapter = new Chapter();
					chapter.setId(chapterObject.optString("id"));
					chapter.setName(chapterObject.optString("name"));
					chapter.setContent(chapterObject.optString("content"));
					chapter.setIsVip(chapterObject.optString("isVip"));

					String flag = chapterObject.optString("flag");
					if ("curr".equals(flag)) {
						currentChapter = chapter;
					} else if ("pre".equals(flag)) {
						preChapter = chapter;
					} else if ("next".equals(flag)) {
						nextChapter = chapter;
					}
				}

				// Without a "curr" entry nothing is saved and null is returned. Neighbours only
				// contribute id, name and VIP flag to the saved metadata; their content is not
				// stored.
				if (currentChapter != null) {

					if (preChapter != null) {
						preChapter.setBookId(bookId);
					}
					if (nextChapter != null) {
						nextChapter.setBookId(bookId);
					}

					currentChapter.setBookId(bookId);
					currentChapter.setPreChapter(preChapter);
					currentChapter.setNextChapter(nextChapter);

					saveChapter(currentChapter, needContent);

					// 减少内存占用
					currentChapter.setContent(null);
				}

				// The returned chapter has its content cleared, so the text is then only available
				// from the file, for example through getChapterWithContent.
				return currentChapter;
			}
		}
		return null;
	}

	/**
	 * JSON字符串转换为章节实例
	 */
	private static Chapter jsonToChapter(String json) throws JSONException {
		// A neighbour is created only when its id is non-empty. The "bid" key is not read, so
		// loadChapter sets book ids afterwards.
		Chapter chapter = null;
		if (json != null) {
			JSONObject chapterJson = new JSONObject(json);
			chapter = new Chapter();
			chapter.setId(chapterJson.optString(KEY_ID));
			chapter.setName(chapterJson.optString(KEY_NAME));
			chapter.setIsVip(chapterJson.optString(KEY_VIP));

			String preId = chapterJson.optString(KEY_PRE_ID);
			if (!TextUtils.isEmpty(preId)) {
				Chapter preChapter = new Chapter();
				preChapter.setId(preId);
				preChapter.setName(chapterJson.optString(KEY_PRE_NAME));
				preChapter.setIsVip(chapterJson.optString(KEY_PRE_VIP));
				chapter.setPreChapter(preChapter);
			}

			String nextId = chapterJson.optString(KEY_NEXT_ID);
			if (!TextUtils.isEmpty(nextId)) {
				Chapter nextChapter = new Chapter();
				nextChapter.setId(nextId);
				nextChapter.setName(chapterJson.optString(KEY_NEXT_NAME));
				nextChapter.setIsVip(chapterJson.optString(KEY_NEXT_VIP));
				chapter.setNextChapter(nextChapter);
			}
		}
		return chapter;
	}

	private static Chapter readChapterMeta(InputStream in) throws IOException, JSONException {
		// Returns an empty Chapter rather than null when the read yields no bytes; closing ds also
		// closes the passed stream.
		Chapter chapter = null;
		if (in != null) {
			DataInputStream ds = null;
			try {
				chapter = new Chapter();
				ds = new DataInputStream(in);
				byte[] metaBytes = new byte[ds.readInt()];
				if (ds.read(metaBytes) > 0) {
					chapter = jsonToChapter(new String(metaBytes, "UTF-8"));
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
		return chapter;
	}

	/*
		文件格式
		1-4, Chapter数据长度（字节流）
		5-x, Chapter元数据（JSON格式）
		x-y, Chapter内容长度（字节流）
		y-z, Chapter内容数据（UTF-8格式）
	 */
	private static Chapter readChapterFromStream
			(InputStream in, boolean needContent, boolean decode) throws IOException, JSONException {
		// With needContent false the content block is never read; with decode true the text goes
		// through ContentDecoder.decode.
		Chapter chapter = null;
		if (in != null) {
			DataInputStream ds = null;
			try {
				ds = new DataInputStream(in);
				int length = ds.readInt();
				// A negative or over-1024-byte metadata length is treated as unreadable and yields
				// null, which makes loadChapter delete a downloaded file.
				if (length < 0 || length > 1024) {
					return chapter;
				}

				byte[] metaBytes = new byte[length];
				if (ds.read(metaBytes) > 0) {
					chapter = jsonToChapter(new String(metaBytes, "UTF-8"));
				}

				if (chapter != null && needContent) {
					byte[] contentBytes = new byte[ds.readInt()];
					// readFully throws EOFException on a short block, so truncated content fails
					// the read instead of returning partial text.
					ds.readFully(contentBytes);
					if (contentBytes.length > 0) {
						String content = new String(contentBytes, "UTF-8");
						chapter.setContent(decode ? ContentDecoder.decode(content) : content);
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}

		return chapter;
	}

	public static Chapter getChapterWithContent(String bookId, String chapterId) {
		return loadChapter(bookId, chapterId, true);
	}

	/**
	 * Returns null for empty ids or on any failure, since every exception is caught here. Without
	 * a downloaded file it opens the asset "book_data/<bookId>/<chapterId>.FBZ"; a missing asset
	 * throws from open and also gives null.
	 */
	private static Chapter loadChapter(String bookId, String chapterId, boolean needContent) {
		Chapter chapter = null;
		if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(chapterId)) {
			return chapter;
		}

		InputStream is = null;
		try {
			String path = getChapterFilePath(bookId, chapterId);
			File file = new File(path);
			boolean isAssetFile = false;
			if (!file.exists() || !file.isFile()) {
				isAssetFile = true;
				path = "book_data/" + bookId + "/" + chapterId;
				is = GlobalApp.getInstance().getAssets().open(path + ChapterFileCache.FILE_EXTENSION);
			} else {
				is = new FileInputStream(file);
			}

			chapter = readChapterFromStream(is, needContent, true);

			if (chapter != null) {
				// Stored metadata carries no book id, so the chapter and its neighbours take the
				// requested bookId, and an empty stored id falls back to chapterId.
				chapter.setBookId(bookId);
				if (TextUtils.isEmpty(chapter.getId())) {
					chapter.setId(chapterId);
				}

				if (chapter.getPreChapter() != null
						&& TextUtils.isEmpty(chapter.getPreChapter().getBookId())) {
					chapter.getPreChapter().setBookId(bookId);
				}
				if (chapter.getNextChapter() != null
						&& TextUtils.isEmpty(chapter.getNextChapter().getBookId())) {
					chapter.getNextChapter().setBookId(bookId);
				}
			} else {
				// 删除无法解析的本地章节文件
				if (!isAssetFile && isInBookDir(file)) {
					// Only a null result removes the file; an exception from a corrupt file is
					// caught below and leaves it in place. Assets are never deleted, and path here
					// still holds the downloaded file's path.
					FileUtils.deleteFile(path);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return chapter;
	}

	/**
	 * 获取章节元数据 {@link #KEY_ID}, {@link #KEY_NAME}, {@link #KEY_VIP}
	 * 及前后章节信息
	 * <br/>
	 * <b>注</b>: 慎用该方法，该方法在UI主线程中调用会影响性能
	 *
	 * @param bookId    章节所在的书籍ID
	 * @param chapterId 章节在书籍中的ID
	 */
	public static Chapter getChapterMeta(String bookId, String chapterId) {
		return loadChapter(bookId, chapterId, false);
	}

	/**
	 * 获取本地书籍第一章节ID
	 */
	public static String getFirstChapterId(String bookId) {
		// Copies the catalog from bundled assets when only an asset copy of the book exists.
		// Returns the id of the first chapter in the first volume with a non-empty chapter list,
		// or null when there is no catalog, no such volume, or a parse error.
		String firstChapterId = null;
		String catalogPath = GlobalConstants.BOOK_DIR + "/" + bookId + "/" + GlobalConstants.PACKAGE_SKI_FILE_NAME;

		boolean hasCatalog = FileUtils.isFileExists(catalogPath);
		if (!hasCatalog) {
			if (BookShelfManager.startThread().hasAssetBook(bookId)) {
				FileUtils.copyAssetFile(GlobalApp.getInstance(), "book_data/" + bookId,
						GlobalConstants.BOOK_DIR + "/" + bookId, GlobalConstants.PACKAGE_SKI_FILE_NAME);
				hasCatalog = FileUtils.isFileExists(catalogPath);
			}
		}
		if (hasCatalog) {
			List<Volume> volumeList = null;
			try {
				String data = FileUtils.readFileAsString(catalogPath, "utf-8");
				volumeList = ResponseParser.parseVolumes(data);
				if (volumeList.size() > 0) {
					for (int i = 0; i < volumeList.size(); i++) {
						if (volumeList.get(i).getChapters() != null) {
							if (volumeList.get(i).getChapters().size() > 0) {
								firstChapterId = volumeList.get(i).getChapters().get(0).getI();
								break;
							}
						}
					}
				}
			} catch (ErrorMsgException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (com.ixneren.dbservice.Exception.ErrorMsgException e) {
				e.printStackTrace();
			}
		}

		WvLogger.i3(TAG, "本地图书首章Id: " + firstChapterId);

		return firstChapterId;
	}
}
