/*
 * Three constants, UP, DOWN and CANCEL, with no behaviour.
 */
package ru.pelraro.calendar.enums;

public enum ScrollDirection {
    UP,
    DOWN,
    CANCEL
}
