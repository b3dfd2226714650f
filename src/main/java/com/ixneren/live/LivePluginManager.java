package com.ixneren.live;

import com.ixneren.reader.util.PluginFiles;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.encript.PluginInfoBean;

import java.io.File;

/**
 * 直播插件管理：插件由插件宿主（DroidPlugin）安装和运行。
 * 插件信息（下载地址、MD5、大小）：本应用的接口里没有它的地址，取不到，所以 loadPluginInfo 的回调不被调用。
 */
public class LivePluginManager {

    private static LivePluginManager instance;

    private boolean pluginInstalled;

    public interface PluginCallback {
        void onPluginInfo(PluginInfoBean pluginInfoBean);
    }

    private LivePluginManager() {
    }

    public static synchronized LivePluginManager getInstance() {
        if (instance == null) {
            instance = new LivePluginManager();
        }
        return instance;
    }

    /**
     * 插件宿主是否已装好直播插件。
     */
    public boolean isPluginInstalled() {
        return pluginInstalled;
    }

    /**
     * 取插件信息后交给回调；插件信息取不到（见类注释），回调不被调用。
     */
    public void loadPluginInfo(PluginCallback callback) {
        requestPluginInfo();
    }

    /**
     * 取插件信息：已下载的插件文件先交给插件宿主安装。
     */
    public void requestPluginInfo() {
        installDownloadedPlugins();
    }

    /**
     * 把插件目录里下载好的插件 APK 交给插件宿主安装；宿主接受其一即算装好。
     */
    void installDownloadedPlugins() {
        File[] files = new File(GlobalConstants.PLUGIN_DIR).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".apk") && PluginFiles.installPlugin(file.getName())) {
                pluginInstalled = true;
            }
        }
    }
}
