package io.sysatix.capacitorjs.plugins.foregroundservice;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

/**
 * Keeps the app in the foreground, with microphone access, while it shows the notification that
 * {@link ForegroundServicePlugin} hands it.
 */
public class ForegroundService extends Service {
    static final String EXTRA_ID = "id";
    static final String EXTRA_NOTIFICATION = "notification";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        ServiceCompat.startForeground(this, intent.getIntExtra(EXTRA_ID, 1), notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
