// Stand-in for the Baidu location SDK: this machine has no location fix, so each start answers the registered
// listeners, on the main thread, with none (null).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<b_2> listeners = new ArrayList<>();

    public LocationClient(Context context) {
    }

    /** Registers a listener. */
    public void b(b_2 listener) {
        listeners.add(listener);
    }

    /** Unregisters a listener. */
    public void c(b_2 listener) {
        listeners.remove(listener);
    }

    /** Sets the options. */
    public void a(LocationClientOption option) {
    }

    /** Starts locating. */
    public void h() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (b_2 listener : new ArrayList<>(listeners)) {
                    listener.a(null);
                }
            }
        });
    }
}
