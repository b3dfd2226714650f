/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.filesystem;

import com.ixneren.dbservice.aidl.ShelfBook;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file by path: an absolute path is a file on disk, any other path names an asset
 * (as "wallpapers/read_bg_paper.png").
 */
public class ZLFile {
	private final String myPath;

	protected ZLFile(String path) {
		myPath = path;
	}

	public static ZLFile createFileByPath(String path) {
		return path == null || path.length() == 0 ? null : new ZLFile(path);
	}

	public String getPath() {
		return myPath;
	}

	/** The file type the format plugins are found by: the lower-case extension. */
	public String getExtension() {
		final int index = myPath.lastIndexOf('.');
		return index < 0 ? "" : myPath.substring(index + 1).toLowerCase();
	}

	public boolean exists() {
		if (myPath.startsWith("/")) {
			return new File(myPath).exists();
		}
		try {
			getInputStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public InputStream getInputStream() throws IOException {
		if (myPath.startsWith("/")) {
			return new java.io.FileInputStream(myPath);
		}
		final ZLAndroidLibrary library = ZLAndroidLibrary.Instance();
		if (library == null) {
			throw new IOException("no application for asset " + myPath);
		}
		return library.getApplication().getAssets().open(myPath);
	}

	/** The shelf book the reader opened this file for; plain files have none. */
	public ShelfBook getShelfBook() {
		return null;
	}
}
