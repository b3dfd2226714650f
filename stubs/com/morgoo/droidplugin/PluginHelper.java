// Stand-in for the DroidPlugin plug-in host: hosts no plug-in, so the application hooks do nothing.
package com.morgoo.droidplugin;

import android.content.Context;

public class PluginHelper {

    private static final PluginHelper INSTANCE = new PluginHelper();

    public static PluginHelper getInstance() {
        return INSTANCE;
    }

    public void applicationAttachBaseContext(Context base) {
    }

    public void applicationOnCreate(Context context) {
    }
}
