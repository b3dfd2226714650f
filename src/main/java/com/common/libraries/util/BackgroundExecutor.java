/*
 * Runs submitted tasks on one shared cached thread pool, which is created on the first non-null
 * submission; a null task is ignored and creates nothing.
 */
package com.common.libraries.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池，用于异步执行提交的任务。
 */
public class BackgroundExecutor {

    // 延时初始化线程池。
    private static ExecutorService executor = null;

    /**
     * 提交一个给定的任务到后台线程池处理。
     * @param task 需要执行的任务对象。
     */
    public static void execute(Runnable task) {
        if (null != task) {
            if (null == executor) {
                executor = Executors.newCachedThreadPool();
            }
            executor.execute(task);
        }
    }

}
