/*
 * Names three table states, OK, REWRITE and EMPTY, with no attached data.
 */
package ru.pelraro.calendar.enums;

public enum TableState {
    OK,
    REWRITE,
    EMPTY
}
