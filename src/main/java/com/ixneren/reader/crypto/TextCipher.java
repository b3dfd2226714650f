/*
 * Encrypts and decrypts strings with one AES key fixed at construction; each call builds its own
 * Cipher, and failures turn into empty or null results rather than exceptions.
 */
package com.ixneren.reader.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文本加解密（书籍信息备份文件 .fb 的格式）：AES，密钥由给定字符串的 SHA-256 前 16 字节得到，
 * 密文以 Base64 文本保存。同一密钥加密的内容才能解开。
 */
public class TextCipher {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private SecretKeySpec keySpec;

    public TextCipher(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
            byte[] aesKey = new byte[16];
            // Keeps the first 16 of the 32 digest bytes, giving a 128-bit AES key.
            System.arraycopy(digest, 0, aesKey, 0, aesKey.length);
            keySpec = new SecretKeySpec(aesKey, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 密文（Base64），失败时返回 ""
     */
    public String encrypt(String plainText) {
        if (plainText == null || keySpec == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // PKCS5 padding rounds up to 16-byte blocks: a 5-byte text gives 16 bytes, or 24
            // Base64 characters on one line.
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @return 明文，密文无效或密钥不符时返回 null
     */
    public String decrypt(String encryptText) {
        if (encryptText == null || keySpec == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // trim drops surrounding whitespace, such as a trailing newline from a file, before
            // decoding.
            return new String(cipher.doFinal(Base64.decode(encryptText.trim(), Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
