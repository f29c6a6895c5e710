/*
 * Default hooks: each void hook does nothing and the others return the neutral answer, so the
 * caller keeps its own behaviour. The one exception is the failure hook, which shows a dialog.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;

/**
 * Hooks that AuthenticatorActivity calls at points where a build may add behaviour.
 */
public class OptionalFeatures {

    public void onAuthenticatorActivityCreated(AuthenticatorActivity activity) {
    }

    public void onAuthenticatorActivityAccountSaved(Context context, String account) {
    }

    public void onDataImportedFromOldApp(AuthenticatorActivity activity) {
    }

    /**
     * @return whether the scan result was handled here
     */
    public boolean interpretScanResult(Context context, Uri scanResult) {
        return false;
    }

    public Dialog onAuthenticatorActivityCreateDialog(AuthenticatorActivity activity, int id) {
        // null means no dialog for this id is supplied here.
        return null;
    }

    public CharSequence appendDataImportLearnMoreLink(Context context, String text) {
        return text;
    }

    public void onAuthenticatorActivityGetNextOtpFailed(AuthenticatorActivity activity,
            String account, OtpSourceException exception) {
        // The alert shows only the exception's message; the account name is not added to it.
        Utilities.showDialog(activity, exception.getMessage());
    }
}
