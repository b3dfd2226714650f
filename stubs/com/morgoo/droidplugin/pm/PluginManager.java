// Stand-in for the DroidPlugin plug-in host's package manager: no plug-in is installed and every install is
// refused (any answer other than 1 is a failure).
package com.morgoo.droidplugin.pm;

import android.os.RemoteException;

public class PluginManager {

    public static final int INSTALL_REFUSED = -1;

    private static final PluginManager INSTANCE = new PluginManager();

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public int installPackage(String apkPath, int flags) throws RemoteException {
        return INSTALL_REFUSED;
    }
}
