/*
 * Turns a string into the lower-case hex text of its MD5 digest.
 */
package ru.pelraro.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public final class MD5 {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MD5() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the value.
     */
    public static String digest_hex(String value) throws NoSuchAlgorithmException {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        byte[] hash = MessageDigest.getInstance("MD5").digest(bytes);
        // Two hex digits per byte, so the 16-byte digest gives 32 characters.
        char[] result = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            // Masking after the shift drops sign bits: byte 0xAB is -85, -85 >> 4 is -6, and -6 &
            // 0x0f is 10, which gives 'a'.
            result[i * 2] = HEX[(hash[i] >> 4) & 0x0f];
            result[i * 2 + 1] = HEX[hash[i] & 0x0f];
        }
        return new String(result);
    }
}
