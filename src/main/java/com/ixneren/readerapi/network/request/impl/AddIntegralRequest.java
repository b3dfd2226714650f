/*
 * Builds an integral-award request whose body is encrypted and then stream-encoded. The
 * constructor picks one of five public-key slots at random. getHeaders reports that slot in the
 * "ek" header, and getBody encrypts with the key in the same slot. The two must therefore come
 * from the same instance. The plain payload is a query-style string of the four constructor
 * values.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.reader.util.encrypt.CryptoUtil;
import com.ixneren.reader.util.encrypt.StreamEncoder;
import com.ixneren.readerapi.network.ReaderApiClient;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequestBase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.Random;

public class AddIntegralRequest extends ApiRequestBase {
    private final static String ADD_INTEGRAL_URL = UrlManager.getMainHttpsUrl() + "/cx/itf/addIntegral";
    private final static String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    private int adType;
    private int etype;
    private int earnId;
    private String earnApkName;
    private int encryptKeyIndex;

    public AddIntegralRequest(int earnId, String earnApkName, int etype , int adType) {
        super(UrlManager.urlConfig.getAddIntegralUrl().getDomainName() +UrlManager.urlConfig.getAddIntegralUrl().getRequestAddress());
        this.earnId = earnId;
        this.earnApkName = earnApkName;
        this.adType = adType;
        // nextInt(5) gives 0 to 4, so ReaderApiClient.earnPublicKeys needs at least five entries.
        // The slot is drawn once, so repeated getHeaders and getBody calls stay consistent.
        encryptKeyIndex = new Random().nextInt(5);
        this.etype = etype;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> header = getCommonParams();
        header.put("Connection", "Keep-Alive");
        header.put("Charset", "UTF-8");
        header.put("Content-Type", CONTENT_TYPE_OCTET_STREAM);
        // The slot index is sent as decimal text, for example 3 becomes "3".
        header.put("ek",encryptKeyIndex+"");
        return header;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE_OCTET_STREAM;
    }

    @Override
    public byte[] getBody() {
        byte[] body = null;
        StringBuilder sb = new StringBuilder();
        // The payload looks like "?earnId=7&earnApkName=a&etype=1&adType=2". Values are
        // concatenated without URL-encoding, so a null name appears as "null".
        sb.append("?");
        sb.append("earnId=" + earnId);
        sb.append("&earnApkName=" + earnApkName);
        sb.append("&etype=" + etype);
        sb.append("&adType=" + adType);
        String params = sb.toString();
        try {
            body = params.getBytes("utf-8");
            byte[] encryptedData = CryptoUtil.encrypt(body, ReaderApiClient.earnPublicKeys[encryptKeyIndex]);


            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream newOS = new DataOutputStream(outputStream);
            newOS.write(encryptedData);
            byte[] binaryData = outputStream.toByteArray();
            // Clearing the buffer here means the final array holds only StreamEncoder's output,
            // not the raw ciphertext followed by it.
            outputStream.reset();
            StreamEncoder.encode(binaryData, newOS);
            binaryData = outputStream.toByteArray();

            body = binaryData;
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
        }
        return body;
    }
}
