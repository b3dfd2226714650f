/*
 * Locates, verifies, installs and relocates plugin package files. Files sit either in an
 * app-private directory obtained through Context.getDir or in GlobalConstants.PLUGIN_DIR, and
 * lookups try the private directory first. Validation checks the private directory and then
 * DownloadConfig.downloadDir against an MD5 sum. moveToPluginDir empties the private directory and
 * copies a file into it from PLUGIN_DIR, and installPlugin passes the resolved path to the
 * droidplugin PluginManager. Failures are logged or returned as false or null rather than thrown.
 */
package com.ixneren.reader.util;

import android.content.Context;
import android.os.RemoteException;

import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.common.GlobalConstants;
import com.common.libraries.util.WvLogger;
import com.morgoo.droidplugin.pm.PluginManager;
import com.ygzhang.multithread.config.DownloadConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PluginFiles {
    private static final String tag = PluginFiles.class.getSimpleName();

    /**
     * True when the file is found with a matching MD5 in the private directory or in the download
     * directory; PLUGIN_DIR is not consulted here.
     */
    public static boolean isValidPluginFile(String file, String md5) {
        return validateFile(getPluginDir(), file, md5)
                || validateFile(DownloadConfig.downloadDir, file, md5);
    }

    public static boolean isValidInExternalDir(String file, String md5) {
        return validateFile(DownloadConfig.downloadDir, file, md5);
    }

    /**
     * Context.getDir creates the directory when it is absent, so the returned path names an
     * existing directory.
     */
    private static String getPluginDir() {
        return GlobalApp.getInstance().getDir("_plugin", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Returns null when the file is in neither location.
     */
    public static String getPluginPath(String file){
        String apkPath = null;
        if (fileExists(getPluginDir(), file)) {
            apkPath = getPluginDir() + "/" + file;
        } else if (fileExists(GlobalConstants.PLUGIN_DIR, file)) {
            apkPath = GlobalConstants.PLUGIN_DIR + "/" + file;
        }
        return apkPath;
    }

    /**
     * Reports success only when installPackage returns 1; a RemoteException from the plugin
     * manager counts as failure.
     */
    public static boolean installPlugin(String file) {
        boolean installSuccess = true;
        try {
            // 安装插件
            int result = PluginManager.getInstance().installPackage(getPluginPath(file), 2);
            if (result != 1) {
                installSuccess = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            installSuccess = false;
        }
        return installSuccess;
    }

    /**
     * A path that exists but is a directory counts as invalid. The existence and MD5 results are
     * logged before the MD5 result is returned.
     */
    private static boolean validateFile(String path, String file, String checkSum) {
        File plugin = new File(path, file);
        boolean exist = plugin.exists() && plugin.isFile();
        WvLogger.i3(tag, plugin.getAbsolutePath() + " exist is " + exist);
        if (exist) {
            boolean validate = FileUtils.checkFileMd5(plugin, checkSum);
            WvLogger.i3(tag, plugin.getAbsolutePath() + " validate is " + validate);
            return FileUtils.checkFileMd5(plugin, checkSum);
        }
        return false;
    }

    public static boolean isPluginFileExists(String file) {
        return fileExists(getPluginDir(), file) || fileExists(GlobalConstants.PLUGIN_DIR, file);
    }

    private static boolean fileExists(String path, String file) {
        File plugin = new File(path, file);
        return plugin.exists() && plugin.isFile();
    }

    /**
     * Removes the file from both locations, and a missing file is skipped.
     */
    public static void deletePluginFile(String file) {
        File plugin1 = new File(getPluginDir(), file);
        if (plugin1.exists() && plugin1.isFile()) {
            plugin1.delete();
        }
        File plugin2 = new File(GlobalConstants.PLUGIN_DIR, file);
        if (plugin2.exists() && plugin2.isFile()) {
            plugin2.delete();
        }
    }

    /**
     * Does nothing unless the file exists in PLUGIN_DIR.
     */
    public static void moveToPluginDir(String file) {
        File source = new File(GlobalConstants.PLUGIN_DIR, file);
        if (source.exists() && source.isFile()) {
            // 清除其他插件
            File pluginDir = new File(getPluginDir());
            // Every regular file in the private directory is deleted before the copy, so
            // afterwards it holds only this plugin; subdirectories are left in place.
            if (pluginDir.exists() && pluginDir.isDirectory()) {
                File[] files = pluginDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File other : files) {
                        if (other.isFile()) {
                            other.delete();
                        }
                    }
                }
            }
            // 移到安装目录
            File target = new File(getPluginDir(), file);
            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(target);

                byte[] buf = new byte[1024 * 1024]; // 1MB buffer
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                // The source is removed only after the whole copy finished, so a failed copy keeps
                // the original in PLUGIN_DIR.
                source.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is deleted so later lookups do not find a truncated file in the
                // private directory.
                target.delete();
            } finally {
                // Each stream is closed in its own try, so an error closing the output still lets
                // the input close.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
