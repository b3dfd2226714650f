/*
 * Android Service that takes download commands by Intent and passes them to a DownloadManager,
 * which it creates in onCreate and shuts down in onDestroy. Only CMD_ADD_TASK is handled: it
 * builds a DownloadTask from the bookId and bookName extras and hands it to loadChapters. Bound
 * clients receive a LocalBinder whose getService returns this instance, and through it they read a
 * book's progress with getDownloadState.
 */
package com.ixneren.readerapi.content;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.ixneren.dbservice.entity.DownloadTask;

/**
 * 下载的后台服务
 */
public class ChapterDownloadManager extends Service {
    static public String TASK_BUNDLE_EXTRA = "download_task_bundle";
    static public String COMMAND_EXTRA = "download_task_command";
    private static final int CMD_PAUSE = 3125;
    private static final int CMD_CANCEL = 3126;
    public static final int CMD_ADD_TASK = 3127;

    private DownloadManager downloadManager;

    public ChapterDownloadManager() {
    }

    @Nullable
    @java.lang.Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @java.lang.Override
    public void onCreate() {
        super.onCreate();
        downloadManager = new DownloadManager();
    }

    @java.lang.Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing command extra reads as -1 and, like any value other than CMD_ADD_TASK,
            // falls to default and is ignored.
            int command = intent.getIntExtra(COMMAND_EXTRA, -1);
            switch (command) {
                default:
                    break;
                case CMD_ADD_TASK:
                    // Both extras must be present, otherwise no task is created.
                    if (intent.hasExtra("bookId") && intent.hasExtra("bookName")) {
                        DownloadTask dltask = new DownloadTask(intent.getStringExtra("bookId"), intent.getStringExtra("bookName"));
                        if (dltask != null) {
                            // 只有尚未带章节列表的任务才交给下载管理器
                            if (dltask.getNeedDownloadChapters() == null || dltask.getNeedDownloadChapters().isEmpty()) {
                                this.addTask(dltask);
                            }
                        }
                    }
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing before onCreate has run or after onDestroy, when downloadManager is null.
     */
    private void addTask(DownloadTask task) {
        if (downloadManager != null) {
            downloadManager.loadChapters(task);
        }
    }

    private DownloadState findDownloadState(String bookId) {
        DownloadState ds = null;
        if (downloadManager != null) {
            ds = downloadManager.getDownloadState(bookId);
        }
        return ds;
    }
    /**
     * Entry point for bound clients. It returns null once the service has been destroyed, and
     * otherwise whatever the manager holds for bookId.
     */
    public DownloadState getDownloadState(String bookId) throws RemoteException {
        return findDownloadState(bookId);
    }

    @java.lang.Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadManager != null) {
            downloadManager.quitThread();
        }
        // Cleared after quitThread, so later addTask calls do nothing and state lookups return
        // null.
        downloadManager = null;
    }

    /**
     * Returns the service object itself, so a client can call its methods directly. This form of
     * binding serves clients in the same process.
     */
    public final class LocalBinder extends Binder {

        public ChapterDownloadManager getService() {
            return ChapterDownloadManager.this;
        }

    }
}
