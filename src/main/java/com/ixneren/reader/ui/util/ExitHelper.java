/*
 * A lazily created singleton with two separate jobs. It flushes pending action logs on exit, and
 * it starts a whole-book download. The download first notifies the shelf through MessageCenter,
 * then starts ChapterDownloadManager with an add-task command.
 */
package com.ixneren.reader.ui.util;

import android.content.Intent;
import android.os.Message;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.content.ChapterDownloadManager;

/**
 * 退出应用前的收尾，以及把整本书下载交给下载服务。
 */
public class ExitHelper {

    private static ExitHelper instance;

    public static synchronized ExitHelper getInstance() {
        if (instance == null) {
            instance = new ExitHelper();
        }
        return instance;
    }

    /**
     * 退出应用：未上报的行为日志立即上报（页面与进程资源由 FrameActivity.onDestroy / GlobalApp.exit 释放）。
     */
    public void exitApp() {
        LogService.getInstance().postActionNow();
    }

    /**
     * 整本下载：以消息 1296 把书加入书架（阅读进程中发往主进程的书架），再向 ChapterDownloadManager 发送添加任务命令。
     */
    public void downloadBook(ShelfBook book) {
        // Nothing happens without a book or before the application object exists, since the intent
        // below needs the application as its context.
        if (book == null || GlobalApp.getInstance() == null) {
            return;
        }
        // Message.obtain reuses a pooled message. The shelf message is dispatched before the
        // download service is started.
        Message message = Message.obtain();
        message.what = MessageCenter.MSG_1296;
        message.obj = book;
        MessageCenter.dispatchMessage(message);
        Intent intent = new Intent(GlobalApp.getInstance(), ChapterDownloadManager.class);
        intent.putExtra(ChapterDownloadManager.COMMAND_EXTRA, ChapterDownloadManager.CMD_ADD_TASK);
        intent.putExtra("bookId", book.getBookId());
        intent.putExtra("bookName", book.getBookName());
        GlobalApp.getInstance().startService(intent);
    }
}
