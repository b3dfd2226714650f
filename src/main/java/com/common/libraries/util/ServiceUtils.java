/*
 * Checks whether a service with a given class name is among those ActivityManager reports as
 * running, answering false instead of throwing for any null input or null result.
 */
package com.common.libraries.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Service 相关工具。
 */
public class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * 判断指定类名的 Service 是否在运行（任一进程）。
     */
    public static boolean isServiceRunning(Context context, String className) {
        if (context == null || className == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE puts no cap on how many entries come back.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Compares the fully qualified class name exactly, so a simple name such as
            // "MyService" never matches.
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
