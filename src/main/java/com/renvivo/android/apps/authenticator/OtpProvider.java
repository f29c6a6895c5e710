/*
 * Looks up an account's secret, builds a signer from it, and passes the account's moving value to
 * PasscodeGenerator: the stored counter, or the current 30-second step. A missing or unusable
 * secret raises OtpSourceException instead of giving a code.
 */
package com.renvivo.android.apps.authenticator;

/**
 * Makes the accounts' codes from their secrets in {@link AccountDb}.
 */
public class OtpProvider implements OtpSource {
    public final AccountDb accountDb;
    public final TotpCounter totpCounter = new TotpCounter(TotpCounter.DEFAULT_TIME_STEP);
    public final TotpClock totpClock;

    public OtpProvider(AccountDb accountDb, TotpClock totpClock) {
        this.accountDb = accountDb;
        this.totpClock = totpClock;
    }

    @Override
    public String getNextCode(String account) throws OtpSourceException {
        String secret = accountDb.getSecret(account);
        if (secret == null) {
            throw new OtpSourceException("No account name: " + account);
        }
        PasscodeGenerator.Signer signer = AccountDb.createSigner(secret);
        if (signer == null) {
            throw new OtpSourceException("Invalid secret key of " + account);
        }
        long state;
        // The counter is incremented and stored before it is read, so a counter of 4 yields the
        // code for 5.
        if (accountDb.getType(account) == AccountDb.OtpType.HOTP) {
            accountDb.incrementCounter(account);
            state = accountDb.getCounter(account);
        } else {
            // Clock millis become seconds, then steps: 95,000 ms is 95 s, which is step 3.
            state = totpCounter.getValueAtTime(totpClock.currentTimeMillis() / 1000);
        }
        return new PasscodeGenerator(signer).generateResponseCode(state);
    }

    @Override
    public TotpCounter getTotpCounter() {
        return totpCounter;
    }

    @Override
    public TotpClock getTotpClock() {
        return totpClock;
    }
}
