package com.renvivo.android.apps.authenticator;

import java.io.Serializable;

/**
 * Checks values restored from saved instance state.
 */
public class SavedStateChecks {

    /**
     * @throws IllegalArgumentException for anything but null or save-key dialog parameters
     */
    public static void checkSerializable(Serializable value) {
        // Any other class throws, so a restored bundle holding an unexpected type fails before it
        // is used.
        if (value != null && !(value instanceof AuthenticatorActivity.SaveKeyParams)) {
            throw new IllegalArgumentException("Unexpected saved state: " + value.getClass().getName());
        }
    }
}
