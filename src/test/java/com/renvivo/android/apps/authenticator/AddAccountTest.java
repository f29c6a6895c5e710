/*
 * Drives the ways of adding an account to AuthenticatorActivity under Robolectric: scanned QR
 * codes, view links, extras sent by another app and typed keys. Each case checks both the accounts
 * saved in AccountDb and the BindUserDevice requests that the TwoFactorServer records. Every test
 * starts from AppHarness's fresh server and static state and launches the main screen with launch.
 * It then drives the main looper with idle or waitFor while binding goes on in the background.
 * scan and typeKey replay the user's taps through the add dialog and hand the started activities
 * back to the main screen by hand, so the order of their steps matters. Names in the list are
 * masked to keep their first character and last two, so "12345678" is shown as "1XXXXX78".
 */
package com.renvivo.android.apps.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.renvivo.android.apps.authenticator.testability.DependencyInjector;
import com.renvivo.android.apps.authenticator2.R;

import example.twofa.TwoFactorServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddAccountTest extends AppHarness {
    /**
     * Secret registered with the server for each account here and sent in each scanned, linked or
     * typed entry; bind requests are checked to carry it as EnteredKey.
     */
    static final String KEY = "JBSWY3DPEHPK3PXP";

    /**
     * Holds the PNG files that scan writes; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Scans a QR code of the text from the add-account dialog, as the user would. */
    void scan(ActivityController<AuthenticatorActivity> controller, String text) throws Exception {
        // The QR code is rendered at 200 by 200 pixels to a real file, and that file's path is put
        // in the system property named by CaptureActivity.PICTURE_PROPERTY for the scanner built
        // below to pick up.
        Path picture = folder.newFile().toPath();
        MatrixToImageWriter.writeToPath(
                new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200), "PNG", picture);
        System.setProperty(CaptureActivity.PICTURE_PROPERTY, picture.toString());

        AuthenticatorActivity activity = controller.get();
        // Tapping the add button opens a dialog, and its scan entry starts an activity. That first
        // started intent is delivered back to the main screen with newIntent, and only then is the
        // for-result request read, which must target CaptureActivityPortrait.
        activity.findViewById(R.id.btnCircleAdd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.scan_barcode).performClick();
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivityPortrait.class.getName(), request.intent.getComponent().getClassName());

        // The scanner is already finishing after setup, so its result code and intent are ready to
        // be handed to the main screen with receiveResult. idle then runs whatever the main screen
        // posts in response.
        CaptureActivityPortrait scanner =
                Robolectric.buildActivity(CaptureActivityPortrait.class, request.intent).setup().get();
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        idle();
    }

    /**
     * Used after waitFor or scan so that it reads the dialog raised by the latest step.
     */
    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Reads the names stored in AccountDb directly, in the order getNames fills them, rather than
     * the rows on screen.
     */
    static List<String> names() {
        List<String> names = new ArrayList<>();
        DependencyInjector.getAccountDb().getNames(names);
        return names;
    }

    @Test
    public void scannedCodeBindsTheDeviceAndListsTheMaskedAccount() throws Exception {
        server.addAccount("12345678", KEY);
        ActivityController<AuthenticatorActivity> controller = launch(launcher());
        AuthenticatorActivity activity = controller.get();

        // The first scan binds, and the request carries the account code as Accode, the key as
        // EnteredKey and the registration_id preference as DeviceId. The new row shows the same
        // code that the OtpProvider gives for the masked name.
        scan(controller, "phillipauth://totp/12345678?secret=" + KEY);
        waitFor(() -> rows(activity).containsKey("1XXXXX78"));
        TwoFactorServer.Request bind = server.requests("BindUserDevice").get(0);
        assertEquals("12345678", bind.params.get("Accode"));
        assertEquals(KEY, bind.params.get("EnteredKey"));
        assertEquals(prefs().getString("registration_id", null), bind.params.get("DeviceId"));
        assertEquals(DependencyInjector.getOtpProvider().getNextCode("1XXXXX78"), rows(activity).get("1XXXXX78"));

        // A second scan of the same code still reaches the server. The server answers with the
        // binded_already message, and only one account stays stored.
        scan(controller, "phillipauth://totp/12345678?secret=" + KEY);
        waitFor(() -> server.requests("BindUserDevice").size() == 2);
        waitFor(() -> activity.getString(R.string.binded_already).equals(latestMessage()));
        assertEquals(1, names().size());
    }

    @Test
    public void deviceLimitSavesNothing() throws Exception {
        server.addAccount("12345678", KEY);
        // Fills the account's device map up to DEVICE_LIMIT with other bindings so that this
        // device's bind is refused with bind_device_limit_msg; the refusal must leave AccountDb
        // empty.
        for (int i = 0; i < TwoFactorServer.DEVICE_LIMIT; i++) {
            server.account("12345678").devices.put("other" + i, new TwoFactorServer.Binding());
        }
        ActivityController<AuthenticatorActivity> controller = launch(launcher());
        scan(controller, "phillipauth://totp/12345678?secret=" + KEY);
        waitFor(() -> controller.get().getString(R.string.bind_device_limit_msg).equals(latestMessage()));
        assertTrue(names().isEmpty());
    }

    @Test
    public void unreadableCodesShowErrorsAndTestingAccountNeedsNoServer() throws Exception {
        ActivityController<AuthenticatorActivity> controller = launch(launcher());
        AuthenticatorActivity activity = controller.get();

        // Text that is not a link gives error_qr, and a link whose secret is not base32 gives
        // error_uri. Each dialog is dismissed so that the next scan's message is the latest one.
        scan(controller, "just some text");
        assertEquals(activity.getString(R.string.error_qr), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        scan(controller, "phillipauth://totp/12345678?secret=NOT-BASE32");
        assertEquals(activity.getString(R.string.error_uri), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The TESTING account is saved as "TXXXXNG" without any BindUserDevice request, and no
        // server account exists for it.
        scan(controller, "phillipauth://totp/TESTING?secret=GA7SWFGMKFRXPZ8SXSHS");
        assertEquals(List.of("TXXXXNG"), names());
        assertTrue(server.requests("BindUserDevice").isEmpty());
    }

    @Test
    public void linkBindsACounterBasedAccount() throws Exception {
        server.addAccount("87654321", KEY);
        // A VIEW intent carrying an hotp link at launch binds just as a scan does. The query's
        // counter=5 is stored as the counter, HOTP as the type, and binded_success is shown.
        AuthenticatorActivity activity = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("phillipauth://hotp/87654321?secret=" + KEY + "&counter=5"))).get();
        waitFor(() -> rows(activity).containsKey("8XXXXX21"));
        AccountDb db = DependencyInjector.getAccountDb();
        assertEquals(AccountDb.OtpType.HOTP, db.getType("8XXXXX21"));
        assertEquals(Integer.valueOf(5), db.getCounter("8XXXXX21"));
        assertEquals(activity.getString(R.string.binded_success), latestMessage());
    }

    @Test
    public void bindRequestFromTradingAppSavesAndRestarts() throws Exception {
        server.addAccount("55556666", KEY);
        // PHK_Key_Acc and PHK_Key_SetupCode extras on the launch intent make the screen ask
        // bind_device_msg for that account. Advancing the looper 500 ms lets that confirmation
        // appear.
        Intent intent = new Intent(launcher()).putExtra("PHK_Key_Acc", "55556666")
                .putExtra("PHK_Key_SetupCode", KEY);
        AuthenticatorActivity activity = launch(intent).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bind_device_msg, "55556666"), shadowOf(confirm).getMessage().toString());

        // The neutral button confirms the bind, which finishes the screen. The next started
        // activity is its restart, and launching it checks that the new row is listed.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(activity::isFinishing);
        assertEquals("55556666", server.requests("BindUserDevice").get(0).params.get("Accode"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        ActivityController<AuthenticatorActivity> again = launch(restart);
        AuthenticatorActivity restarted = again.get();
        assertTrue(rows(restarted).containsKey("5XXXXX66"));

        // The next bind shows its progress on the restarted screen, not on the finished one.
        server.addAccount("77778888", KEY);
        // The second bind arrives as a new intent on the restarted screen. Earlier dialogs are
        // still recorded, so the confirmation is found by its message among all shown dialogs
        // rather than taken as the latest.
        again.newIntent(new Intent(launcher()).putExtra("PHK_Key_Acc", "77778888")
                .putExtra("PHK_Key_SetupCode", KEY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String next = restarted.getString(R.string.bind_device_msg, "77778888");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && next.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            }
        }
        // Steps the looper one task at a time, up to 100 tasks, and stops as soon as the static
        // progressDialog is set instead of running all pending work. The dialog's context must
        // then wrap the restarted activity.
        for (int i = 0; i < 100 && AuthenticatorActivity.progressDialog == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertSame(restarted, ((ContextWrapper) AuthenticatorActivity.progressDialog.getContext()).getBaseContext());
        waitFor(restarted::isFinishing);
    }

    @Test
    public void typedKeysAddAccountsAndBadEntriesSaveNothing() {
        ActivityController<AuthenticatorActivity> controller = launch(launcher());
        AuthenticatorActivity activity = controller.get();

        // An empty name, the key "ABC1" and an empty key each leave an error on a field and store
        // nothing; typeKey also asserts that EnterKeyActivity stays open in these cases.
        assertNotNull(typeKey(controller, "", KEY, false).getError());
        assertNotNull(typeKey(controller, "bad", "ABC1", false).getError());
        assertNotNull(typeKey(controller, "bad", "", false).getError());
        assertTrue(names().isEmpty());

        // Adding "time" a second time stores it as "time_01", and the rows keep insertion order:
        // time, counter, time_01.
        typeKey(controller, "time", KEY, false);
        typeKey(controller, "counter", KEY, true);
        typeKey(controller, "time", KEY, false);
        AccountDb db = DependencyInjector.getAccountDb();
        assertEquals(AccountDb.OtpType.TOTP, db.getType("time"));
        assertEquals(AccountDb.OtpType.HOTP, db.getType("counter"));
        assertEquals(List.of("time", "counter", "time_01"), new ArrayList<>(rows(activity).keySet()));
    }

    /** Adds an account through EnterKeyActivity; returns the field that shows an error, if any. */
    EditText typeKey(ActivityController<AuthenticatorActivity> controller, String name, String key, boolean counter) {
        AuthenticatorActivity activity = controller.get();
        activity.findViewById(R.id.btnCircleAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.manually_add_account).performClick();
        // The main screen is paused and stopped while EnterKeyActivity is in front, then restarted
        // and resumed after the add button is pressed. idle runs what that posts, so the list
        // reflects the new account.
        controller.pause().stop();
        Activity enter = Robolectric.buildActivity(EnterKeyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        EditText nameEdit = enter.findViewById(R.id.account_name);
        EditText keyEdit = enter.findViewById(R.id.key_value);
        nameEdit.setText(name);
        keyEdit.setText(key);
        ((RadioButton) enter.findViewById(counter ? R.id.counter_based : R.id.time_based)).setChecked(true);
        enter.findViewById(R.id.add_account_button_enter_key).performClick();
        controller.restart().resume();
        idle();
        // The entry screen finishes exactly when neither field holds an error. When both fields
        // have errors, the name field is the one returned.
        assertEquals(nameEdit.getError() == null && keyEdit.getError() == null, enter.isFinishing());
        return nameEdit.getError() != null ? nameEdit : keyEdit;
    }
}
