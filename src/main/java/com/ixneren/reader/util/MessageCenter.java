/*
 * A static message bus that copies android.os.Message objects to Handlers registered in the
 * current process, and to other processes of the same app through a package-scoped broadcast. For
 * the broadcast, a message is packed into an IPCMessage that carries what, arg1, arg2, a
 * Serializable obj and a delay. A receiver in each process unpacks it and hands it to that
 * process's handlers. The receiver is registered on the first dispatchMessage or broadcastAll
 * call, or by an explicit registerIpcReceiver call. The shared handler list is read and changed
 * only inside static synchronized methods, so it is guarded by the class lock.
 */
package com.ixneren.reader.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageCenter {

    /**
     * Message codes meant for Message.what; the bus itself never inspects them.
     */
    public static final int MSG_256 = 0x100;

    public static final int MSG_513 = 0x201;
    public static final int MSG_514 = 0x202;
    public static final int MSG_515 = 0x203;
    public static final int MSG_516 = 0x204;
    public static final int MSG_517 = 0x205;
    public static final int MSG_518 = 0x206;
    public static final int MSG_519 = 0x207;
    public static final int MSG_520 = 0x208;
    public static final int MSG_521 = 0x209;

    public static final int MSG_1025 = 0x401;
    public static final int MSG_1031 = 0x407;
    public static final int MSG_1032 = 0x408;
    public static final int MSG_1027 = 0x403;
    public static final int MSG_1282 = 0x502;
    public static final int MSG_1283 = 0x503;
    public static final int MSG_1284 = 0x504;
    public static final int MSG_1285 = 0x505;
    public static final int MSG_20561 = 0x5051;
    public static final int MSG_1286 = 0x506;
    public static final int MSG_1537 = 0x601;
    public static final int MSG_1538 = 0x602;
    public static final int MSG_1287 = 0x507;
    public static final int MSG_1288 = 0x508;
    public static final int MSG_1312 = 0x520;
    public static final int MSG_1313 = 0x521;
    public static final int MSG_1296 = 0x510;
    public static final int MSG_1552 = 0x610;
    public static final int MSG_1048 = 0x418;
    public static final int MSG_1553 = 0x611;
    public static final int MSG_1049 = 0x419;
    public static final int MSG_1793 = 0x701;
    private static final String TAG = MessageCenter.class.getSimpleName();
    /**
     * Registered handlers. Each registered handler gets its own copy of every local or received
     * message.
     */
    private static List<Handler> handlers = new ArrayList<Handler>();
    public static final int MSG_1056 = 0x420;
    /**
     * Set when the receiver is registered, so that the dispatching methods register it lazily only
     * once.
     */
    private static boolean initialized = false;
    private static BroadcastReceiver broadcastReceiver;
    private static boolean receiverRegistered;

    /**
     * Sets up a receiver for the action "<package>.broadcast" on the application context; the
     * context argument is not used for registration.
     */
    public static final void registerIpcReceiver(Context context) {
        initialized = true;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // broadcastAll stamps its own pid and has already delivered to its own handlers,
                // so those intents are skipped here. Intents from sendToOtherProcesses carry no
                // pid, and the default of -1 never matches, so every registered process, the
                // sender included, delivers them.
                if (intent.getIntExtra("sender_pid", -1) == android.os.Process.myPid()) {
                    return;
                }
                try {
                    IPCMessage ipcMessage = (IPCMessage) intent.getSerializableExtra("msg_data");
                    if (ipcMessage != null) {
                        // Only a positive delay is applied. sendToOtherProcesses sends -1, so its
                        // messages are delivered at once.
                        if (ipcMessage.delay > 0L) {
                            MessageCenter.broadcastLocallyDelayed(IPCMessage.getMessge(ipcMessage), ipcMessage.delay);

                        } else {
                            MessageCenter.broadcastLocally(IPCMessage.getMessge(ipcMessage));
                        }
                    }
                } catch (Exception e) {
                    // Any failure, for example a deserialisation error or a wrong extra type, is
                    // printed and the message is dropped.
                    e.printStackTrace();
                }
            }
        };
        IntentFilter filter = new IntentFilter(GlobalApp.getInstance().getPackageName() + ".broadcast");
        // On API 33 and above the receiver is registered as not exported, so other apps'
        // broadcasts cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GlobalApp.getInstance().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            GlobalApp.getInstance().registerReceiver(broadcastReceiver, filter);
        }
    }

    public static synchronized void addHandler(Handler mHandler) {
        // Without this check a handler added twice would receive every message twice.
        if (!handlers.contains(mHandler)) {
            handlers.add(mHandler);
        }
    }

    public static synchronized void removeHandler(Handler mHandler) {
        handlers.remove(mHandler);
    }

    /**
     * Each handler gets a fresh copy from Message.obtain(msg) targeted at it, because one Message
     * instance can only sit in one queue at a time. The original msg is never sent itself. The
     * process name is looked up only for the log line.
     */
    public static synchronized void broadcastLocally(Message msg) {
        String processName = DeviceUtils.getCurrentProcessName(GlobalApp.getInstance());
        WvLogger.d(TAG, "broadcastLocally broadcast curProcessName is ==" + processName + " message what is = " + msg.what);
        Iterator<Handler> iterator = handlers.iterator();
        while (iterator.hasNext()) {
            Handler handler = iterator.next();
            Message msg2 = Message.obtain(msg);
            msg2.setTarget(handler);
            handler.sendMessage(msg2);
        }
    }

    /**
     * 跨进程和进程内的消息传递
     * 在阅读进程中发出的消息广播给其他进程，否则在本进程内分发
     */
    public static synchronized void dispatchMessage(Message msg) {
        // Routing depends on the process name. Any process other than
        // "<package>:cysanor_read_process", including one whose name cannot be found, delivers
        // only to its own handlers. That named process broadcasts to the others instead of calling
        // its handlers directly.
        if (!initialized) {
            registerIpcReceiver(GlobalApp.getInstance());
        }
        String processName = DeviceUtils.getCurrentProcessName(GlobalApp.getInstance());
        String packagneName = GlobalApp.getInstance().getPackageName();
        WvLogger.d(TAG, "broadcastLocally broadcast curProcessName is ==" + Looper.getMainLooper().getThread().getName());
        if (TextUtils.isEmpty(processName) || !processName.equals(packagneName + ":cysanor_read_process")) {
            broadcastLocally(msg);
        } else {
            sendToOtherProcesses(msg);
        }
    }

    public static synchronized void clearHandlers() {
        handlers.clear();
    }


    /**
     * Sends the message to other processes and also delivers it to this process's handlers. The
     * sender_pid extra stops this process's receiver from delivering it a second time. With l =
     * 500, local handlers get it in 500 ms, and each other process gets it 500 ms after the
     * broadcast arrives.
     */
    public static synchronized void broadcastAll(Message message, long l) {
        if (!initialized) {
            registerIpcReceiver(GlobalApp.getInstance());
        }
        Intent intent = new Intent();
        IPCMessage ipcMessage = IPCMessage.get(message, l);
        intent.setAction(GlobalApp.getInstance().getPackageName() + ".broadcast");
        intent.setPackage(GlobalApp.getInstance().getPackageName());
        intent.putExtra("msg_data", ipcMessage);
        intent.putExtra("sender_pid", android.os.Process.myPid());
        GlobalApp.getInstance().sendBroadcast(intent);
        Iterator<Handler> iterator = handlers.iterator();
        while (iterator.hasNext()) {
            Handler handler = iterator.next();
            Message msg2 = Message.obtain(message);
            msg2.setTarget(handler);
            if (l > 0L) {
                handler.sendMessageDelayed(msg2, l);
            } else {
                handler.sendMessage(msg2);
            }
        }
    }

    /**
     * Same per-handler copying as broadcastLocally. A delay of zero or less sends immediately.
     */
    public static synchronized void broadcastLocallyDelayed(Message msg, long delayMs) {
        Iterator<Handler> iterator = handlers.iterator();
        while (iterator.hasNext()) {
            Handler handler = iterator.next();
            Message msg2 = Message.obtain(msg);
            msg2.setTarget(handler);
            if (delayMs > 0L) {
                handler.sendMessageDelayed(msg2, delayMs);
            } else {
                handler.sendMessage(msg2);
            }
        }
    }

    /**
     * Looks up the name of the running process whose pid matches this one, and returns null if no
     * entry matches.
     */
    static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager mActivityManager = (ActivityManager) context.
                getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                mActivityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                break;
            }
        }
        appProcesses.clear();
        WvLogger.d(TAG, "getCurProcessName:" + processName);
        return processName;
    }

    /**
     * Carries a delay of -1, so receivers deliver immediately. It sets no sender_pid extra, so no
     * receiver skips it.
     */
    public static void sendToOtherProcesses(Message msg) {
        Intent intent = new Intent();
        IPCMessage ipcMessage = IPCMessage.get(msg, -1L);
        intent.setAction(GlobalApp.getInstance().getPackageName() + ".broadcast");
        intent.setPackage(GlobalApp.getInstance().getPackageName());
        intent.putExtra("msg_data", ipcMessage);
        GlobalApp.getInstance().sendBroadcast(intent);
    }

    /**
     * A serialisable snapshot of a Message. Fields such as the target handler, the data Bundle and
     * when are not carried across.
     */
    public static final class IPCMessage implements Serializable {
        /**
         * serializableId
         */
        private static final long serialVersionUID = -335293772706863493L;
        private Serializable obj;
        private int arg1, arg2, what;
        private long delay = -1L;

        private static IPCMessage get(Message message, long delay) {
            IPCMessage msg = new IPCMessage();
            // A non-null obj that does not implement Serializable throws ClassCastException here;
            // a null obj passes.
            msg.obj = (Serializable) message.obj;
            msg.arg1 = message.arg1;
            msg.arg2 = message.arg2;
            msg.what = message.what;
            msg.delay = delay;
            return msg;
        }

        /**
         * The delay is not copied back, because the receiver applies it when it posts the message.
         */
        private static Message getMessge(IPCMessage msg) {
            Message message = Message.obtain();
            message.what = msg.what;
            message.arg1 = msg.arg1;
            message.arg2 = msg.arg2;
            message.obj = msg.obj;
            return message;
        }
    }
}
