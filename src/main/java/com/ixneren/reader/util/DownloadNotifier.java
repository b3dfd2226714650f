/*
 * Posts app download notifications on their own low-importance channel, always under one
 * notification id, so each call replaces the previous notification. A lazily created singleton
 * keeps the application context and the NotificationManager. Both public methods start from a
 * shared builder with the stock download icon and alert-once behavior.
 */
package com.ixneren.reader.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.mianfeia.book.R;

/**
 * 应用下载的通知栏提示：准备中、进度、完成（点击安装）或失败，始终更新同一条通知。
 */
public class DownloadNotifier {

    private static final String CHANNEL_ID = "app_download";
    private static final int NOTIFICATION_ID = 0x646c;

    private static DownloadNotifier instance;

    private final Context context;
    private final NotificationManager manager;

    private DownloadNotifier(Context context) {
        // The application context avoids holding on to whatever Activity or Service first asked
        // for the instance.
        this.context = context.getApplicationContext();
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0; earlier versions ignore the channel id passed to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    this.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized DownloadNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotifier(context);
        }
        return instance;
    }

    /**
     * @param text   通知文字
     * @param intent 点击通知时启动的 Activity（如安装界面），可为 null
     */
    public void showNotification(String text, Intent intent) {
        NotificationCompat.Builder builder = newBuilder()
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(intent != null);
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras; FLAG_IMMUTABLE is required when targeting Android 12 and later.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notify(builder);
    }

    /**
     * 以给定布局显示“准备下载”。
     */
    public void showPreparing(int layoutId) {
        // The custom RemoteViews replace the standard layout, so no title or text is set here.
        notify(newBuilder().setContent(new RemoteViews(context.getPackageName(), layoutId)));
    }

    private NotificationCompat.Builder newBuilder() {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true);
    }

    private void notify(NotificationCompat.Builder builder) {
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
