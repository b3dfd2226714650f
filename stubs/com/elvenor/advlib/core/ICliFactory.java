// Stand-in for the DianGuan (elvenor) ad SDK: one per Activity; hands out ad requests.
package com.elvenor.advlib.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ICliFactory {

    private final List<AdRequest> requests = new ArrayList<>();

    public ICliFactory(Activity activity) {
    }

    public void setImageAutoDownload(boolean autoDownload) {
    }

    public void useDebugServer(boolean debug) {
    }

    public AdRequest getADRequest() {
        AdRequest request = new AdRequest();
        requests.add(request);
        return request;
    }

    /** Ends the factory: requests still running deliver nothing. */
    public void terminate() {
        for (AdRequest request : requests) {
            request.cancel();
        }
        requests.clear();
    }
}
