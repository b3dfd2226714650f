package com.ixneren.reader.ui.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.ixneren.dbservice.DBManagerService;
import com.ixneren.readerapi.content.ChapterDownloadManager;

import org.robolectric.Robolectric;

import backend.LocalServer;

/**
 * The app as Android would start it, with the host's part done first: the local server stands in
 * for the backend (the settings freebook.server and freebook.serverKey point at it) and the bound
 * services' binders are handed to bindService, as the system would.
 */
public class TestGlobalApp extends GlobalApp {
    private static String server;

    @Override
    public void onCreate() {
        if (server == null) {
            try {
                server = "http://127.0.0.1:" + LocalServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("freebook.server", server);
            System.setProperty("freebook.serverKey", LocalServer.publicKey());
        }
        handBinder(DBManagerService.class);
        handBinder(ChapterDownloadManager.class);
        super.onCreate();
    }

    private void handBinder(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(this, serviceClass);
        Service service = Robolectric.setupService(serviceClass);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, serviceClass), service.onBind(intent));
    }
}
