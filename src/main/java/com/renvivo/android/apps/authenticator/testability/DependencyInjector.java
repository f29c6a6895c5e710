/*
 * Holds one Context and lazily builds single shared AccountDb, OtpProvider, OptionalFeatures and
 * ImportController objects over it. configure sets the Context and clears the objects. Each getter
 * builds its object on first call and returns that same object after. All of these are
 * synchronized on the class, so two threads never build two copies, and the OtpProvider uses the
 * same AccountDb that getAccountDb returns.
 */
package com.renvivo.android.apps.authenticator.testability;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvivo.android.apps.authenticator.AccountDb;
import com.renvivo.android.apps.authenticator.OptionalFeatures;
import com.renvivo.android.apps.authenticator.OtpProvider;
import com.renvivo.android.apps.authenticator.TotpClock;
import com.renvivo.android.apps.authenticator.dataimport.ImportController;

/**
 * Makes the app's shared objects over the Context that the Application hands it.
 */
public final class DependencyInjector {
    private static Context context;
    private static AccountDb accountDb;
    private static OtpProvider otpProvider;
    private static OptionalFeatures optionalFeatures;
    private static ImportController dataImportController;

    private DependencyInjector() {
    }

    /**
     * Drops what was made over an earlier Context; each object is made again when first asked for.
     */
    public static synchronized void configure(Context newContext) {
        if (accountDb != null) {
            // The open database is closed before it is dropped, so reconfiguring does not leave it
            // open.
            accountDb.close();
        }
        context = newContext;
        accountDb = null;
        otpProvider = null;
        optionalFeatures = null;
        dataImportController = null;
    }

    public static synchronized AccountDb getAccountDb() {
        if (accountDb == null) {
            // If called before configure, this passes a null Context to AccountDb.
            accountDb = new AccountDb(context);
        }
        return accountDb;
    }

    public static synchronized OtpProvider getOtpProvider() {
        if (otpProvider == null) {
            otpProvider = new OtpProvider(getAccountDb(), new TotpClock());
        }
        return otpProvider;
    }

    public static synchronized OptionalFeatures getOptionalFeatures() {
        if (optionalFeatures == null) {
            optionalFeatures = new OptionalFeatures();
        }
        return optionalFeatures;
    }

    public static synchronized ImportController getDataImportController() {
        if (dataImportController == null) {
            dataImportController = new ImportController();
        }
        return dataImportController;
    }

    /**
     * Not synchronized; it uses the Context passed in, not the stored one.
     */
    public static SharedPreferences getSavedSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
