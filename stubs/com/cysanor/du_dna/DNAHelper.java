// Stand-in for the device fingerprint (DNA) service: init does nothing else.
package com.cysanor.du_dna;

import android.content.Context;

public class DNAHelper {

    public static void init(Context context, String channelId) {
    }
}
