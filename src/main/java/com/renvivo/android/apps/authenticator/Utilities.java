/*
 * Stateless helpers shared across screens: small value checks, plus wrappers over Android calls
 * for alerts, web views, package lookups and notification settings.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.renvivo.android.apps.authenticator2.R;

/**
 * Small helpers shared by the screens and the web-service calls.
 */
public class Utilities {

    public static boolean isNullOrEmptyOrWhitespace(String text) {
        // Trimming first makes a string of only spaces or tabs count as empty, the same as null.
        return text == null || text.trim().isEmpty();
    }

    /**
     * Shows an alert with the message and an OK button.
     */
    public static void showDialog(Activity activity, String message) {
        // The OK button has no listener, so a click only closes the alert.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void setWebViewHtml(WebView webView, String html) {
        // With null base and history URLs, the HTML is loaded as given, as UTF-8 text/html.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public static long secondsToMillis(long seconds) {
        // For example, 30 seconds gives 30,000 milliseconds.
        return seconds * 1000;
    }

    /**
     * @return the app's versionCode
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception becomes an unchecked one, so callers need no try block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean areNotificationsEnabled(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled();
    }

    /**
     * Opens the system's notification settings of this app.
     */
    public static void gotoNotificationSettings(Activity activity) {
        // EXTRA_APP_PACKAGE points the settings screen at this package.
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    /**
     * @return whether Google Play services, which push messages come through, is installed
     */
    public static boolean checkPlayServices(Activity activity) {
        try {
            // Only asks whether the package is installed; its version and state are not checked.
            activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
