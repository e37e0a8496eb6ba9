package ru.pelraro.calendar.library.utils;

import android.text.TextUtils;

public final class TextStyleUtil {

    private static final String ELLIPSIS = "...";

    private TextStyleUtil() {
    }

    /**
     * Make ellipsized text if text length greater {@code maxLength} (by {@code maxLength}).
     *
     * @param maxLength Length after which ellipsis.
     * @param text Text be cropped at {@code maxLength} length.
     * @return Text cropped by {@code maxLength} length.
     */
    public static String makeEllipsizedTextByLength(int maxLength, String text) {
        // Worked example: maxLength 5 and "calendar" (8 chars) give "cale" plus "...", i.e.
        // "cale..." with 7 chars.
        String result = text;

        // Null or empty text, non-positive maxLength, or text no longer than maxLength is returned
        // unchanged.
        if (!TextUtils.isEmpty(text) && (maxLength > 0) && (text.length() > maxLength)) {
            try {
                //берём отрезок строки который покрывает maxLength
                result = text.substring(0, maxLength);

                //откручиваем на один символ назад, дабы оставить место для многоточия
                result = result.substring(0, maxLength - 1);

                //добавляем многоточие
                result = result + ELLIPSIS;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                // On failure the original, uncut text is returned.
                result = text;
            }
        }

        return result;
    }

}
