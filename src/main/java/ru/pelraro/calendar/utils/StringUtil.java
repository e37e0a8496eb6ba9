package ru.pelraro.calendar.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * String helpers shared by the whole app.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * String.format with a fixed locale, so numbers in urls, SQL and logs never take the user's digits.
     */
    public static String getFormattedString(String pattern, Object... args) {
        return String.format(Locale.US, pattern, args);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the value.
     */
    public static String getMd5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                result.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
