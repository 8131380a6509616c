/*
 * Runs as a foreground service that keeps one progress notification up while a download runs.
 * onCreate makes a low-importance channel where the platform has channels, shows an indeterminate
 * notification, and then registers the service in Downloader.service. updateProgress reposts that
 * same notification with a determinate bar. onDestroy clears the static reference, and onBind
 * returns null, so the service can only be started, not bound.
 */
package com.oblania.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class DownloadService extends Service {
    /**
     * startForeground and updateProgress share this id, so each progress update replaces the
     * foreground notification rather than adding a second one.
     */
    private static final int notificationId = 1;
    private static final String channelId = "download";
    private NotificationCompat.Builder builder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; on older releases the builder's channel id
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.download), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(getString(R.string.progress_start))
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true);
        // The form of startForeground that takes a foreground service type exists only from API
        // 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(notificationId, builder.build());
        }
        // Set only after the notification is showing; onDestroy sets it back to null before the
        // service goes away.
        Downloader.service = this;
    }

    public void updateProgress(int max, int progress) {
        // Needs onCreate to have run, because builder is made there; passing false switches the
        // bar from indeterminate to progress out of max.
        builder.setProgress(max, progress, false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
    }

    @Override
    public void onDestroy() {
        Downloader.service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
