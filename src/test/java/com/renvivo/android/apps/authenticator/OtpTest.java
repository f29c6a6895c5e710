/*
 * Checks one-time codes from the algorithm up to the screen. code and totpNow compute expected
 * values directly from PasscodeGenerator, AccountDb.createSigner and TotpCounter. The tests
 * compare these with RFC test vectors, Base32String decoding, OtpSource's errors, and the codes
 * the main list shows for TOTP and HOTP accounts as Robolectric's looper clock advances. Accounts
 * are written to AccountDb before the screen is launched, so the first list already shows them.
 */
package com.renvivo.android.apps.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivo.android.apps.authenticator.testability.DependencyInjector;
import com.renvivo.android.apps.authenticator2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OtpTest extends AppHarness {
    /** RFC 4226 appendix D's secret, "12345678901234567890", in base32. */
    static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /**
     * Computes the code for a counter or time-step value, signing with the signer built from the
     * base32 secret.
     */
    static String code(String secret, long state) {
        return new PasscodeGenerator(AccountDb.createSigner(secret)).generateResponseCode(state);
    }

    static String totpNow(String secret) {
        // The OTP provider's TOTP clock follows Robolectric's time, because the harness
        // instruments the app's classes. Milliseconds become seconds, which are then mapped to a
        // 30-second step.
        long now = DependencyInjector.getOtpProvider().getTotpClock().currentTimeMillis() / 1000;
        return code(secret, new TotpCounter(30).getValueAtTime(now));
    }

    @Test
    public void rfc4226AndRfc6238Vectors() {
        String[] hotp = {"755224", "287082", "359152", "969429", "338314", "254676", "287922",
            "162583", "399871", "520489"};
        // Counters 0 to 9 must give the ten listed HOTP codes in order.
        for (int counter = 0; counter < hotp.length; counter++) {
            assertEquals(hotp[counter], code(RFC_SECRET, counter));
        }
        // Times are in seconds with 30-second steps. For example, 59 s is step 1 and so repeats
        // the counter-1 HOTP code 287082.
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] totp = {"287082", "081804", "050471", "005924", "279037", "353130"};
        TotpCounter counter = new TotpCounter(30);
        for (int i = 0; i < times.length; i++) {
            assertEquals(totp[i], code(RFC_SECRET, counter.getValueAtTime(times[i])));
        }
        // 1111111109 / 30 gives step 37037036, which starts at 37037036 * 30 = 1111111080.
        assertEquals(1111111080L, counter.getValueStartTime(counter.getValueAtTime(1111111109L)));
    }

    @Test
    public void base32DecodesEitherCaseAndRejectsOtherCharacters() throws Exception {
        // Lowercase input decodes the same as uppercase.
        assertEquals("12345678901234567890",
                new String(Base32String.decode(RFC_SECRET.toLowerCase()), StandardCharsets.US_ASCII));
        // Padded input decodes as well: "MY======" gives "f". A '1' is outside the base32 alphabet
        // and throws, while createSigner returns null for a space instead of throwing.
        assertEquals("f", new String(Base32String.decode("MY======"), StandardCharsets.US_ASCII));
        assertThrows(Base32String.DecodingException.class, () -> Base32String.decode("GEZD1NBV"));
        assertNull(AccountDb.createSigner("GEZD GNBV"));
    }

    @Test
    public void unknownAccountOrBadSecretHasNoCode() {
        AccountDb db = DependencyInjector.getAccountDb();
        // "ABC!" is not base32. Asking for a code for it, or for an unknown name, throws
        // OtpSourceException, and the failed HOTP request leaves the counter at 0.
        db.update("bad", "ABC!", "bad", AccountDb.OtpType.HOTP, 0);
        OtpSource source = DependencyInjector.getOtpProvider();
        assertThrows(OtpSourceException.class, () -> source.getNextCode("nobody"));
        assertThrows(OtpSourceException.class, () -> source.getNextCode("bad"));
        assertEquals(Integer.valueOf(0), db.getCounter("bad"));
    }

    @Test
    public void totpCodesAreListedAndChangeWithTheStep() {
        AccountDb db = DependencyInjector.getAccountDb();
        db.update("alice", RFC_SECRET, "alice", AccountDb.OtpType.TOTP, 0);
        db.update("bob", "JBSWY3DPEHPK3PXP", "bob", AccountDb.OtpType.TOTP, 0);
        AuthenticatorActivity activity = launch(launcher()).get();

        Map<String, String> first = rows(activity);
        assertEquals(totpNow(RFC_SECRET), first.get("alice"));
        assertEquals(totpNow("JBSWY3DPEHPK3PXP"), first.get("bob"));
        assertEquals(View.GONE, activity.findViewById(R.id.content_no_accounts).getVisibility());

        // Advancing the looper 30 s moves to the next step, so both codes change and the list
        // matches totpNow at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Map<String, String> next = rows(activity);
        assertEquals(totpNow(RFC_SECRET), next.get("alice"));
        assertNotEquals(first.get("alice"), next.get("alice"));
        assertNotEquals(first.get("bob"), next.get("bob"));
    }

    @Test
    public void hotpNextShowsTheNextCodeThenHidesIt() {
        AccountDb db = DependencyInjector.getAccountDb();
        db.update("hotp", RFC_SECRET, "hotp", AccountDb.OtpType.HOTP, 0);
        AuthenticatorActivity activity = launch(launcher()).get();
        ListView list = activity.findViewById(R.id.user_list);
        // An HOTP row shows empty_pin until a code is asked for.
        String empty = activity.getString(R.string.empty_pin);
        assertEquals(empty, rows(activity).get("hotp"));

        View row = list.getAdapter().getView(0, null, list);
        // next_otp raises the counter from 0 to 1, shows the counter-1 code 287082 and disables
        // the button.
        row.findViewById(R.id.next_otp).performClick();
        assertEquals("287082", rows(activity).get("hotp"));
        assertEquals(Integer.valueOf(1), db.getCounter("hotp"));
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.next_otp).isEnabled());

        // After 5 s the button is enabled again. Clicking the row itself raises the counter to 2
        // and shows 359152.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View enabledRow = list.getAdapter().getView(0, null, list);
        assertTrue(enabledRow.findViewById(R.id.next_otp).isEnabled());
        list.performItemClick(enabledRow, 0, 0);
        assertEquals("359152", rows(activity).get("hotp"));
        assertEquals(Integer.valueOf(2), db.getCounter("hotp"));

        // Two more minutes hide the code again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(empty, rows(activity).get("hotp"));
    }

    @Test
    public void checkCodeShowsCounterZeroCodeAndKeepsTheCounter() {
        AccountDb db = DependencyInjector.getAccountDb();
        db.update("hotp", RFC_SECRET, "hotp", AccountDb.OtpType.HOTP, 4);
        AuthenticatorActivity activity = launch(launcher()).get();
        // The check-code context item on row 0 starts CheckCodeActivity. It shows the counter-0
        // code 755224 even though the stored counter is 4, names the account in its text, and
        // leaves the counter at 4.
        activity.onContextItemSelected(contextItem(AuthenticatorActivity.CHECK_KEY_VALUE_ID, 0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        CheckCodeActivity check = Robolectric.buildActivity(CheckCodeActivity.class, started).setup().get();
        assertEquals("755224", ((TextView) check.findViewById(R.id.code_value)).getText().toString());
        assertTrue(((TextView) check.findViewById(R.id.check_code)).getText().toString().contains("hotp"));
        assertEquals(Integer.valueOf(4), db.getCounter("hotp"));
    }
}
