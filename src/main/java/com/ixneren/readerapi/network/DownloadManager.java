/*
 * Runs DownloadTasks from a single shared queue, with at most maxConcurrent (5) running at once,
 * and keeps file lengths and completion flags in SharedPreferences. addTask queues a task unless a
 * task with the same URL is already waiting or active. A background thread started by the
 * constructor checks every 200 ms and moves the head waiting task to activeTasks, calling start on
 * it and raising runningCount. A slot is freed only when onTaskFinished is called. The static
 * context is replaced on every getInstance call and must be set before the preference methods are
 * used.
 */
package com.ixneren.readerapi.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixneren.reader.common.ReaderConstants;
import com.ixneren.reader.ui.util.ToastUtil;
import com.mianfeia.book.R;

import java.util.Vector;

public class DownloadManager {
    public static int STATUS_IDLE = 0;
    
    public static int STATUS_RUNNING = 1;
    
    public static int STATUS_DONE = 2;
    
    /**
     * Static and replaced by each getInstance call, so the preference methods use whichever
     * context was passed last; it is null until the first call.
     */
    private static Context context;
    
    /**
     * Created eagerly when the class loads, so the scheduler thread starts at that point, even
     * before any context is supplied.
     */
    private static DownloadManager INSTANCE = new DownloadManager();
    
    private Vector<DownloadTask> waitingTasks = new Vector<DownloadTask>();
    
    private Vector<DownloadTask> activeTasks = new Vector<DownloadTask>();
    
    /**
     * Guarded by the DownloadManager monitor: the scheduler raises it inside synchronized(this)
     * and onTaskFinished lowers it as a synchronized method.
     */
    int runningCount;
    
    int maxConcurrent = 5;
    
    public static DownloadManager getInstance(Context context)
    {
        DownloadManager.context = context;
        return INSTANCE;
    }
    
    private DownloadManager()
    {
        startScheduler();
    }
    
    public Vector<DownloadTask> getActiveTasks()
    {
        return activeTasks;
    }
    
    public synchronized void onTaskFinished()
    {
        runningCount--;
    }
    
    private synchronized void startScheduler()
    {
        // Polls the waiting queue every 200 ms and starts the head task while below the concurrency limit
        Thread scheduleThread = new Thread() {
            
            @Override
            public void run()
            {
                while (true)
                {
                    // Locks are taken in this order: manager, then waitingTasks. addTask takes
                    // waitingTasks, then activeTasks.
                    synchronized (DownloadManager.this)
                    {
                        synchronized (waitingTasks)
                        {
                            if (!waitingTasks.isEmpty() && runningCount < maxConcurrent)
                            {
                                DownloadTask task = waitingTasks.get(0);
                                // The task is started while both locks are held, and only then
                                // removed from the head of the waiting queue and counted as
                                // running.
                                task.start();
                                waitingTasks.remove(0);
                                runningCount++;
                                activeTasks.add(task);
                            }
                        }
                    }
                    try
                    {
                        // Only one task can start per 200 ms cycle, so at most 5 tasks start per
                        // second. An interrupt is logged and the loop continues, so this thread
                        // never ends.
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        scheduleThread.start();
    }
    
    /**
     * Duplicates are found by URL in both lists; a duplicate only shows a toast and is dropped, so
     * the first submitted task keeps its place.
     */
    public void addTask(DownloadTask task)
    {
        synchronized (waitingTasks)
        {
            for (int i = 0; i < waitingTasks.size(); i++)
            {
                if (waitingTasks.get(i).getUrl().equals(task.getUrl()))
                {
                    
                    ToastUtil.showToast(R.string.txt_book_downing_for_momment_again);
                    return;
                }
            }
            synchronized (activeTasks)
            {
                for (int i = 0; i < activeTasks.size(); i++)
                {
                    if (activeTasks.get(i).getUrl().equals(task.getUrl()))
                    {
                        ToastUtil.showToast(R.string.txt_book_downing_for_momment_again);
                        return;
                    }
                
                }
            }
            waitingTasks.add(task);
        }
    }
    
    /**
     * Moves a waiting task to index 0 so the scheduler starts it next. A URL that is already
     * active or not queued is left alone.
     */
    public void prioritizeTask(String url)
    {
        synchronized (waitingTasks)
        {
            for (int i = 0; i < waitingTasks.size(); i++)
            {
                if (waitingTasks.get(i).getUrl().equals(url))
                {
                    DownloadTask task = waitingTasks.get(i);
                    waitingTasks.remove(i);
                    waitingTasks.add(0, task);
                    return;
                }
            }
        }
    }
    
    /**
     * Matches by uuid, while addTask rejects duplicates by URL.
     */
    public boolean containsTask(String uuid)
    {
        
        synchronized (waitingTasks)
        {
            for (int i = 0; i < waitingTasks.size(); i++)
            {
                
                if (waitingTasks.get(i).getUuid().equals(uuid))
                {
                    return true;
                }
            }
        }
        synchronized (activeTasks)
        {
            for (int i = 0; i < activeTasks.size(); i++)
            {
                
                if (activeTasks.get(i).getUuid().equals(uuid))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Removes only the first match, checking the waiting list first. Taking a task out of
     * activeTasks does not change runningCount; that slot is freed only by onTaskFinished.
     */
    public void removeTask(String uuid)
    {
        
        synchronized (waitingTasks)
        {
            for (int i = 0; i < waitingTasks.size(); i++)
            {
                
                if (waitingTasks.get(i).getUuid().equals(uuid))
                {
                    waitingTasks.remove(i);
                    return;
                }
            }
        }
        
        synchronized (activeTasks)
        {
            for (int i = 0; i < activeTasks.size(); i++)
            {
                
                if (activeTasks.get(i).getUuid().equals(uuid))
                {
                    activeTasks.remove(i);
                    return;
                }
            }
        }
    }
    
    public void saveFileLength(String bid, long length)
    {
        
        Log.v("NULL ERROR", "saveFileLength Context = " + context);
        // Lengths are stored per bid in the preferences file named by
        // ReaderConstants.fileLengthKey. commit writes them synchronously before returning.
        SharedPreferences sp = context.getSharedPreferences(ReaderConstants.fileLengthKey,Context.MODE_PRIVATE);
        SharedPreferences.Editor localEditor = sp.edit();
        localEditor.putLong(bid, length);
        localEditor.commit();
    }
    
    public long getFileLength(String bid)
    {
        
        SharedPreferences sp = context.getSharedPreferences(ReaderConstants.fileLengthKey, Context.MODE_PRIVATE);
        // Returns -1 when no length was ever saved for this bid.
        return sp.getLong(bid, -1);
    }
    
    public void markCompleted(String key)
    {
        
        // Mode 0 is Context.MODE_PRIVATE. These flags live in a different preferences file
        // (buyBookRecordKey) from the file lengths.
        SharedPreferences sp = context.getSharedPreferences(ReaderConstants.buyBookRecordKey, 0);
        SharedPreferences.Editor localEditor = sp.edit();
        localEditor.putBoolean(key, true);
        localEditor.commit();
    }
    
    public boolean isCompleted(String key)
    {
        
        SharedPreferences sp = context.getSharedPreferences(ReaderConstants.buyBookRecordKey, 0);
        // Keys never marked read as false.
        return sp.getBoolean(key, false);
    }
}
