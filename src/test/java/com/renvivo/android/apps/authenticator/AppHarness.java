/*
 * Base for these Robolectric tests. Before each test it starts a new TwoFactorServer and points
 * WebServiceFunction.serviceUrl at it. It also empties the static device, notification and
 * progress fields and marks the terms as accepted. launch builds AuthenticatorActivity and records
 * each controller so that the After method can finish every screen before stopping the server.
 * idle, waitFor, shownMessages and rows read the app's state through the main looper and its
 * views, while install and contextItem build package and menu inputs for the tests.
 */
package com.renvivo.android.apps.authenticator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivo.android.apps.authenticator.Common.Constant;
import com.renvivo.android.apps.authenticator.Common.Settings;
import com.renvivo.android.apps.authenticator.connectivity.WebServiceFunction;
import com.renvivo.android.apps.authenticator2.R;

import example.twofa.TwoFactorServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a new process would: the stand-in server, fresh static state, terms accepted.
 * The app's classes are instrumented so that its clock is Robolectric's.
 */
@Config(instrumentedPackages = "com.renvivo.android.apps.authenticator")
public abstract class AppHarness {
    protected TwoFactorServer server;
    protected Application app;
    /**
     * Every controller started by launch, in order; stopServer finishes each one.
     */
    private final List<ActivityController<AuthenticatorActivity>> launched = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new TwoFactorServer();
        // Set before any activity is launched so that every web request of this test reaches this
        // test's server.
        WebServiceFunction.serviceUrl = server.url();
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test, so each one is emptied here before the next launch
        // reads it.
        Settings.UserInfo.Notification.DeviceID = "";
        Settings.UserInfo.Notification.JPushDeviceID = "";
        Settings.UserInfo.Notification.Type = "";
        Settings.UserInfo.Notification.AccList.clear();
        Settings.UserInfo.NotificationMessageList.clear();
        AuthenticatorActivity.Device.DeviceID = "";
        AuthenticatorActivity.Device.IsDeviceIDSaved = false;
        AuthenticatorActivity.progressDialog = null;
        // With AcceptedTC set to "T", launched screens skip the terms dialog; OptionsTest removes
        // the value to see that dialog. commit writes synchronously, so the value is stored before
        // any launch.
        prefs().edit().putString("AcceptedTC", "T").commit();
    }

    /** Closes the screens, whose timers would otherwise go on showing the next test's messages. */
    @After
    public void stopServer() {
        for (ActivityController<AuthenticatorActivity> controller : launched) {
            controller.get().finish();
        }
        server.stop();
    }

    protected SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(Constant.PREFS_NAME, 0);
    }

    protected Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected ActivityController<AuthenticatorActivity> launch(Intent intent) {
        ActivityController<AuthenticatorActivity> controller =
                Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup();
        launched.add(controller);
        // setup takes the activity through create, start and resume, and idle then runs what those
        // steps posted to the main looper.
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 500 rounds with 20 ms sleeps, about ten seconds of real time, for replies
        // coming from other threads. Each round first drains the main looper so that posted
        // results are handled before the condition is checked. The test fails if the condition
        // never holds.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    /** The messages of the alerts shown so far. */
    protected static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Alerts without a message, such as ones with only a title, are skipped.
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null) {
                messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
            }
        }
        return messages;
    }

    /** Installs another app, with a launcher screen. */
    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Besides the package itself, a ResolveInfo answers a MAIN and LAUNCHER intent limited to
        // that package. Launcher lookups for it then find an activity named packageName + ".Main".
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** A context menu item of the account list's row at the position. */
    protected static MenuItem contextItem(int itemId, int position) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The menu info has a null target view and carries the list position as both
                // position and id.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** Account name to code, as the rows of the main screen show them. */
    protected static Map<String, String> rows(AuthenticatorActivity activity) {
        Map<String, String> rows = new LinkedHashMap<>();
        ListView list = activity.findViewById(R.id.user_list);
        // A hidden list yields an empty map. Each row is built fresh from the adapter with no
        // recycled view, and it maps current_user text to pin_value text. LinkedHashMap keeps the
        // list order, and a repeated name keeps only its last row's code.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.current_user)).getText().toString(),
                    ((TextView) row.findViewById(R.id.pin_value)).getText().toString());
        }
        return rows;
    }
}
