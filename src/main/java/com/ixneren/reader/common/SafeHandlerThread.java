/*
 * Wraps a HandlerThread with one handler on its own looper and an optional handler on the main
 * looper. Subclasses receive background work in onWorkerMessage and UI-thread messages in
 * onMainMessage. The thread starts in the constructor. Every send method returns false once
 * quitThread has cleared the handlers, so callers can tell when nothing was queued. Both handlers
 * reach the instance only through soft references.
 */
package com.ixneren.reader.common;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.SoftReference;

public abstract class SafeHandlerThread extends HandlerThread {

    private WorkerHandler workerHandler;
    private MainHandler mainHandler;
    private boolean started;

    public SafeHandlerThread() {
        this(true);
    }

    public SafeHandlerThread(boolean initMain) {
        // The name embeds the creation time in milliseconds, so threads created in the same
        // millisecond share a name.
        super("thread:" + System.currentTimeMillis());
        if (initMain) {
            // With initMain false there is no main handler, so main sends return false and
            // postToMain does nothing.
            mainHandler = new MainHandler(this);
        }
        // The thread and worker handler already exist before a subclass constructor body runs, so
        // that body can send to the worker.
        startThread();
    }

    protected boolean isStarted() {
        return started;
    }

    private void startThread() {
        if (!started) {
            started = true;
            start();
            // getLooper blocks until the new thread has prepared its looper, and returns null only
            // if the thread is not alive. In that case no worker handler is created and worker
            // sends return false.
            if (this.getLooper() != null) {
                workerHandler = new WorkerHandler(this);
            }
        }
    }

    public final void cancelPending() {
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    public void quitThread() {
        // Pending messages are removed and both handlers cleared before quitting, so later sends
        // return false. From API 18 on, quitSafely lets the looper finish messages that are
        // already due; older versions stop at once.
        cancelPending();
        workerHandler = null;
        mainHandler = null;
        if (started) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                quitSafely();
            } else {
                quit();
            }
            // No restart is possible, because startThread is only called from the constructor.
            started = false;
        }
    }

    public final boolean sendEmptyToMain(int what) {
        boolean rs = false;
        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(what);
            // true means a handler existed, not that sendEmptyMessage succeeded; its result is not
            // passed back.
            rs = true;
        }
        return rs;
    }

    public final boolean sendToMain(Message msg) {
        boolean rs = false;
        if (mainHandler != null && msg != null) {
            mainHandler.sendMessage(msg);
            rs = true;
        }
        return rs;
    }

    public final boolean sendEmptyToWorker(int what) {
        boolean rs = false;
        if (workerHandler != null) {
            workerHandler.sendEmptyMessage(what);
            rs = true;
        }
        return rs;
    }

    public final boolean sendToWorker(Message msg) {
        boolean rs = false;
        if (workerHandler != null && msg != null) {
            workerHandler.sendMessage(msg);
            rs = true;
        }
        return rs;
    }

    public final boolean sendToWorkerDelayed(Message msg, long delayMillis) {
        boolean rs = false;
        if (workerHandler != null && msg != null) {
            // A zero or negative delay sends at once instead of scheduling.
            if (delayMillis > 0) {
                workerHandler.sendMessageDelayed(msg, delayMillis);
            } else {
                workerHandler.sendMessage(msg);
            }
            rs = true;
        }
        return rs;
    }

    public final boolean sendEmptyToWorkerDelayed(int what, long delayMillis) {
        boolean rs = false;
        if (workerHandler != null) {
            if (delayMillis > 0) {
                workerHandler.sendEmptyMessageDelayed(what, delayMillis);
            } else {
                workerHandler.sendEmptyMessage(what);
            }
            rs = true;
        }
        return rs;
    }

    public final void postToMain(Runnable run) {
        if (mainHandler != null && run != null) {
            mainHandler.post(run);
        }
    }

    protected void onMainMessage(Message msg) {

    }

    protected abstract void onWorkerMessage(Message msg);

    static class WorkerHandler extends Handler {

        private SoftReference<SafeHandlerThread> threadRef;

        public WorkerHandler(SafeHandlerThread thread) {
            super(thread.getLooper());
            threadRef = new SoftReference<>(thread);
        }

        @Override
        public void handleMessage(Message msg) {
            SafeHandlerThread thread = threadRef == null ? null : threadRef.get();
            if (thread != null) {
                // Runs on the worker thread; nothing happens if the instance has already been
                // collected.
                thread.onWorkerMessage(msg);
            }
        }
    }

    static class MainHandler extends Handler {

        private SoftReference<SafeHandlerThread> threadRef;

        public MainHandler(SafeHandlerThread thread) {
            super(Looper.getMainLooper());
            threadRef = new SoftReference<>(thread);
        }

        @Override
        public void handleMessage(Message msg) {
            SafeHandlerThread thread = threadRef == null ? null : threadRef.get();
            if (thread != null) {
                // Runs on the main thread; the default onMainMessage ignores the message.
                thread.onMainMessage(msg);
            }
        }
    }

}
