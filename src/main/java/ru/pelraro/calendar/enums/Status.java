/*
 * Maps seven statuses to lowercase strings and parses those strings back.
 */
package ru.pelraro.calendar.enums;

import android.text.TextUtils;

public enum Status {
    ACCEPTED("accepted"), DECLINED("declined"), TENTATIVE("tentative"),
    INVALID("invalid"), NEEDS_ACTION("needs-action"), COMPLETED("completed"), EXPIRED("expired");

    private String status;

    Status(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Null or empty input throws IllegalArgumentException, but an unknown non-empty string returns
     * null. Matching is exact, so "Accepted" gives null.
     */
    public static Status fromString(String string) {
        if (TextUtils.isEmpty(string))
            throw new IllegalArgumentException("Status cannot be empty!");

        Status target = null;
        for (Status status : Status.values()) {
            if (status.getStatus().equals(string)) {
                target = status;
                break;
            }
        }
        return target;
    }
}
