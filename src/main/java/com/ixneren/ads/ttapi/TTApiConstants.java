package com.ixneren.ads.ttapi;

/**
 * Constants of the HTTP API ad requests.
 */
public class TTApiConstants {

    /**
     * The slot an ad is requested for; it decides the accepted size and the ad type sent.
     */
    public enum TTAdType {
        Banner, Insert, Book, Spread
    }
}
