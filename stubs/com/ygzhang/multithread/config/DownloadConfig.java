// Stand-in for the ygzhang multi-thread download library: where it saves downloads.
package com.ygzhang.multithread.config;

import android.os.Environment;

public class DownloadConfig {

    public static String downloadDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
}
