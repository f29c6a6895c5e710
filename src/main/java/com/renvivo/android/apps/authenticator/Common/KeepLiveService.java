/*
 * Runs a foreground service that, on each start, first starts GrayInnerService and then puts
 * itself in the foreground under notification id 1001. GrayInnerService enters the foreground with
 * the same id, removes that notification and stops itself at once. When KeepLiveService is
 * destroyed, it asks to be started again before finishing its own teardown.
 */
package com.renvivo.android.apps.authenticator.Common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.renvivo.android.apps.authenticator2.R;

public class KeepLiveService extends Service {
    private static final String CHANNEL_ID = "keep_live";

    public KeepLiveService() {
    }

    /** Android 8 and later take a foreground notification only with a channel and an icon. */
    private static Notification keepLiveNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_MIN gives the channel the lowest visible importance, and creating a channel
        // whose id already exists keeps the existing one, so each start can call this again.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name_short), NotificationManager.IMPORTANCE_MIN));
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
    }

    @Override
    public void onDestroy() {
        //尝试重启
        this.startService(new Intent(this, KeepLiveService.class));
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService(new Intent(this, GrayInnerService.class));
        startForeground(1001, keepLiveNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }


    public static class GrayInnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(1001, keepLiveNotification(this));
            // stopForeground(true) also removes the notification shown by the line above, and
            // stopSelf then ends this helper service.
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        @Nullable
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
