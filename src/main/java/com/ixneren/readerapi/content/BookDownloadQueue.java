/*
 * Tracks the download of one book. It collects the book's download tasks and keeps one lazily
 * created DownloadState whose max and process measure progress in chapters. addTask, setTotal and
 * setProcess all go through getDownloadState, so the state exists and has been clamped before each
 * update. A separate volatile status byte holds the lifecycle and changes only through the
 * mark/pause/finish/cancel methods or setStatus. Queues with the same non-null bookId compare
 * equal and hash alike.
 */
package com.ixneren.readerapi.content;

import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.DownloadTask;
import com.common.libraries.util.WvLogger;

import java.util.LinkedList;
import java.util.List;

public class BookDownloadQueue {
    private static final String TAG=BookDownloadQueue.class.getSimpleName();
    String bookId;
    String bookName;
    List<DownloadTask> tasks = new LinkedList<>();//所有此书的下载任务
    List<Chapter> chapters=new LinkedList<>();//所有章节
    private DownloadState state;
    /**
     * Sum of totalNeedChapterCount over the tasks added so far, unless setTotal overwrites it with
     * an explicit count.
     */
    int totalChapters = 0;//总共需要下载的章节数

    boolean started = false;// 表示是否已添加过下载任务

    public BookDownloadQueue(String bookId, String name) {
        this.bookId = bookId;
        this.bookName = name;
    }

    /**
     * Tasks whose needDownloadChapters is null or empty are ignored completely and do not set
     * started. Example on a fresh queue: a task with totalNeedChapterCount 10 and 4 chapters still
     * needed gives totalChapters 10, max 10 and process 0 + (10 - 4) = 6.
     */
    public void addTask(DownloadTask task) {
        if (task != null) {
            if (task.needDownloadChapters != null && !task.needDownloadChapters.isEmpty()) {
                started = true;
                tasks.add(task);
                DownloadState ds = getDownloadState();
                if (ds.bookId == null) {
                    ds.bookId = task.bookId;
                }
                if (task.totalNeedChapterCount > 0) {
                    totalChapters += task.totalNeedChapterCount;
                }
                // When no task has reported a count, max falls back to 100 so progress always has
                // a positive denominator.
                ds.max = totalChapters > 0 ? totalChapters : 100;

                int process = ds.process;
                int remainChapters = (task.needDownloadChapters != null && task.needDownloadChapters.size() > 0) ? task.needDownloadChapters.size() : 0;
                // Adds this task's already-downloaded chapters to the accumulated process, so each
                // later task adds only its own share.
                process += (task.totalNeedChapterCount - remainChapters);
                ds.process = process;
                WvLogger.d3(TAG,"addTask后 max:"+ ds.getMax() + " process:"+ds.process);
            }
        }
    }

    public String getBookId() {
        return bookId;
    }

    // 状态值：-1 初始，0 完成，1 运行中，2 暂停，3 取消
    public boolean isFinished() {
        return status == 0;
    }

    public boolean isPaused() {
        return status == 2;
    }

    public boolean isRunning() {
        return status == 1;
    }

    public void markRunning() {
        status = 1;
    }

    public boolean pause() {
        status = 2;
        return true;
    }

    public boolean finish() {
        status = 0;
        return true;
    }

    public boolean cancel() {
        status = 3;
        return true;
    }

    public boolean isCancelled() {
        return status == 3;
    }

    /**
     * On the first call the state is created with max taken from totalChapters, or 100 if that is
     * not positive. Every call then raises a non-positive max to 100 and a negative process to 0.
     */
    public DownloadState getDownloadState() {
        if (state == null) {
            state = new DownloadState();
            state.bookId = getBookId();
            state.max = totalChapters > 0 ? totalChapters : 100;
            state.process = 0;
        }
        if (state.max <= 0) {
            state.max = 100;
        }
        if (state.process <= 0) {
            state.process = 0;
        }
        return state;
    }

    /**
     * Example: count 50 with 20 remaining gives max 50 and process 30. A count of 0 stores max 0,
     * but the next getDownloadState call raises it to 100.
     */
    public void setTotal(int count, int remains) {
        // 设置总的章节数及已下载进度
        totalChapters = count;
        DownloadState state = getDownloadState();
        state.max = count;
        state.process=count-remains;
    }

    /**
     * Progress is measured from the current max. With max 50 and 5 remaining, process becomes 45.
     */
    public void setProcess(int remain) {
        DownloadState state = getDownloadState();
        state.process = state.max - remain;
        WvLogger.d3(TAG,"max:"+ state.getMax() + " process:"+state.process);
    }

    /**
     * Starts at -1. It is volatile so a status written on one thread is seen by another thread
     * that calls isRunning, isPaused and similar methods.
     */
    private volatile byte status = -1;

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof BookDownloadQueue) {
            BookDownloadQueue queue = (BookDownloadQueue) obj;
            if (queue != null && queue.bookId != null && bookId != null) {
                return queue.bookId.equals(bookId);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal bookIds give equal hashes. A null bookId falls back to the
        // identity hash, and equals never matches such a queue to any other instance.
        return bookId != null ? bookId.hashCode() : super.hashCode();
    }
}
