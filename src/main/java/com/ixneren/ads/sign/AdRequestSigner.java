/*
 * Turns an unsigned ad request URL into a signed one and holds no state. buildSignedUrl puts
 * package name, device id, network type and OS into JSON, then compressAndEncode gzips the JSON
 * and Base64-encodes it. The result is appended to the URL with a random nonce and a millisecond
 * timestamp. sha1Hex then signs a string built from the app secret, md, nonce and timestamp. Any
 * exception along the way makes the result null.
 */
package com.ixneren.ads.sign;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class AdRequestSigner {

    /**
     * 使用sha-1算法对请求进行签名 signature, 生成签名后的签名地址
     *
     * @param activity 上下文
     * @param unsignedUrl 签名之前的广告请求地址
     * @return 签名后的地址
     */
    public static String buildSignedUrl(Activity activity, String unsignedUrl) {
        // Empty input returns early, before any device data is read.
        if (TextUtils.isEmpty(unsignedUrl)) {
            return null;
        }
        JSONObject mdObject = new JSONObject();
        try {
            mdObject.put("apps", GlobalApp.getInstance().getPackageName());
            mdObject.put("imei", DeviceUtils.getDeviceId());
            mdObject.put("nt", DeviceUtils.getNetworkType());
            mdObject.put("os", "android");
            String md = compressAndEncode(mdObject.toString());//签名md

            // The expression spans 100000 up to just under 1000000, so the nonce always has six
            // digits. For example, a random value of 0.5 gives 5.5 × 100000 = 550000.
            String nonce = (int) ((Math.random() * 9 + 1) * 100000) + "";//随机数
            String timestamp = System.currentTimeMillis() + "";//时间戳
            String appSecret = activity.getString(R.string.tuia_app_secret);

            StringBuffer urlBuffer = new StringBuffer(unsignedUrl);
            // The encoded md is appended directly after the given text, so the caller's URL must
            // already end at the point where that value belongs.
            urlBuffer.append(URLEncoder.encode(md, "utf-8"));
            urlBuffer.append("&nonce=").append(nonce);
            urlBuffer.append("&timestamp=").append(timestamp);
            StringBuffer signHex = new StringBuffer();
            // The signed string uses md before URL encoding and keeps the fixed order appSecret,
            // md, nonce, timestamp; changing the order or the encoding changes the digest.
            signHex.append("appSecret=").append(appSecret);
            signHex.append("&md=").append(md);
            signHex.append("&nonce=").append(nonce);
            signHex.append("&timestamp=").append(timestamp);
            String signature = sha1Hex(signHex.toString());
            urlBuffer.append("&signature=").append(signature);
            return urlBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String compressAndEncode(String md) {
        if (TextUtils.isEmpty(md)) {
            return null;
        }
        String result = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gout = new GZIPOutputStream(out);
            gout.write(md.getBytes());
            // The gzip stream must be closed before toByteArray so the compressed trailer is
            // written; getBytes uses the platform default charset.
            gout.close();
            byte[] bytes = out.toByteArray();
            out.flush();
            out.close();
            result = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String sha1Hex(String signHex) {
        if (TextUtils.isEmpty(signHex)) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] bytes = md.digest(signHex.getBytes());

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first one keeps a
                // two-digit, zero-padded pair: byte 0x0a becomes 10 + 256 = 266, which is "10a",
                // and that yields "0a".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


}
