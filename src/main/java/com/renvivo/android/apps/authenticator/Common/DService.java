/*
 * Registers a notification listener whose post and removal callbacks both do nothing, so events
 * reaching it are dropped.
 */
package com.renvivo.android.apps.authenticator.Common;

import android.annotation.TargetApi;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * NotificationListenerService exists from API 18 onward.
 */
@TargetApi(18)
public class DService extends NotificationListenerService {
    public DService() {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

}
