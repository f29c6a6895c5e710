/*
 * Turns base32 text into bytes by packing five bits per character into a buffer. Trailing '=' is
 * dropped; any other character outside the alphabet, spaces included, raises DecodingException.
 */
package com.renvivo.android.apps.authenticator;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Decodes base32 (RFC 4648: letters A-Z and digits 2-7), in upper or lower case.
 */
public class Base32String {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }

    public static byte[] decode(String encoded) throws DecodingException {
        // Trailing '=' is padding.
        String text = encoded.toUpperCase(Locale.US).replaceAll("=+$", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bitsLeft = 0;
        for (char c : text.toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new DecodingException("Illegal character: " + c);
            }
            // out.write keeps only the low eight bits, so bits shifted past the top of buffer do
            // no harm, and leftover bits under eight are dropped. For "MY", 12 then 24 give 408
            // with ten bits, so one byte is written: 408>>2 = 102.
            buffer = (buffer << 5) | value;
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                out.write(buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
            }
        }
        return out.toByteArray();
    }
}
