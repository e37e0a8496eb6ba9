/*
 * Maps constants to literal key strings and back. fromKeyString turns an incoming key into a
 * constant; getKeyString gives the string for a constant.
 */
package ru.pelraro.calendar.enums;

public enum PushKey {
    COLLAPSE_KEY("collapse_key"),
    MESSAGE_TEXT("clnd_message_text"),
    EMAIL("clnd_email"),
    TYPE("clnd_push_type"),
    FROM("from"),
    OBJECT_UID("clnd_object_uid"),
    SUBJECT("clnd_subject");

    private String keyString;

    PushKey(final String key) {
        keyString = key;
    }

    public String getKeyString() {
        return keyString;
    }

    /**
     * Exact, case-sensitive match. An unknown key returns null, and a null argument also returns
     * null because equals(null) is false.
     */
    public static PushKey fromKeyString(String keyString) {
        PushKey target = null;
        for (PushKey key : PushKey.values()) {
            if (key.getKeyString().equals(keyString)) {
                target = key;
                break;
            }
        }
        return target;
    }
}
