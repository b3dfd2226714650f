/*
 * Started service that turns an integer action from its start intent into calls on the TT SDK's
 * global download controller and on the system notification tied to a download id. It takes the
 * controller from the shared manager in TTAdHelper. Binding is rejected: onBind throws
 * UnsupportedOperationException.
 */
package com.ixneren.ads.ttsdk;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bytedance.sdk.openadsdk.TTGlobalAppDownloadController;

public class AppDownloadService extends Service {
    public AppDownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // The return value comes from the base Service, so the restart mode is Service's default.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null intent is ignored. A missing action extra defaults to 0, which only cancels the
     * notification.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            int action = intent.getIntExtra("action", 0);
            // The download id and the status both default to -1 when their extras are absent.
            long downloadId = intent.getLongExtra("", -1);
            int status = intent.getIntExtra("internalStatusKey", -1);
            TTGlobalAppDownloadController controller = TTAdHelper.getAdManager().getGlobalAppDownloadController(getApplicationContext());

            // Actions 1 and 2 only forward the status, 3 cancels the notification and then
            // forwards the status, and 4 removes the task before cancelling. Any other value does
            // nothing.
            switch (action) {
                case 0:
                    cancelNotification(downloadId);
                    break;
                case 1:
                case 2:
                    controller.changeDownloadStatus(status, downloadId);
                    break;
                case 3:
                    cancelNotification(downloadId);
                    controller.changeDownloadStatus(status, downloadId);
                    break;
                case 4:
                    controller.removeDownloadTask(downloadId);
                    cancelNotification(downloadId);
                    break;
            }
        }
    }

    private void cancelNotification(long downloadId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification id is the download id narrowed to int, so only its low 32 bits are
        // used; the default -1 stays -1.
        manager.cancel((int) downloadId);
    }
}
