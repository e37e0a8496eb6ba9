package ru.pelraro.calendar.utils;

import android.text.TextUtils;

public class HtmlStringParser {

    private static final String TAG_P__OPEN = "<p>";
    private static final String TAG_P__CLOSE = "</p>";
    private static final String TAG_LEFT_QUOTE = "&laquo;";

    private HtmlStringParser() {
        // no instance allowed
    }

    /**
     * Removes p tags and keeps only the text before the first &laquo;. For example, "<p>Lunch
     * &laquo;x&raquo;</p>" gives "Lunch ". Null or empty input gives "".
     */
    public static String getBriefInvitationDescription(String description) {
        String result = "";
        if (TextUtils.isEmpty(description)) {
            return result;
        }
        description = description.replaceAll(TAG_P__OPEN, "");
        description = description.replaceAll(TAG_P__CLOSE, "");
        int indexOf = description.indexOf(TAG_LEFT_QUOTE);
        if (indexOf != -1) {
            result = description.substring(0, indexOf);
        } else {
            result = description;
        }
        return result;
    }
}
