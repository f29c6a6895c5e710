/*
 * Checks the main screen's behavior outside adding accounts: the first-run terms dialog, the
 * options menu's settings, add-account and theme entries, the import of accounts from an older
 * app's content provider, and what SavedStateChecks accepts. Each test starts from AppHarness's
 * fresh state. Tests that look at dialogs reset ShadowAlertDialog before relaunching, so that
 * shownTitle only sees dialogs raised by the latest launch.
 */
package com.renvivo.android.apps.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.renvivo.android.apps.authenticator.testability.DependencyInjector;
import com.renvivo.android.apps.authenticator2.R;

import example.oldapp.OldAppProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends AppHarness {

    String shownTitle() {
        // Returns null when no alert has been recorded or the latest one is no longer showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void termsShowOnFirstRunUntilAcceptedAndRejectCloses() {
        // Removing AcceptedTC brings the terms dialog back. The positive button stores "T", and a
        // later launch shows no dialog.
        prefs().edit().remove("AcceptedTC").commit();
        AuthenticatorActivity activity = launch(launcher()).get();
        assertEquals(activity.getString(R.string.terms_preference_title), shownTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("T", prefs().getString("AcceptedTC", ""));
        ShadowAlertDialog.reset();
        launch(launcher());
        assertNull(shownTitle());

        // With the terms cleared again, the negative button stores "F" and finishes the screen.
        prefs().edit().remove("AcceptedTC").commit();
        AuthenticatorActivity rejecting = launch(launcher()).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("F", prefs().getString("AcceptedTC", ""));
        assertTrue(rejecting.isFinishing());
    }

    @Test
    public void optionsMenuOpensSettingsAddAccountAndSwitchesTheme() {
        ActivityController<AuthenticatorActivity> controller = launch(launcher());
        AuthenticatorActivity activity = controller.get();
        // The handler is called directly with a RoboMenuItem that carries only the item id.
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The settings screen is built from the intent the main screen started, and its version
        // text is checked as shown.
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());

        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.add_account));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.scan_barcode));

        // The lightMode item's title names the theme it switches to: light_mode while the default
        // theme is on, dark_mode while the light theme is on.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(activity.getString(R.string.light_mode), menu.findItem(R.id.lightMode).getTitle().toString());
        activity.onMenuItemSelected(0, menu.findItem(R.id.lightMode));
        idle();
        // After the switch and idle, the controller's current activity is read. Theme must be
        // stored as 2 with AuthenticatorThemeLight applied.
        AuthenticatorActivity light = controller.get();
        assertEquals(2, prefs().getInt("Theme", 1));
        assertEquals(Integer.valueOf(R.style.AuthenticatorThemeLight), shadowOf(light).callGetThemeResId());
        menu = new RoboMenu(light);
        light.onCreateOptionsMenu(menu);
        assertEquals(light.getString(R.string.dark_mode), menu.findItem(R.id.lightMode).getTitle().toString());
        // AnnouncementActivity, opened with a 2FA_Token extra, takes on the same light theme.
        AnnouncementActivity announcements = Robolectric.buildActivity(AnnouncementActivity.class,
                new Intent(light, AnnouncementActivity.class).putExtra("2FA_Token", "000000")).setup().get();
        assertEquals(Integer.valueOf(R.style.AuthenticatorThemeLight), shadowOf(announcements).callGetThemeResId());

        // Switching back stores Theme 1 and applies AuthenticatorTheme.
        light.onMenuItemSelected(0, menu.findItem(R.id.lightMode));
        idle();
        assertEquals(1, prefs().getInt("Theme", 2));
        assertEquals(Integer.valueOf(R.style.AuthenticatorTheme), shadowOf(controller.get()).callGetThemeResId());
    }

    @Test
    public void oldAppAccountsAreImportedOnce() throws Exception {
        // A package under the old app's name is installed and OldAppProvider is registered at its
        // authority. With both in place, launching imports the two accounts in provider order,
        // keeping the HOTP counter of 3.
        install("com.renvivo.android.apps.authenticator");
        OldAppProvider oldApp = Robolectric.setupContentProvider(OldAppProvider.class, OldAppProvider.AUTHORITY);
        oldApp.addAccount("old-totp", "JBSWY3DPEHPK3PXP", 0, AccountDb.OtpType.TOTP.value);
        oldApp.addAccount("old-hotp", "GEZDGNBVGY3TQOJQ", 3, AccountDb.OtpType.HOTP.value);
        AuthenticatorActivity activity = launch(launcher()).get();

        assertEquals(List.of("old-totp", "old-hotp"), List.copyOf(rows(activity).keySet()));
        assertEquals(DependencyInjector.getOtpProvider().getNextCode("old-totp"), rows(activity).get("old-totp"));
        assertEquals(Integer.valueOf(3), DependencyInjector.getAccountDb().getCounter("old-hotp"));
        assertEquals(activity.getString(R.string.dataimport_import_succeeded_uninstall_dialog_title), shownTitle());
        // The positive button of the import dialog starts ACTION_DELETE for the old app's package
        // URI.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.renvivo.android.apps.authenticator"), uninstall.getData());

        // After one imported account is deleted, the next launch does not import again: only
        // old-hotp is listed and no dialog is shown.
        DependencyInjector.getAccountDb().delete("old-totp");
        ShadowAlertDialog.reset();
        assertEquals(List.of("old-hotp"), List.copyOf(rows(launch(launcher()).get()).keySet()));
        assertNull(shownTitle());
    }

    @Test
    public void savedStateTakesOnlySaveKeyParams() {
        // null and a SaveKeyParams instance are accepted, while any other object, such as a
        // String, throws IllegalArgumentException.
        SavedStateChecks.checkSerializable(null);
        SavedStateChecks.checkSerializable(new AuthenticatorActivity.SaveKeyParams() { });
        assertThrows(IllegalArgumentException.class, () -> SavedStateChecks.checkSerializable("text"));
    }
}
