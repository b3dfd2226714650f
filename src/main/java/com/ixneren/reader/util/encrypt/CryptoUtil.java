/*
 * Encrypts report payloads in two ways. One is RSA in PKCS#1 blocks under a Base64 X.509 public
 * key. The other is AES over a sorted query string, with a key derived from a shared secret. The
 * RSA key can be replaced at runtime through the SERVER_KEY_PROPERTY system property, and encrypt
 * only forwards to encryptByPublicKey.
 */
package com.ixneren.reader.util.encrypt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上报接口的传输加密：
 * <ul>
 * <li>encrypt / encryptByPublicKey：用服务端 RSA 公钥（X.509，Base64）分段加密请求体；</li>
 * <li>encryptParams：把表单参数拼成 k=v&amp;k=v，用共享密钥 AES 加密后以 Base64 作为单个参数值发送。</li>
 * </ul>
 */
public class CryptoUtil {

    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /** 设置：本机服务端的 RSA 公钥（X.509，Base64）；设了就用它代替内置公钥，如同 freebook.server 代替服务端地址。 */
    public static final String SERVER_KEY_PROPERTY = "freebook.serverKey";

    private CryptoUtil() {
    }

    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        // The system property wins when it is set; otherwise the publicKey argument is decoded.
        byte[] keyBytes = Base64.decode(System.getProperty(SERVER_KEY_PROPERTY, publicKey), Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 填充每段最多 (模长字节数 - 11) 字节
        int blockSize = ((RSAPublicKey) key).getModulus().bitLength() / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each chunk becomes one full modulus-length block. Under a 2048-bit key, 600 bytes split
        // into 245, 245 and 110 and yield 768 bytes, and empty data yields an empty array.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }

    /**
     * 同 {@link #encryptByPublicKey(byte[], String)}。
     */
    public static byte[] encrypt(byte[] data, String publicKey) throws Exception {
        return encryptByPublicKey(data, publicKey);
    }

    public static String encryptParams(Map<String, String> params, String key) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The TreeMap sorts keys so the same parameters always give the same string; for example
        // {b=2, a=null} becomes "a=&b=2". A null key throws NullPointerException.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        try {
            byte[] aesKey = new byte[16];
            // The AES-128 key is the first 16 bytes of the SHA-256 of the UTF-8 secret.
            System.arraycopy(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 0, aesKey, 0, 16);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            return Base64.encodeToString(cipher.doFinal(sb.toString().getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
