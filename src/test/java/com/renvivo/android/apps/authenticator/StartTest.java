/*
 * Starts the app from the launcher with no accounts stored. It checks that the empty-state view
 * shows instead of the account list and that KeepLiveService is started. That service is then
 * built from the very intent the activity started, so its foreground notification can be checked
 * for a small icon and for a channel registered with the NotificationManager.
 */
package com.renvivo.android.apps.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renvivo.android.apps.authenticator.Common.KeepLiveService;
import com.renvivo.android.apps.authenticator2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {
    @Test
    public void launcherOpensMainScreenWithNoAccounts() {
        AuthenticatorActivity activity = launch(launcher()).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_no_accounts).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_list).getVisibility());
        // Takes the first service intent the activity queued; it must name KeepLiveService.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(KeepLiveService.class.getName(), started.getComponent().getClassName());

        // Android 8 and later refuse a foreground notification without a channel or an icon.
        KeepLiveService service = Robolectric.buildService(KeepLiveService.class, started).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground.getSmallIcon());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id on the notification must resolve to a channel that really exists.
        assertNotNull(notifications.getNotificationChannel(foreground.getChannelId()));
    }
}
