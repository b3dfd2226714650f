/*
 * Shows one short toast at a time through a single shared Toast that is only touched on the main
 * thread. Calls from other threads are posted there. Every alias and each resource-id variant ends
 * in show(String).
 */
package com.ixneren.reader.ui.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 全局 Toast。可在任意线程调用（如 JS 桥的 binder 线程），显示总是投递到主线程。
 * 各 show* 方法只是调用方使用的不同名字。
 */
public class ToastUtil {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Read and replaced only inside the main-thread task, so it needs no locking.
     */
    private static Toast toast;

    private ToastUtil() {
    }

    public static void show(final String msg) {
        // Empty text, or no application yet, means no toast at all.
        if (TextUtils.isEmpty(msg) || GlobalApp.getInstance() == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // 复用同一个 Toast，新消息替换旧消息
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(GlobalApp.getInstance(), msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        };
        // On the main thread the toast shows at once instead of queuing behind pending messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }

    public static void show(int resId) {
        if (GlobalApp.getInstance() != null) {
            // The string is resolved on the calling thread before the hop to the main thread.
            show(GlobalApp.getInstance().getString(resId));
        }
    }

    public static void showToast(String msg) {
        show(msg);
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void showText(String msg) {
        show(msg);
    }

    public static void showMessage(String msg) {
        show(msg);
    }

    public static void showResToast(int resId) {
        show(resId);
    }

    public static void showToastById(int resId) {
        show(resId);
    }

    public static void showToastRes(int resId) {
        show(resId);
    }
}
