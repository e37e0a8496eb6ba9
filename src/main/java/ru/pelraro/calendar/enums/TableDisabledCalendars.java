/*
 * Column names and indexes for a table of calendar uids, named enabled_calendars, plus its CREATE
 * and INSERT SQL.
 */
package ru.pelraro.calendar.enums;

public enum TableDisabledCalendars {
    COLUMN_ID("_id".intern(), 0),
    COLUMN_UID("uid".intern(), 1);

    public static final String TABLE_NAME = "enabled_calendars";

    private String column;
    private int index;

    TableDisabledCalendars(String newColumn, int indexColumn) {
        column = newColumn;
        index = indexColumn;
    }

    /**
     * The unique uid with ON CONFLICT REPLACE means inserting the same uid twice leaves one row,
     * with a fresh _id.
     */
    public static String createTableQuery() {
        return "CREATE TABLE if not exists " + TABLE_NAME +
                " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT," +
                " 'uid' TEXT NOT NULL," +
                " UNIQUE ('uid') ON CONFLICT REPLACE);";
    }

    public String getName() {
        return column;
    }

    /**
     * Binds only uid; _id is generated, so this one placeholder is the whole row.
     */
    public static String getInsertQuery() {
        return "INSERT OR REPLACE into " + TABLE_NAME + " (uid) values(?)";
    }

    public int getIndex() {
        return index;
    }
}
