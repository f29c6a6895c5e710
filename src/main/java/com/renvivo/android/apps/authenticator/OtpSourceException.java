package com.renvivo.android.apps.authenticator;

/**
 * A code could not be made for an account.
 */
public class OtpSourceException extends Exception {
    /**
     * The default failure hook shows this message to the user.
     */
    public OtpSourceException(String message) {
        super(message);
    }
}
