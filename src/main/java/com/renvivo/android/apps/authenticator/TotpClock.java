package com.renvivo.android.apps.authenticator;

/**
 * The clock that time-based codes are counted from.
 */
public class TotpClock {
    /**
     * Subclasses can override this to fix the time that codes and the countdown see.
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
