/*
 * Three constants for insert, update and delete, with no SQL attached.
 */
package ru.pelraro.calendar.enums;

public enum SQLiteQueries {
    INSERT,
    UPDATE,
    DELETE
}
