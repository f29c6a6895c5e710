package com.renvivo.android.apps.authenticator;

import java.nio.ByteBuffer;

/**
 * Computes the 6-digit one-time passcode of RFC 4226 for a counter value, from an HMAC signer.
 */
public class PasscodeGenerator {
    public static final int PASS_CODE_LENGTH = 6;
    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000};

    /**
     * Signs data with the account's secret key.
     */
    public interface Signer {
        byte[] sign(byte[] data);
    }

    public final Signer signer;

    public PasscodeGenerator(Signer signer) {
        this.signer = signer;
    }

    /**
     * @param state the counter value (HOTP) or time step (TOTP)
     * @return the code, padded with leading zeros to six digits
     */
    public String generateResponseCode(long state) {
        // The state goes in as 8 bytes, big-endian, which is the ByteBuffer default.
        byte[] hash = signer.sign(ByteBuffer.allocate(8).putLong(state).array());

        // Dynamic truncation: the low four bits of the last byte pick four bytes of the hash.
        int offset = hash[hash.length - 1] & 0xF;
        // offset can reach 15, so the hash needs at least 19 bytes. Masking with 0x7F clears the
        // sign bit, which keeps the remainder in 0..999999.
        int truncated = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
        int code = truncated % DIGITS_POWER[PASS_CODE_LENGTH];
        // For example, 4321 becomes 004321.
        return String.format("%0" + PASS_CODE_LENGTH + "d", code);
    }
}
