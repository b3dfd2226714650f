/*
 * Builds book cover image URLs by appending a file name to the image server's book-cover path.
 */
package com.ixneren.dbservice.common;

public class CoverUrlUtils {
    private static final String COVER_HOST = com.ixneren.readerapi.network.UrlManager.getImgServerUrl() + "/book_covers/";
    public static String buildCoverUrl(String coverName){
        return COVER_HOST+coverName;
    }
    /**
     * A null or empty cover falls back to the book id plus ".jpg".
     */
    public static String getCoverUrlOrDefault(String cover,String bookId){
        if(cover==null || cover.length() == 0){
            return buildCoverUrl(bookId+ ".jpg");
        }
        return buildCoverUrl(cover);

    }
}
