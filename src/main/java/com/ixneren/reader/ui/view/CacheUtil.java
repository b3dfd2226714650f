/*
 * Guesses a text file's charset from at most its first 4096 bytes. A byte-order mark decides UTF-8
 * or UTF-16. Otherwise a strict UTF-8 decode decides between UTF-8 and GBK.
 */
package com.ixneren.reader.ui.view;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * 本地 TXT 文件的编码：按 BOM 判断 UTF-8/UTF-16，没有 BOM 时开头能按 UTF-8 解出即 UTF-8，否则按 GBK。
 */
public class CacheUtil {
    private static final int PROBE_SIZE = 4096;

    public static String detectEncoding(String path) {
        byte[] head = new byte[PROBE_SIZE];
        int count = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            int n;
            // read may return fewer bytes than asked, so the loop keeps filling until the buffer
            // is full or the stream ends. A read error keeps whatever bytes were already read.
            while (count < head.length && (n = in.read(head, count, head.length - count)) > 0) {
                count += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The & 0xFF masks undo Java's signed bytes so they can be compared with values above 127.
        if (count >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (count >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (count >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        // 截断处可能切开一个字：去掉末尾最多 3 个字节再试
        for (int cut = 0; cut < 4 && cut <= count; cut++) {
            try {
                Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(head, 0, count - cut));
                return "UTF-8";
            } catch (CharacterCodingException e) {
                if (count < head.length) {
                    break;
                }
            }
        }
        return "GBK";
    }

    /** 统一字符集名：空为 GBK，GB2312 归为 GBK，其余大写 */
    public static String normalizeCharset(String charset) {
        if (charset == null || charset.length() == 0) {
            return "GBK";
        }
        String name = charset.toUpperCase();
        return "GB2312".equals(name) ? "GBK" : name;
    }
}
