package com.ixneren.ads.ttapi;

/**
 * Result of one HTTP API ad request: the ad and 20000 on success, otherwise a null ad and the
 * server's status code, or -1 for a transport or parse failure.
 */
public interface TtApiCallback {

    void onResult(TtApiAd ad, int code);
}
