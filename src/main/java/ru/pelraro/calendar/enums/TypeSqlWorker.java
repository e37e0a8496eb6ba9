package ru.pelraro.calendar.enums;

/**
 * Four tags without fields; their ordinals, 0 to 3, follow declaration order.
 */
public enum TypeSqlWorker {
    EVENT_LOADER,
    TODO_LOADER,
    CALENDAR_LOADER,
    UPDATE_LOADER
}
