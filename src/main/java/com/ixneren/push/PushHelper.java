/*
 * Turns an incoming push into either a system notification or an immediate launch, and both paths
 * go through PushLandingActivity. showPush first drops live-stream links when the live plugin is
 * not installed. It then gets the landing intent from buildLandingIntent, which records whether
 * the app was in the background at that moment. When notifyFlag is "1", the intent is wrapped in a
 * PendingIntent and posted as a notification with a custom layout. Any other flag, including null,
 * starts the landing activity at once.
 */
package com.ixneren.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.ixneren.live.LiveLauncher;
import com.ixneren.live.LivePluginManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

public class PushHelper {

    private PushHelper() {
    }

    public enum PushProvider {
        JPush, GeTui
    }

    public enum PushType {
        Notification, Message
    }

    public static void showPush(Context context, PushProvider provider, PushType type, String pushId,
                                String notifyFlag, String title, String name, String url) {

        // Live links are dropped without any notification or launch while the plugin is missing.
        if (!LivePluginManager.getInstance().isPluginInstalled() && LiveLauncher.isLiveUrl(url)) {
            // 未安装
            return;
        }

        // Only the exact string "1" selects the notification path; values such as "true" or " 1"
        // fall through to an immediate launch.
        if (notifyFlag != null && notifyFlag.equals("1")) {

            Intent intent = buildLandingIntent(context, provider, type, pushId, url);
            if (intent != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification();
                notification.icon = R.drawable.push;
                notification.tickerText = title;
                notification.when = System.currentTimeMillis();
                // Auto-cancel removes the notification after a tap. Only-alert-once keeps sound
                // and vibration from repeating when a notification with the same id is updated.
                notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                final int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                notification.defaults = defaults;

                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
                contentView.setImageViewResource(R.id.notification_icon, R.drawable.push);
                contentView.setTextViewText(R.id.notification_title, title);
                contentView.setTextViewText(R.id.notification_name, name);
                notification.contentView = contentView;

                // The url hash is both the PendingIntent request code and the notification id. Two
                // pushes with the same url therefore share one notification, and
                // FLAG_UPDATE_CURRENT swaps in the newer extras. A null url makes hashCode throw;
                // the catch leaves reqCode at 0, so all such pushes share id 0.
                int reqCode = 0;
                try {
                    reqCode = url.hashCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notification.contentIntent = PendingIntent.getActivity(context,
                        reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 8.0 起通知须归入渠道
                    notificationManager.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                    // recoverBuilder rebuilds the field-populated notification through a Builder
                    // so a channel id can be attached.
                    notification = Notification.Builder.recoverBuilder(context, notification).setChannelId("push").build();
                }
                if (notificationManager != null) {
                    notificationManager.notify(reqCode, notification);
                }
            }
        } else {
            Intent intent = buildLandingIntent(context, provider, type, pushId, url);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }

    public static Intent buildLandingIntent(Context context, PushProvider provider, PushType type, String pushId, String pushUrl) {
        // The background flag is sampled when this intent is built, that is when the push arrives,
        // not when the user taps the notification. PushLandingActivity reads it as the spread
        // extra.
        return PushLandingActivity.newIntent(context, provider, type, pushId, pushUrl, DeviceUtils.isAppInBackground(context));
    }

}
