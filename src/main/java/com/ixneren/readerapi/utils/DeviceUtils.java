/*
 * Static helpers report network, SIM, device-identity, screen and process state. Methods that need
 * a Context but take none go through GlobalApp.getInstance(). The network checks all start from
 * activeNetwork(), which is null-safe: a missing service or no active network reads as offline.
 * Identity getters return "" instead of null or throwing when a value is missing or a permission
 * is denied. getUniqueId falls back to getAndroidId.
 */
package com.ixneren.readerapi.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixneren.reader.ui.util.GlobalApp;

import java.util.List;

/**
 * 设备与网络状态的工具方法，都以 GlobalApp 为上下文。
 */
public class DeviceUtils {

    /**
     * Every call depends on GlobalApp.getInstance() returning a live Context.
     */
    private static Context context() {
        return GlobalApp.getInstance();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service yields null, which callers treat the same as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isOnline();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Needs both a connection and the WIFI type; a connected mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean is4GNetwork() {
        // Goes through the getNetworkType labels, so an NR subtype also counts as "4G".
        return "4G".equals(getNetworkType());
    }

    /**
     * 返回 "WIFI"、"2G"、"3G"、"4G"，无网络时返回 ""。
     */
    public static String getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            // Returns an empty string, not null, so callers can compare against it without a null
            // check.
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Any connected non-WIFI network whose subtype is unlisted, including an unknown subtype,
        // falls to default and reports "3G".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return "4G";
            default:
                return "3G";
        }
    }

    /**
     * 运营商：1 移动，2 联通，3 电信，0 未知。
     */
    public static int getSimOperatorType() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // A null manager, or an operator string that is null or empty, gives 0.
        if (TextUtils.isEmpty(operator)) {
            return 0;
        }
        // The operator string must match one of these codes exactly; any other value falls through
        // to 0.
        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
            return 1;
        } else if (operator.equals("46001") || operator.equals("46006")) {
            return 2;
        } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
            return 3;
        }
        return 0;
    }

    /** 直接下载只在 WIFI 下进行，否则先询问用户。 */
    public static boolean isDirectDownloadAllowed() {
        return isWifiConnected();
    }

    public static Pair<Integer, Integer> getScreenSize() {
        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        // Width and height come from the current display metrics in pixels, not in dp.
        return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
    }

    public static int dpToPx(int dp) {
        // Uses the same half-up rounding as DensityUtil.dip2px, but takes its density from
        // GlobalApp.
        return (int) (dp * context().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight() {
        int id = context().getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the framework dimension is not found by name.
        return id > 0 ? context().getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // A missing package throws NameNotFoundException, which becomes false.
            context().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // The intent is null when the package is absent or has no launch entry; then nothing
        // happens.
        if (intent != null) {
            // NEW_TASK lets the launch work when the Context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** IMEI，无权限或取不到时返回 ""。 */
    public static String getDeviceId() {
        try {
            TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /** IMSI，无权限或取不到时返回 ""。 */
    public static String getSubscriberId() {
        try {
            TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getSubscriberId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId() {
        String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** WIFI 的 MAC 地址，取不到时用 ANDROID_ID。 */
    public static String getUniqueId() {
        try {
            WifiManager wm = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            // The MAC address is read only below M; from M on this branch is skipped and
            // ANDROID_ID is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    && info != null && !TextUtils.isEmpty(info.getMacAddress())) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getAndroidId();
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // The window token comes from the view, so any view in the target window works.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Focus is requested first so that the keyboard targets this view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.processName.equals(context.getPackageName())) {
                    // Any importance other than FOREGROUND, such as VISIBLE, counts as background.
                    return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // A null process list, or no process with the package name, is reported as background.
        return true;
    }

    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.pid == pid) {
                    return p.processName;
                }
            }
        }
        // If no running process matches this pid, the package name is returned instead.
        return context.getPackageName();
    }

    /** 文件名：URL 最后一个 "/" 之后、"?" 之前的部分。 */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // Example: "a/b/c.txt?v=1/2" is cut to "a/b/c.txt" before the slash search, so the result
        // is "c.txt" and not "2".
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        // With no "/" the whole path is returned, and a trailing "/" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** 全角字符转半角。 */
    public static String toHalfWidth(String text) {
        // text must be non-null.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] > '\uFF00' && chars[i] < '\uFF5F') {
                // Shifts U+FF01 to U+FF5E down to U+0021 to U+007E; for example, U+FF01 (65281)
                // minus 65248 gives 33, which is '!'.
                chars[i] = (char) (chars[i] - 65248);
            }
        }
        return new String(chars);
    }
}
