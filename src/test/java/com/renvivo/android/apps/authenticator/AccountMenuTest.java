/*
 * Robolectric tests of the per-account context menu on AuthenticatorActivity. Each test stores
 * accounts, launches the main screen, picks a menu item for a row, and then checks the clipboard,
 * started intents, dialogs, list rows and the requests recorded by the local TwoFactorServer. Rows
 * are read as a map from account name to shown code, in list order.
 */
package com.renvivo.android.apps.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvivo.android.apps.authenticator.Common.Settings;
import com.renvivo.android.apps.authenticator.testability.DependencyInjector;
import com.renvivo.android.apps.authenticator2.R;

import example.twofa.TwoFactorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest extends AppHarness {
    /**
     * One base32 key shared by every stored account, so all rows show the same code.
     */
    static final String KEY = "JBSWY3DPEHPK3PXP";

    /**
     * Accounts are stored as time-based with counter 0 before launch, so they are listed from the
     * first screen.
     */
    AuthenticatorActivity launchWith(String... names) {
        for (String name : names) {
            DependencyInjector.getAccountDb().update(name, KEY, name, AccountDb.OtpType.TOTP, 0);
        }
        return launch(launcher()).get();
    }

    @Test
    public void copyPutsTheCodeOnTheClipboardAndStartsTheTradingApp() {
        install("com.hk.poems.poemsMobileFX");
        AuthenticatorActivity activity = launchWith("alice");
        // The code is read first so that the clipboard and the extra can be compared with it.
        String code = rows(activity).get("alice");
        // Item id 3 on row 0 must put the code on the clipboard and start the installed package
        // with the code in the 2FA_Token extra.
        activity.onContextItemSelected(contextItem(3, 0));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getText().toString());
        Intent trading = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.hk.poems.poemsMobileFX", trading.getComponent().getPackageName());
        assertEquals(code, trading.getStringExtra("2FA_Token"));
    }

    @Test
    public void renameStoresTheNewNameAndRefusesATakenOne() {
        AuthenticatorActivity activity = launchWith("alice", "bob");
        String code = rows(activity).get("alice");

        // Renaming row 1 to a name already stored is refused with the error_exists toast, and the
        // order stays unchanged.
        rename(activity, 1, "alice");
        assertEquals(activity.getString(R.string.error_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("alice", "bob"), List.copyOf(rows(activity).keySet()));

        rename(activity, 0, "carol");
        assertEquals(List.of("carol", "bob"), List.copyOf(rows(activity).keySet()));
        // The renamed row keeps its place and shows the code read before the rename.
        assertEquals(code, rows(activity).get("carol"));
    }

    void rename(AuthenticatorActivity activity, int position, String name) {
        activity.onContextItemSelected(contextItem(AuthenticatorActivity.RENAME_ID, position));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.rename_edittext)).setText(name);
        // The positive button applies the rename; idle then runs what it posted to the main
        // looper.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void removeDeletesAfterConfirmationAndWarnsForGoogleAccounts() {
        AuthenticatorActivity activity = launchWith("me@gmail.com", "bob");
        activity.onContextItemSelected(contextItem(AuthenticatorActivity.REMOVE_ID, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The removal prompt is HTML in a WebView; for a Google mail address it holds the
        // Google-specific message.
        WebView prompt = dialog.findViewById(R.id.web_view);
        assertTrue(shadowOf(prompt).getLastLoadDataWithBaseURL().data
                .contains(activity.getString(R.string.remove_google_account_dialog_message)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the account is gone from both the database and the list.
        assertFalse(DependencyInjector.getAccountDb().nameExists("me@gmail.com"));
        assertEquals(List.of("bob"), List.copyOf(rows(activity).keySet()));

        // The remaining account now sits at row 0 and gets the plain removal message.
        activity.onContextItemSelected(contextItem(AuthenticatorActivity.REMOVE_ID, 0));
        prompt = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.web_view);
        assertTrue(shadowOf(prompt).getLastLoadDataWithBaseURL().data
                .contains(activity.getString(R.string.remove_account_dialog_message)));
    }

    @Test
    public void notificationSettingsShowTheServersAndSendTheChanges() throws Exception {
        // Installing the Play services package makes the app's check for it succeed.
        install("com.google.android.gms");
        // Seeds a push token marked as saved, with the current version code.
        prefs().edit().putString("registration_id", "token-1").putBoolean("saved_reg_id", true)
                .putInt("appVersion", Utilities.getAppVersion(app)).commit();
        server.addAccount("11112222", KEY);
        TwoFactorServer.Binding binding = new TwoFactorServer.Binding();
        binding.language = "ZH";
        binding.functions = "N";
        // The server binds token-1 to the account with language ZH and function setting N.
        server.account("11112222").devices.put("token-1", binding);
        AuthenticatorActivity activity = launchWith("1XXXXX22");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits until Settings holds the notification account list loaded from the server.
        waitFor(() -> !Settings.UserInfo.Notification.AccList.isEmpty());

        activity.onContextItemSelected(contextItem(AuthenticatorActivity.NOTIFICATION_SETTING_ID, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView language = dialog.findViewById(R.id.txtLanguage);
        assertEquals(activity.getString(R.string.ZH), language.getText().toString());
        ToggleButton news = dialog.findViewById(R.id.toggleNews);
        ToggleButton orders = dialog.findViewById(R.id.toggleOrdersConfirmation);
        ToggleButton popup = dialog.findViewById(R.id.toggleMsgPopup);
        // Function setting N is expected to show news on and order confirmations off.
        assertTrue(news.isChecked());
        assertFalse(orders.isChecked());
        assertFalse(popup.isChecked());

        dialog.findViewById(R.id.fcmLanguagePanel).performClick();
        ViewGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.SelectionPanel);
        // The first language choice is expected to be English.
        choices.getChildAt(0).performClick();
        assertEquals("English", language.getText().toString());
        orders.setChecked(true);
        popup.setChecked(true);
        // Dismissing the dialog sends the changes: with orders turned on, the expected FuncSetting
        // is CN, with language EN and BindCheck 1.
        dialog.dismiss();
        waitFor(() -> !server.requests("setUserNotification").isEmpty());

        TwoFactorServer.Request sent = server.requests("setUserNotification").get(0);
        assertEquals("11112222", sent.params.get("Accode"));
        assertEquals("CN", sent.params.get("FuncSetting"));
        assertEquals("1", sent.params.get("BindCheck"));
        assertEquals("EN", sent.params.get("Lang"));
        // The server's binding and the MsgPopup preference both reflect the new choices.
        assertEquals("EN", binding.language);
        assertEquals(1, prefs().getInt("MsgPopup", 0));
    }

    @Test
    public void announcementsListTheServersAndOpenTheirDetail() throws Exception {
        server.addAnnouncement("7", "Holiday", "2026-12-24 09:30", "Closed early");
        AuthenticatorActivity activity = launchWith("alice");
        activity.onContextItemSelected(contextItem(AuthenticatorActivity.ATTENTION_ID, 0));
        AnnouncementActivity announcements = Robolectric.buildActivity(AnnouncementActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = announcements.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        // The announcement request carries the account's shown code as its OTP parameter.
        assertEquals(rows(activity).get("alice"), server.requests("getAttentionList").get(0).params.get("OTP"));

        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Holiday", ((TextView) item.findViewById(R.id.title)).getText().toString());
        // The announcement's timestamp is shown split into a date part and a time part.
        assertEquals("2026-12-24", ((TextView) item.findViewById(R.id.date)).getText().toString());
        assertEquals("09:30", ((TextView) item.findViewById(R.id.time)).getText().toString());

        list.performItemClick(item, 0, 0);
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class,
                shadowOf(announcements).getNextStartedActivity()).setup().get();
        WebView content = detail.findViewById(R.id.content);
        waitFor(() -> shadowOf(content).getLastLoadData() != null);
        // The detail page is loaded as Base64 data, so it is decoded before checking for the
        // title, timestamp and body.
        String html = new String(Base64.decode(shadowOf(content).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("Holiday") && html.contains("2026-12-24 09:30") && html.contains("Closed early"));
    }
}
