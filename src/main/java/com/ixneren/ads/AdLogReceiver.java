/*
 * Appends ad log lines to per-day text files when a broadcast with ACTION_AD_LOG_INPUT arrives.
 * The intent carries the text in the "log" extra and the slot in "advId", and each line lands in
 * AD_DIR/<today>/<advId>.txt, with the day folder created on demand. A static lock lets only one
 * reception write at a time within the process, and isInsideDir keeps every write under the day
 * folder.
 */
package com.ixneren.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixneren.reader.util.DateUtils2;
import com.ixneren.readerapi.common.GlobalConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AdLogReceiver extends BroadcastReceiver {

    public static final String ACTION_AD_LOG_INPUT = "FREEBOOK_AD_LOG_INPUT_ACTION";

    private static final Object LOCK = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_AD_LOG_INPUT.equals(intent.getAction())) {
            synchronized (LOCK) {
                String log = intent.getStringExtra("log");
                // A null or empty log is dropped before any folder or file is created.
                if (!TextUtils.isEmpty(log)) {

                    // one directory per day, one file per ad slot
                    File saveDir = new File(GlobalConstants.AD_DIR, DateUtils2.todayString());
                    if (!saveDir.exists() && !saveDir.isDirectory()) {
                        saveDir.mkdirs();
                    }
                    // A missing advId is concatenated as the text null, so such lines go to
                    // null.txt.
                    File saveFile = new File(saveDir, intent.getStringExtra("advId") + ".txt");
                    FileWriter fileWriter = null;
                    try {
                        // A name that resolves outside saveDir, for example advId "../x" whose
                        // canonical path is AD_DIR/x.txt, is skipped with no write and no error.
                        if (isInsideDir(saveDir, saveFile)) {
                            if (!saveFile.exists() || !saveFile.isFile()) {
                                saveFile.createNewFile();
                            }
                            // Append mode: each broadcast adds one line after earlier ones instead
                            // of replacing the file; IO failures are only printed, so that line is
                            // lost.
                            fileWriter = new FileWriter(saveFile, true);
                            fileWriter.write(log);
                            fileWriter.write("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (null != fileWriter) {
                            try {
                                fileWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator stops a sibling folder whose name merely begins with the day
        // folder's name from passing the prefix test.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }
}
