/*
 * Eight plain constants with no fields, lookups or ordering logic.
 */
package ru.pelraro.calendar.enums;

public enum Entities {
    EVENT,
    CALENDAR,
    TODO,
    USER,
    NOTIFICATION,
    COLOR,
    CALENDAR_CATEGORY,
    DEVICE
}
