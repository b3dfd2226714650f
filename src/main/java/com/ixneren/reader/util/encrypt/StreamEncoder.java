/*
 * Writes bytes to a DataOutputStream as single-line Base64 and flushes at once; the private
 * constructor leaves only the static method.
 */
package com.ixneren.reader.util.encrypt;

import android.util.Base64;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 加密后的二进制请求体以 Base64 文本（不换行）写出，作为 application/octet-stream 发送。
 */
public class StreamEncoder {

    private StreamEncoder() {
    }

    public static void encode(byte[] data, DataOutputStream out) throws IOException {
        out.write(Base64.encode(data, Base64.NO_WRAP));
        out.flush();
    }
}
