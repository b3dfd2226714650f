/*
 * Lazily created singleton whose only state is an in-memory flag. The flag starts false in each
 * process and is set, never cleared, when the plugin host accepts a downloaded APK. loadPluginInfo
 * first runs that install pass, then requests plugin info over the network and hands a usable
 * result to the caller.
 */
package com.ixneren.live;

import android.text.TextUtils;

import com.ixneren.reader.util.PluginFiles;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.encript.PluginInfoBean;
import com.ixneren.readerapi.network.DynamicUrlManager.InterfaceAddressBean;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.io.File;
import java.util.Map;

/**
 * 直播插件管理：插件由插件宿主（DroidPlugin）安装和运行。
 * 插件信息（下载地址、MD5、大小）由插件版本接口（接口 67）给出。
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
     * 取插件信息后在主线程交给回调；没有下载地址或请求失败时回调不被调用。
     */
    public void loadPluginInfo(final PluginCallback callback) {
        // The install pass runs before the request, so already-downloaded plugins are ready
        // whatever the network outcome.
        requestPluginInfo();
        final InterfaceAddressBean address = UrlManager.UrlConfig.pluginInfo();
        // Built on the configured plugin-info address with no query or form parameters; the path
        // gets the shared extra parameters from getUrlForMoreParams.
        UrlRequest request = new UrlRequest(address.getDomainName(), 0) {
            @Override
            public String getPath() {
                return UrlManager.getUrlForMoreParams(address.getRequestAddress());
            }

            @Override
            public Map<String, String> getQueryParamsMap() {
                return null;
            }

            @Override
            public Map<String, String> getFormParamsMap() {
                return null;
            }
        };
        ApiRequests.addRequest(new DataRequest<PluginInfoBean>(PluginInfoBean.class, new ResponseListener<PluginInfoBean>() {
            @Override
            public void onResponse(PluginInfoBean bean, RequestDataException e) {
                // Errors, a null body or an empty download URL are dropped silently; callback must
                // be non-null when a usable response arrives.
                if (e == null && bean != null && !TextUtils.isEmpty(bean.getUrl())) {
                    callback.onPluginInfo(bean);
                }
            }
        }, request));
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
        // A missing or unreadable plugin directory gives null, which leaves the flag as it was.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Each .apk file is offered to the host; one success sets the flag, and later failures
            // do not clear it.
            if (file.isFile() && file.getName().endsWith(".apk") && PluginFiles.installPlugin(file.getName())) {
                pluginInstalled = true;
            }
        }
    }
}
