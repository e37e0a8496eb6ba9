/*
 * Names database jobs. Only the INSERT_ constants carry an INSERT OR REPLACE statement and a table
 * name, both built from the table enums when this enum is initialised. The load and update tasks
 * carry null for both.
 */
package ru.pelraro.calendar.enums;

public enum SqliteTask {
    /**
     * getTarget and getTable return null for every task in this block and the next two, so neither
     * can be used to bind a statement.
     */
    LOAD_CALENDAR(null,null),
    LOAD_TODO_FIRST(null, null),
    LOAD_TODO_SECOND(null, null),
    LOAD_FIRST_EVENT(null, null),
    LOAD_RECURRENCED_EVENT(null, null),
    LOAD_SECOND_EVENT(null, null),
    LOAD_COLORS(null, null),

    UPDATE_TODO(null, null),
    UPDATE_FIRST_EVENT(null,null),
    UPDATE_RECURRENCED_EVENT(null, null),
    UPDATE_SECOND_EVENT(null, null),
    UPDATE_THIRD_EVENT(null, null),
    UPDATE_FOURTH_EVENT(null, null),
    UPDATE_FIFTH_EVENT(null, null),

    LOAD_SECOND(null, null),
    LOAD_DAY(null, null),
    LOAD_BUSINESS(null, null),
    LOAD_MONTH(null, null),

    /**
     * Each statement comes from that table enum's getInsertQuery, so column order and placeholder
     * count follow that enum.
     */
    INSERT_CALENDAR(TableCalendar.getInsertQuery(), TableCalendar.TABLE_NAME),
    /**
     * These two use literal table names rather than a TABLE_NAME constant, so they stay as written
     * if the table enums change.
     */
    INSERT_EVENT(TableEvents.getInsertQuery(), "events"),
    INSERT_TODO(TableTodo.getInsertQuery(), "todo"),
    INSERT_INVITATION(TableInvitation.getInsertQuery(), TableInvitation.TABLE_NAME),
    INSERT_COLOR(TableColor.getInsertQuery(), TableColor.TABLE_NAME),
    INSERT_USER(TableUser.getInsertQuery(), TableUser.TABLE_NAME),
    INSERT_CALENDAR_CATEGORY(TableCalendarCategory.getInsertQuery(), TableCalendarCategory.TABLE_NAME),
    INSERT_ADDRESS_BOOK(TableAddressBook.getInsertQuery(), TableAddressBook.TABLE_NAME),
    INSERT_OFFLINE(TableOffline.getInsertQuery(), TableOffline.TABLE_NAME);

    private String target;
    private String table;

    SqliteTask(String str, String tableName) {
        target = str;
        table = tableName;
    }

    public String getTarget() {
        return target;
    }

    public String getTable() {
        return table;
    }
}
