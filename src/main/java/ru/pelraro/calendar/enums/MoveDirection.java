/*
 * Three-constant flag, NEXT, PREV and DEFAULT, with no behaviour.
 */
package ru.pelraro.calendar.enums;

public enum MoveDirection {
    NEXT,
    PREV,
    DEFAULT
}
