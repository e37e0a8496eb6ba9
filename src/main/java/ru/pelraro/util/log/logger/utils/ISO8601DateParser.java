/*
 * Formats a Date as ISO 8601 text with a colon inside the zone offset.
 */
package ru.pelraro.util.log.logger.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ISO 8601 text of a date, e.g. "2014-03-05T17:09:31+04:00".
 */
public final class ISO8601DateParser {

    private ISO8601DateParser() {
    }

    public static String toString(Date date) {
        // A new format is made on each call, so no formatter is shared between threads; the
        // default time zone decides the offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String text = format.format(date);
        // "+0400" -> "+04:00"
        int length = text.length();
        return text.substring(0, length - 2) + ":" + text.substring(length - 2);
    }
}
