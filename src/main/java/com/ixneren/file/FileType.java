package com.ixneren.file;

import java.util.Locale;

/**
 * 本地导入识别的文件类型。FREE_ALL 为书城书籍的本地信息备份文件（BookShelfManager 写出的 .fb）。
 */
public enum FileType {
    TXT,
    EPUB,
    FREE_ALL,
    DIRECTORY,
    OTHER;

    private static final String FREE_ALL_FILE_NAME = ".fb";

    public static FileType of(String fileName, boolean isDirectory) {
        if (isDirectory) {
            return DIRECTORY;
        }
        if (fileName == null) {
            return OTHER;
        }
        if (FREE_ALL_FILE_NAME.equals(fileName)) {
            return FREE_ALL;
        }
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
        return this == TXT || this == EPUB || this == FREE_ALL;
    }
}
