/*
 * Wraps a File for the import list, fixes its type once at construction and caches its size text;
 * equality and hashing use the absolute path only, so the parent link is ignored.
 */
package com.ixneren.file;

import android.text.TextUtils;

import com.ixneren.dbservice.common.FileUtils;

import java.io.File;

/**
 * 本地导入列表中的一项（目录或书籍文件），按路径判等。parent 为 null 表示扫描的根目录。
 */
public class FileEntry {

    private final FileEntry parent;
    private final File file;
    private final FileType fileType;
    private String sizeText;

    public FileEntry(FileEntry parent, File file) {
        this.parent = parent;
        this.file = file;
        // isDirectory is read from disk here once, so later changes on disk are not reflected.
        this.fileType = FileType.of(file.getName(), file.isDirectory());
    }

    public FileEntry getParent() {
        return parent;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return fileType == FileType.DIRECTORY;
    }

    public FileType getFileType() {
        return fileType;
    }

    /**
     * Package-private so that FileScanner can list the directory.
     */
    File getFile() {
        return file;
    }

    /**
     * 按名称首字母归类的索引字符（A-Z），其他开头的归为 '#'。
     */
    public char getIndexChar() {
        String name = getName();
        if (!TextUtils.isEmpty(name)) {
            // Only the first character counts: 'book.txt' gives 'B', while '1.txt' or an accented
            // or non-Latin first letter gives '#'.
            char c = Character.toUpperCase(name.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                return c;
            }
        }
        return '#';
    }

    /**
     * 文件大小文字，目录为 null。
     */
    public String getSizeText() {
        if (sizeText == null && !isDirectory()) {
            // Computed on the first call and cached, so later size changes on disk are not shown.
            sizeText = FileUtils.formatFileSize(getPath());
        }
        return sizeText;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileEntry && getPath().equals(((FileEntry) o).getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }
}
