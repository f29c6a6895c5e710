package com.renvivo.android.apps.authenticator;

/**
 * Source of one-time codes for the stored accounts.
 */
public interface OtpSource {

    /**
     * Gives the account's next code: the current step's for a time-based account; for a
     * counter-based account the counter is incremented first.
     */
    String getNextCode(String account) throws OtpSourceException;

    /**
     * These are the counter and clock that getNextCode uses for time-based accounts.
     */
    TotpCounter getTotpCounter();

    TotpClock getTotpClock();
}
