/*
 * Copies the files from three external-storage folders on a background thread, then empties those
 * folders and reports to one listener. startCopyIfNeeded decides whether copyTask runs. The task
 * counts every file first so each progress message carries the same total, then copies each tree
 * through copyFolder. Results from the worker thread reach the listener through handler, which
 * turns MSG_PROGRESS, MSG_COPY_FAILED and MSG_COPY_DONE into callbacks on the thread that built
 * the singleton. Only a run with no failure stores the CacheManager flag, clears the sources and
 * posts MSG_COPY_DONE, and the flag makes later startCopyIfNeeded calls skip the copy.
 */
package com.ixneren.readerapi.common;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixneren.readerapi.utils.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CacheCopier {
    /**
     * Key in CacheManager whose value "true" marks a finished copy; copyTask writes it and
     * isCacheCopied reads it.
     */
    private static final String CACHE_FLAG_KEY = "detal_with_cache";

    private static final String EMPTY_STRING = "";

    // 进度
    private static final int MSG_PROGRESS = 0x100;

    private static final int MSG_COPY_FAILED = 0x1001;

    private static final int MSG_COPY_DONE = 0x1003;

    private static final String FREEBOOK_DIR = Environment
            .getExternalStorageDirectory() + File.separator + "FreeBook";
    // 隐藏的文件夹
    public static final String HIDDEN_DIR = Environment.getExternalStorageDirectory() + "/.freebook";
    public static final String HIDE_DIR = Environment.getExternalStorageDirectory() + "/.hide_freebook";

    private volatile static CacheCopier instance;

    /**
     * Running count of copied files, written on the copy thread and sent as arg1 of each progress
     * message; only startCopyIfNeeded resets it, so calling startCopy directly again keeps
     * counting from the old value.
     */
    private int copiedFileCount = 0;

    private boolean copyDone = false;

    public boolean isCopyDone() {
        return copyDone;
    }

    /**
     * Volatile because copyFolder sets it on the worker thread and copyTask reads it after all
     * three folders, so one failure anywhere stops the flag write and the deletions.
     */
    private volatile boolean copyFailed = false;

    private boolean cacheEnabled = false;
    private Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, which is
     * the first getInstance caller; that thread needs a Looper, and all listener callbacks run on
     * it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_PROGRESS:
                int progress = msg.arg1;
                int total = msg.arg2;
                if (listener != null) {
                    listener.onProgress(progress, total);
                }
                break;
            case MSG_COPY_FAILED:
                // copyFolder posts this once per failing call, so one run can deliver onCopyFailed
                // more than once.
                copyDone = false;
                if (listener != null) {
                    listener.onCopyFailed();
                }
                break;
            case MSG_COPY_DONE:
                copyDone = true;
                if (listener != null) {
                    listener.onCopyDone();
                }
                break;
            default:
                break;
            }
        }

    };

    private CacheCopier(Context context) {
        this.context = context.getApplicationContext();
    }

    public interface CopyListener {
        void onProgress(int progress, int total);

        void onCopyFailed();

        void onCopyDone();
    }

    private CopyListener listener;

    public void setListener(CopyListener listener) {
        this.listener = listener;
    }

    private Runnable copyTask = new Runnable() {

        @Override
        public void run() {
            // Files under FREEBOOK_DIR and the two hidden folders are all counted.
            copyFailed = false;
            // Counting comes before any copying so every MSG_PROGRESS shares one total: with 3
            // files in FREEBOOK_DIR, 2 in HIDDEN_DIR and none in HIDE_DIR, totalFiles is 5 and
            // progress runs 1/5 to 5/5.
            int totalFiles = countFiles(FREEBOOK_DIR) + countFiles(HIDDEN_DIR) + countFiles(HIDE_DIR);
            copyFolder(FREEBOOK_DIR, EMPTY_STRING, totalFiles);
            copyFolder(HIDDEN_DIR, EMPTY_STRING, totalFiles);
            copyFolder(HIDE_DIR, EMPTY_STRING, totalFiles);
            // A failure in one folder does not stop the later copyFolder calls, but it does skip
            // the flag and the deletions, so the sources are left in place.
            if (copyFailed) {
                return;
            }
            CacheManager.getInstance(context).put(CACHE_FLAG_KEY, Boolean.TRUE.toString());
            deleteFolder(new File(FREEBOOK_DIR));
            deleteFolder(new File(HIDDEN_DIR));
            deleteFolder(new File(HIDE_DIR));
            // This message is sent only when no copyFolder call posted MSG_COPY_FAILED.
            Message msg = new Message();
            msg.what = MSG_COPY_DONE;
            handler.sendMessage(msg);
        }
    };

    public static synchronized CacheCopier getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheCopier.class) {
                if (instance == null) {
                    instance = new CacheCopier(context);
                }
            }
        }
        return instance;
    }

    public CacheCopier startCopyIfNeeded() {
        if (cacheEnabled) {
            if (!isCacheCopied()) {
                copiedFileCount = 0;
                startCopy();
            } else {
                copyDone = true;
            }
        } else {
            copyDone = true;
        }
        return instance;
    }

    public boolean isCacheCopied() {
        String flag = CacheManager.getInstance(context).get(CACHE_FLAG_KEY);
        // A missing or empty flag reads as false; otherwise Boolean.parseBoolean accepts "true" in
        // any letter case and treats anything else as false.
        return Boolean.parseBoolean(TextUtils.isEmpty(flag) ? Boolean.FALSE.toString() : flag);
    }

    public void startCopy() {
        new Thread(copyTask).start();
    }

    // 计算文件数函数
    private int countFiles(String dirPath) {
        int count = 0;
        // File.list returns null when the path is missing or not a folder, which counts as zero;
        // folders themselves are not counted, only the files inside them at any depth.
        String[] temp = new File(dirPath).list();
        if (temp == null) {
            return 0;
        }
        for (int i = 0; i < temp.length; i++) {
            File file;
            if (dirPath.endsWith(File.separator)) {
                file = new File(dirPath + temp[i]);
            } else {
                file = new File(dirPath + File.separator + temp[i]);
            }
            if (file.isDirectory()) {
                count += countFiles(dirPath + File.separator + temp[i]);
            } else {
                count++;
            }
        }
        return count;
    }

    private void copyFolder(String oldPath, String newPath, int totalFiles) {
        try {

            if (!(new File(newPath)).exists()) {
                (new File(newPath)).mkdirs(); // 如果文件夹不存在 则建立新文件夹

            }
            String[] file = (new File(oldPath)).list();
            if (file == null) {
                return;
            }
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }

                if (temp.isFile()) {
                    // The nested finally blocks close the output and then the input even when
                    // reading or writing throws; the exception still reaches the catch below.
                    FileInputStream input = new FileInputStream(temp);
                    try {
                        FileOutputStream output = new FileOutputStream(newPath + "/" + (temp.getName()).toString());
                        try {
                            byte[] b = new byte[1024 * 5];
                            int len;
                            while ((len = input.read(b)) != -1) {
                                output.write(b, 0, len);
                            }
                            output.flush();
                        } finally {
                            output.close();
                        }
                    } finally {
                        input.close();
                    }
                    copiedFileCount++;
                    Message msg = new Message();
                    msg.arg1 = copiedFileCount;
                    msg.arg2 = totalFiles;
                    msg.what = MSG_PROGRESS;
                    handler.sendMessage(msg);
                }
                if (temp.isDirectory()) {// 如果是子文件夹
                    // Each subfolder is copied by a recursive call with its own try, so a failure
                    // inside it posts MSG_COPY_FAILED but lets this level go on with the next
                    // entry.
                    copyFolder(oldPath + File.separator + file[i], newPath + File.separator + file[i], totalFiles);
                }
            }
        } catch (Exception e) {
            copyFailed = true;
            Message msg = new Message();
            msg.what = MSG_COPY_FAILED;
            handler.sendMessage(msg);
            System.out.println("复制整个文件夹内容操作出错");
            e.printStackTrace();

        }

    }

    /**
     * Deletes everything beneath file, children first so each folder is empty when its delete
     * runs; the folder passed in is not itself deleted.
     */
    private static void deleteFolder(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File file2 : files) {
                if (file2.isDirectory()) {
                    deleteFolder(file2);
                    try {
                        file2.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (file2.exists()) {
                        deleteFolder(file2);
                        try {
                            file2.delete();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }

    }
}
