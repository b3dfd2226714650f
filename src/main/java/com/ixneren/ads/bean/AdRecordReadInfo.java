package com.ixneren.ads.bean;

import java.io.Serializable;

/**
 * Read count between full-screen video ads, kept in the data cache under "record_read_count".
 */
public class AdRecordReadInfo implements Serializable {

    private int readCount;
    private boolean videoAdDue;

    /**
     * Counts one more read. A video ad is due once the reads since the last one reach
     * videoAdRate; the count then starts again.
     */
    public boolean isShowVideoAd(int videoAdRate) {
        readCount++;
        videoAdDue = videoAdRate > 0 && readCount >= videoAdRate;
        if (videoAdDue) {
            readCount = 0;
        }
        return videoAdDue;
    }

    /**
     * True while no video ad is due: enough have been shown for the reads so far.
     */
    public boolean isVideoAdCountEnough() {
        return !videoAdDue;
    }
}
