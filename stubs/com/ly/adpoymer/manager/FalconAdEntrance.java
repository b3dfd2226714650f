// Stand-in for the LY (Falcon) ad SDK: its entry point; no network.
package com.ly.adpoymer.manager;

import android.app.Application;

public class FalconAdEntrance {

    private static final FalconAdEntrance INSTANCE = new FalconAdEntrance();

    public static FalconAdEntrance getInstance() {
        return INSTANCE;
    }

    public void init(Application application, String appId) {
    }
}
