/*
 * Drives push handling end to end under Robolectric. Push data is handed to
 * MyFirebaseMessagingService, which posts a notification. The intent that notification opens is
 * fed to AuthenticatorActivity. The resulting popups or approval dialogs are clicked, and the
 * outcome is checked on the fake TwoFactorServer, in the notification list or in the activity
 * started next. Other tests cover the start-up version check and registration, the
 * notification-settings prompt, ApproveActivity, the shared Volley queue and unbinding. Much of
 * the work ends on other threads, so most checks poll with waitFor rather than asserting at once.
 * State is shared through static fields: Settings.UserInfo.Notification, FirebaseMessaging topics,
 * WebServiceFunction.serviceUrl and MyVolleySingleton.webServiceURL.
 */
package com.renvivo.android.apps.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.renvivo.android.apps.authenticator.Common.Settings;
import com.renvivo.android.apps.authenticator.connectivity.MyVolleySingleton;
import com.renvivo.android.apps.authenticator.connectivity.WebServiceFunction;
import com.renvivo.android.apps.authenticator.testability.DependencyInjector;
import com.renvivo.android.apps.authenticator2.R;
import com.sun.net.httpserver.HttpServer;

import example.twofa.TwoFactorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {
    /**
     * Account secret stored both in the local AccountDb and on the server; the upgrade test
     * expects exactly this value back as BindedKey.
     */
    static final String KEY = "JBSWY3DPEHPK3PXP";

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts a push message through the service; returns the intent its notification opens. */
    Intent push(Map<String, String> data) {
        // The service is built by Robolectric and its onMessageReceived is called directly, so no
        // messaging transport is involved.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Takes the last notification rather than the first, because several pushes in one test
        // each add one. With nothing posted, get(-1) throws IndexOutOfBoundsException.
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        // The shadow of the notification's PendingIntent gives back the Intent it would open,
        // which tests then launch or pass to newIntent.
        return shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
    }

    /**
     * Across these tests msgLevel picks the kind of message: "0" is a plain notice, "1" a login
     * request and "2" a link whose URL is in remark. For a login request, remark holds the session
     * and accode the account.
     */
    Intent loginRequest(String accode, String session, String content) {
        return push(Map.of("title", "Login", "content", content, "msgLevel", "1", "remark", session,
                "accode", accode));
    }

    /**
     * The approval dialog is told apart from other dialogs by looking for the given view in it,
     * such as btnDeny. The view must be found while the dialog is showing, so a stale dialog that
     * was already dismissed does not match.
     */
    static Dialog waitForDialogWith(int viewId) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    /**
     * Counts live threads by name. Tests compare this with a count taken earlier rather than with
     * zero, since threads left by other code may still be running.
     */
    static long messageTimers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("timerNotificationMsg")).count();
    }

    @Test
    public void messageNotificationOpensAPopupAndOkClearsIt() throws Exception {
        prefs().edit().putInt("MsgPopup", 1).commit();
        // Baseline taken before launch; the pause check at the end waits to get back to this
        // number.
        long timers = messageTimers();
        Intent opened = push(Map.of("title", "Notice", "content", "Market opens late", "msgLevel", "0"));
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Notice", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Market opens late", posted.extras.getString(Notification.EXTRA_TEXT));

        ActivityController<AuthenticatorActivity> controller = launch(opened);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(popup).getTitle().toString());
        assertEquals("Market opens late", shadowOf(popup).getMessage().toString());
        // The neutral button is the popup's OK. Clicking it must remove every posted notification,
        // which the next assertion checks.
        popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // A paused screen keeps no timer looking for messages.
        controller.pause();
        // Polled, because the timer thread ends on its own schedule after pause.
        waitFor(() -> messageTimers() == timers);
    }

    @Test
    public void loginApprovalsAnswerInTheAccountsLanguage() throws Exception {
        // The package is installed because approving a login is expected to start this app
        // (checked below).
        install("com.hk.poems.poemsMobileFX");
        prefs().edit().putInt("MsgPopup", 1).commit();
        // Only sessions S1 and S2 exist on the server. The session "gone" used later is unknown,
        // which yields the expired-request dialog.
        server.addPendingLogin("11112222", "S1");
        server.addPendingLogin("33334444", "S2");
        // Links each account code to a language in the static account list. Requests for 11112222
        // then show English labels, and those for 33334444 show Chinese labels.
        for (String[] account : new String[][] {{"11112222", "EN"}, {"33334444", "ZH"}}) {
            Settings.AccInfo info = new Settings.AccInfo();
            info.BindedAccode = account[0];
            info.Language = account[1];
            Settings.UserInfo.Notification.AccList.add(info);
        }
        ActivityController<AuthenticatorActivity> controller =
                launch(loginRequest("11112222", "S1", "Login from Android"));
        AuthenticatorActivity activity = controller.get();

        Dialog approval = waitForDialogWith(R.id.btnDeny);
        assertEquals("Login from Android", text(approval, R.id.txtLoginMsg));
        assertEquals("Approve", text(approval, R.id.btnApprove));
        approval.findViewById(R.id.btnApprove).performClick();
        // The server records "T" for an approved session and "F" for a denied one.
        waitFor(() -> "T".equals(server.answerOf("S1")));
        waitFor(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && "com.hk.poems.poemsMobileFX".equals(started.getComponent().getPackageName());
        });

        // newIntent hands the next request to the already running activity instead of launching
        // another.
        controller.newIntent(loginRequest("33334444", "S2", "Login"));
        Dialog chinese = waitForDialogWith(R.id.btnDeny);
        assertEquals("批准", text(chinese, R.id.btnApprove));
        assertEquals("拒絕", text(chinese, R.id.btnDeny));
        chinese.findViewById(R.id.btnDeny).performClick();
        waitFor(() -> "F".equals(server.answerOf("S2")));

        controller.newIntent(loginRequest("33334444", "gone", "Login"));
        waitForDialogWith(R.id.btnDeny).findViewById(R.id.btnApprove).performClick();
        // The expired-request dialog has the message view but no deny button. Its approve button
        // is reused as the OK button, labelled 確定.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnDeny) == null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtLoginMsg) != null);
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertEquals("此登入請求已失效。", text(invalid, R.id.txtLoginMsg));
        assertEquals("確定", text(invalid, R.id.btnApprove));

        // A request that came without its session is rejected without a crash.
        controller.newIntent(push(Map.of("title", "Login", "content", "Login", "msgLevel", "1",
                "accode", "33334444")));
        waitForDialogWith(R.id.btnDeny).findViewById(R.id.btnDeny).performClick();
        waitFor(() -> AuthenticatorActivity.getPendingTask(activity).getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void linkMessageOpensItsUrl() throws Exception {
        prefs().edit().putInt("MsgPopup", 1).commit();
        // A link message (msgLevel "2") keeps its URL in remark; the positive button is expected
        // to open it with ACTION_VIEW.
        AuthenticatorActivity activity = launch(push(Map.of("title", "News", "content", "Read more",
                "msgLevel", "2", "remark", "https://news.example/1"))).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://news.example/1"), opened.getData());
    }

    /** Runs the version check a second after the start, and the registration that follows it. */
    void registerAtStart() throws InterruptedException {
        // The count is taken first, so on a second launch the wait looks for a new
        // getUserNotification request and not for one already made.
        int asked = server.requests("getUserNotification").size();
        // Advancing the main looper by one second fires the delayed version check. The check is
        // done once the stored appVersion equals the installed version.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> prefs().getInt("appVersion", 0) == Utilities.getAppVersion(app));
        // A second advance lets the step that follows the version check run. It is counted as done
        // when the server sees a further getUserNotification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> server.requests("getUserNotification").size() > asked);
    }

    @Test
    public void firstStartMakesADeviceIdAndRegistersIt() throws Exception {
        launch(launcher());
        registerAtStart();

        String deviceId = prefs().getString("registration_id", "");
        // The id made on first start is stored under registration_id and begins with PSHK. The
        // same id must be the DeviceToken of both the registration and the later read.
        assertTrue(deviceId.startsWith("PSHK"));
        TwoFactorServer.Request registration = server.requests("setUserNotification").get(0);
        assertEquals(deviceId, registration.params.get("DeviceToken"));
        assertEquals("ALL", registration.params.get("FuncSetting"));
        // On first start the registration is sent with FuncSetting ALL and BindCheck 0.
        assertEquals("0", registration.params.get("BindCheck"));
        assertEquals(deviceId, server.requests("getUserNotification").get(0).params.get("DeviceToken"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseDeviceWithAJPushIdRegistersInChinese() throws Exception {
        // With a JPush id stored, two registrations are expected. The zh-rTW qualifier makes both
        // carry Lang ZH.
        prefs().edit().putString("jpush_reg_id", "jpush-7").commit();
        launch(launcher());
        registerAtStart();
        List<TwoFactorServer.Request> sent = server.requests("setUserNotification");
        assertEquals(2, sent.size());
        for (TwoFactorServer.Request registration : sent) {
            assertEquals("ZH", registration.params.get("Lang"));
        }
    }

    @Test
    public void tokenIsSentAndTopicsSubscribedOnceAndKeysGoOutAfterAnUpgrade() throws Exception {
        // The FirebaseMessaging instance is a static singleton whose topic list would keep entries
        // from earlier tests, so it is emptied first.
        FirebaseMessaging.getInstance().topics.clear();
        install("com.google.android.gms");
        // The token is given to the service before launch, so registration uses "token-9" and not
        // a generated id.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-9");
        DependencyInjector.getAccountDb().update("alice", KEY, "alice", AccountDb.OtpType.TOTP, 0);
        server.addAccount("11112222", KEY);
        // The server account has the same key and a device bound to token-9. After start this
        // makes 11112222 appear in the static account list.
        server.account("11112222").devices.put("token-9", new TwoFactorServer.Binding());

        // Two starts in a row: the assertions after the loop require the topics, the
        // UpdateUserDevicesByBindingKey call and the stored flags to happen once, not once per
        // start.
        for (int start = 0; start < 2; start++) {
            launch(launcher());
            registerAtStart();
            waitFor(() -> Settings.UserInfo.Notification.AccList.size() == 1
                    && Settings.UserInfo.Notification.AccList.get(0).BindedAccode.equals("11112222"));
        }
        assertEquals(List.of("SYSTEM", "PROMOTION"), FirebaseMessaging.getInstance().topics);
        assertTrue(prefs().getBoolean("fcm_system", false) && prefs().getBoolean("fcm_promotion", false));
        assertEquals("token-9", server.requests("setUserNotification").get(0).params.get("DeviceToken"));
        assertEquals(1, server.requests("UpdateUserDevicesByBindingKey").size());
        assertEquals(KEY, server.requests("UpdateUserDevicesByBindingKey").get(0).params.get("BindedKey"));
    }

    @Test
    public void versionCheckWarnsOnlyWhenTheAppIsTooOld() throws Exception {
        // With the lowest accepted version at 1 no warning is shown. After it is raised to 2, the
        // next start must show WrongVersionMsg.
        server.setLowestVersion(1);
        AuthenticatorActivity activity = launch(launcher()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> prefs().getInt("appVersion", 0) == Utilities.getAppVersion(app));
        String tooOld = activity.getString(R.string.WrongVersionMsg);
        assertFalse(shownMessages().contains(tooOld));

        server.setLowestVersion(2);
        launch(launcher());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> shownMessages().contains(tooOld));

        // A service whose TLS keeps failing is asked a few times, then the check gives up.
        WebServiceFunction.serviceUrl = server.url().replace("http:", "https:");
        // checkVersion runs on its own daemon thread through a FutureTask. If it never gives up,
        // get times out after 10 seconds and fails the test, and the stuck thread does not keep
        // the JVM alive. The expected result after the retries is "DC".
        FutureTask<String> check = new FutureTask<>(() -> WebServiceFunction.checkVersion(app, "1"));
        Thread checking = new Thread(check);
        checking.setDaemon(true);
        checking.start();
        assertEquals("DC", check.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void notificationsTurnedOffLeadToTheirSettings() {
        // With notifications disabled the prompt must appear on launch. Its positive button opens
        // the app's notification settings for this package.
        shadowOf(notifications()).setNotificationsEnabled(false);
        AuthenticatorActivity activity = launch(launcher()).get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.NotificationSettingsMsg), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void approveActivityClosesOnEitherButton() {
        // A fresh ApproveActivity is built for each button, since the first click finishes the
        // activity.
        for (int button : new int[] {R.id.btnApprove, R.id.btnDeny}) {
            Activity approve = Robolectric.buildActivity(ApproveActivity.class).setup().get();
            approve.findViewById(button).performClick();
            assertTrue(approve.isFinishing());
        }
    }

    @Test
    public void volleyQueueIsOneForTheProcessAndReachesTheServer() throws Exception {
        // Port 0 lets the system pick a free loopback port. The real port is read back when the
        // URL is built.
        HttpServer pong = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pong.createContext("/", exchange -> {
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pong.start();
        MyVolleySingleton.webServiceURL = "http://127.0.0.1:" + pong.getAddress().getPort() + "/";
        MyVolleySingleton queue = MyVolleySingleton.getInstance(app);
        // A second getInstance must return the very same object.
        assertSame(queue, MyVolleySingleton.getInstance(app));

        AtomicReference<String> answer = new AtomicReference<>();
        // The error listener is null; a failed request leaves answer null, so the wait below times
        // out.
        queue.addToRequestQueue(new StringRequest(MyVolleySingleton.webServiceURL, answer::set, null));
        waitFor(() -> answer.get() != null);
        assertEquals("pong", answer.get());
        pong.stop(0);
    }

    @Test
    public void unbindSendsBindCheckMinusOneWithEachFormsChannelAndToken() {
        // The two-argument unbind takes its token from the static DeviceID and sends Channel FCM.
        // The four-argument form sends the given channel and token. Both send BindCheck -1.
        Settings.UserInfo.Notification.DeviceID = "device-1";
        new WebServiceFunction().unbindUserNotification(app, "ALL");
        new WebServiceFunction().unbindUserNotification(app, "ALL", "JPush", "jpush-1");
        List<TwoFactorServer.Request> sent = server.requests("setUserNotification");
        assertEquals(List.of("-1", "FCM", "device-1"), List.of(sent.get(0).params.get("BindCheck"),
                sent.get(0).params.get("Channel"), sent.get(0).params.get("DeviceToken")));
        assertEquals(List.of("-1", "JPush", "jpush-1"), List.of(sent.get(1).params.get("BindCheck"),
                sent.get(1).params.get("Channel"), sent.get(1).params.get("DeviceToken")));
    }
}
