/*
 * Turns each incoming data message into a high-importance notification whose tap starts
 * AuthenticatorActivity in a new task. The message's fields are copied into the intent's extras,
 * with msgLevel parsed to an int. Refreshed push tokens are stored in the app's shared
 * preferences.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvivo.android.apps.authenticator.Common.Constant;
import com.renvivo.android.apps.authenticator2.R;

import java.util.Map;

/**
 * Receives push messages and posts them as notifications; a tap opens AuthenticatorActivity with
 * the message in the extras that handleNotificationExtras reads.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_ID = "messages";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A missing msgLevel becomes 0; text that is not a whole number makes Integer.parseInt
        // throw NumberFormatException.
        String msgLevel = data.get("msgLevel");
        Intent intent = new Intent(this, AuthenticatorActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title", data.get("title"))
                .putExtra("content", data.get("content"))
                .putExtra("msgLevel", msgLevel == null ? 0 : Integer.parseInt(msgLevel))
                .putExtra("remark", data.get("remark"))
                .putExtra("accode", data.get("accode"));
        // The mask keeps the low 31 bits of the clock, so the id is never negative. The id serves
        // as both request code and notification id, so messages in different milliseconds get
        // separate notifications instead of replacing each other.
        int id = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        // Newer Android requires a mutability flag on each PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists makes no second one, so this can run for every
        // message.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name_short), NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("content"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        manager.notify(id, notification);
    }

    /**
     * Keeps the new token for registerDevice, which sends it to the server.
     */
    @Override
    public void onNewToken(String token) {
        // commit writes synchronously, and the false flag marks the token as not yet saved.
        getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constant.PROPERTY_REG_ID, token)
                .putBoolean(Constant.PROPERTY_SAVED_REG_ID, false)
                .commit();
    }

    /**
     * Removes every notification this app has posted, not only this service's.
     */
    public static void clearNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
