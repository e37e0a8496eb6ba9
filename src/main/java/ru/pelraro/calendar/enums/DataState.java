/*
 * Two-constant enum, MIN and MAX, with no fields or methods.
 */
package ru.pelraro.calendar.enums;

public enum DataState {
    MIN,
    MAX
}
