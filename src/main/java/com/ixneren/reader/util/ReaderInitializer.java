/*
 * Holds one process-wide three-thread pool for AsyncTasks, created on first access; init forces
 * that creation at startup.
 */
package com.ixneren.reader.util;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 阅读相关后台任务的执行器：应用启动时 init() 建好线程池，之后的 AsyncTask 都在其上执行，
 * 不占用系统默认的串行执行器。
 */
public class ReaderInitializer {

    /**
     * At most three tasks run at once, and extra tasks wait in the pool's queue.
     */
    private static final int POOL_SIZE = 3;

    private static ReaderInitializer instance;

    private final ExecutorService executor;

    private ReaderInitializer() {
        executor = Executors.newFixedThreadPool(POOL_SIZE);
    }

    public static void init() {
        getInstance();
    }

    public static synchronized ReaderInitializer getInstance() {
        if (instance == null) {
            instance = new ReaderInitializer();
        }
        return instance;
    }

    @SafeVarargs
    public final <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        if (task != null) {
            task.executeOnExecutor(executor, params);
        }
    }
}
