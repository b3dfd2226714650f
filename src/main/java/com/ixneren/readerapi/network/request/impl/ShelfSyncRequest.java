/*
 * Uploads the user's shelf as JSON. The constructor serialises the book list once into body,
 * getBody returns that cached array, and the headers and content type declare JSON.
 */
package com.ixneren.readerapi.network.request.impl;

import android.text.TextUtils;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequestBase;

import java.util.List;
import java.util.Map;

public class ShelfSyncRequest extends ApiRequestBase {
    private final static String SHELF_SYNC_URL = UrlManager.getMainUrl() + "/cx/itf/shelfUpdate";
    private final static String CONTENT_TYPE_JSON = "application/json";
    private byte[] body;

    public ShelfSyncRequest(List<ShelfBook> books) {
        super(UrlManager.urlConfig.getShelfUpdateUrl().getDomainName() + UrlManager.urlConfig.getShelfUpdateUrl().getRequestAddress());
        // The body is fixed at construction, so later changes to the list or its books are not
        // sent.
        body = buildBody(books);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> header = getCommonParams();
        header.put("Connection", "Keep-Alive");
        header.put("Charset", "UTF-8");
        header.put("Content-Type", CONTENT_TYPE_JSON);
        return header;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    private byte[] buildBody(final List<ShelfBook> books) {
        StringBuffer sb = new StringBuffer();
        // A null or empty list produces a zero-length body rather than an empty books array.
        if (books != null && !books.isEmpty()) {
            sb.append("{\"books\":[");
            for (ShelfBook b: books) {
                // Each book becomes an object with empty strings for missing values. For example,
                // books b1 with chapter c9 and b2 with none give
                // {"books":[{"bookId":"b1","lastChapterId":"c9"},{"bookId":"b2","lastChapterId":""}]}.
                sb.append("{\"bookId\":\"")
                        .append(TextUtils.isEmpty(b.getBookId())?"":b.getBookId()).append("\",\"lastChapterId\":\"")
                        .append(TextUtils.isEmpty(b.getLastChapter())?"":b.getLastChapter()).append("\"},");
            }
            // Removes the comma after the last object. This step is reached only when at least one
            // book was appended, so a comma always exists.
            sb.deleteCharAt(sb.lastIndexOf(","));
            sb.append("]}");
        }
        // getBytes without a charset uses the platform's default encoding.
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getBody() {
        return body;
    }


}
