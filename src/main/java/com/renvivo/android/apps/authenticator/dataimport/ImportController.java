/*
 * Runs when the old app is installed and the import flag is unset. It reads the old app's accounts
 * through a content provider query, adds each whose name is not already stored, sets the flag, and
 * then tells the listener that data was imported and offers an uninstall intent. onFinished is
 * called at the end in every case.
 */
package com.renvivo.android.apps.authenticator.dataimport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.renvivo.android.apps.authenticator.AccountDb;
import com.renvivo.android.apps.authenticator.Common.Constant;
import com.renvivo.android.apps.authenticator.testability.DependencyInjector;

/**
 * Imports the accounts of the old version of this app, once, through its content provider.
 */
public class ImportController {
    public static final String OLD_APP_PACKAGE = "com.renvivo.android.apps.authenticator";
    public static final Uri OLD_APP_ACCOUNTS =
            Uri.parse("content://" + OLD_APP_PACKAGE + ".dataexport/accounts");
    public static final String PREF_IMPORTED = "oldAppDataImported";

    public interface Listener {
        void onDataImported();

        void onFinished();

        void onOldAppUninstallSuggested(Intent uninstallIntent);
    }

    public void start(Context context, Listener listener) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
            // Returning here still reaches the outer finally, so onFinished is called even when
            // nothing is imported.
            if (prefs.getBoolean(PREF_IMPORTED, false) || !isOldAppInstalled(context)) {
                return;
            }
            Cursor cursor = context.getContentResolver().query(OLD_APP_ACCOUNTS, null, null, null, null);
            // A null cursor returns without setting the flag, so the import is tried again on the
            // next start.
            if (cursor == null) {
                return;
            }
            AccountDb accountDb = DependencyInjector.getAccountDb();
            try {
                while (cursor.moveToNext()) {
                    String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
                    // Names already stored are left untouched rather than overwritten.
                    if (!accountDb.nameExists(email)) {
                        // The email column is passed as both the first and the third argument;
                        // type and counter are read as ints.
                        accountDb.update(email, cursor.getString(cursor.getColumnIndexOrThrow("secret")),
                                email,
                                AccountDb.OtpType.getEnum(cursor.getInt(cursor.getColumnIndexOrThrow("type"))),
                                cursor.getInt(cursor.getColumnIndexOrThrow("counter")));
                    }
                }
            } finally {
                // The cursor is closed even when a column is missing and getColumnIndexOrThrow
                // throws.
                cursor.close();
            }
            // The flag is written only after every row has been read, and commit is synchronous.
            prefs.edit().putBoolean(PREF_IMPORTED, true).commit();
            listener.onDataImported();
            listener.onOldAppUninstallSuggested(
                    new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + OLD_APP_PACKAGE)));
        } finally {
            listener.onFinished();
        }
    }

    private static boolean isOldAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(OLD_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
