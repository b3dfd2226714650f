/*
 * decode is an identity function: it returns its argument unchanged, null included.
 */
package com.ixneren.readerapi.content;

/**
 * 章节正文的读取：ChapterFileCache 保存的就是服务器返回的正文，原样返回。
 */
public class ContentDecoder {

    public static String decode(String content) {
        return content;
    }
}
