/*
 * Maps three roles to lowercase, hyphenated strings via getString; there is no reverse lookup.
 */
package ru.pelraro.calendar.enums;

public enum Role {
    REQUIRED("required"),
    OPTIONAL("optional"),
    NON_PARTICIPANT("non-participant");

    Role(String status) {
        this.status = status;
    }

    public String getString() {
        return status;
    }

    private String status;
}
