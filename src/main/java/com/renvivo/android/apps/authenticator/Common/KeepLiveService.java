package com.renvivo.android.apps.authenticator.Common;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * Restarts itself from onDestroy and raises itself to the foreground each time it starts, so it
 * stays running until the process is killed.
 */
public class KeepLiveService extends Service {
    public KeepLiveService() {
    }

    @Override
    public void onDestroy() {
        //尝试重启
        this.startService(new Intent(this, KeepLiveService.class));
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // GrayInnerService takes the same notification id 1001 and then removes it. Both services
        // must keep the same id for this to work.
        startService(new Intent(this, GrayInnerService.class));
        startForeground(1001, new Notification());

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
            startForeground(1001, new Notification());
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
