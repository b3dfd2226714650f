/*
 * Classifies a file by its extension; of never returns FREE_ALL, and isBook accepts only TXT and
 * EPUB.
 */
package com.ixneren.file;

import java.util.Locale;

/**
 * 本地导入的文件类型。导入页按 FREE_ALL 当作书城书籍处理；扫描只识别 TXT 与 EPUB 文件。
 */
public enum FileType {
    TXT,
    EPUB,
    FREE_ALL,
    DIRECTORY,
    OTHER;

    public static FileType of(String fileName, boolean isDirectory) {
        if (isDirectory) {
            return DIRECTORY;
        }
        if (fileName == null) {
            return OTHER;
        }
        // Locale.US keeps lowercasing independent of the device locale, so 'BOOK.TXT' maps to TXT
        // everywhere.
        String lower = fileName.toLowerCase(Locale.US);
        if (lower.endsWith(".txt")) {
            return TXT;
        }
        if (lower.endsWith(".epub")) {
            return EPUB;
        }
        return OTHER;
    }

    /**
     * 是否为可导入书架的书籍文件。
     */
    public boolean isBook() {
        return this == TXT || this == EPUB;
    }
}
