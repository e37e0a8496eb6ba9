/*
 * Column names and read indexes for the calendars table, plus its CREATE and INSERT SQL.
 * SqliteTask.INSERT_CALENDAR uses getInsertQuery and TABLE_NAME from here.
 */
package ru.pelraro.calendar.enums;

public enum TableCalendar {
    /**
     * Indexes follow column order in the CREATE statement, from 0 for _id to 13 for deleted, so a
     * full-row cursor can be read by position.
     */
    COLUMN_ID("_id".intern(), 0),
    COLUMN_ACCESS("access".intern(), 1),
    COLUMN_ATTENDEES("attendees".intern(), 2),
    COLUMN_CATEGORY("category".intern(), 3),
    COLUMN_COLOR("color".intern(), 4),
    COLUMN_DESCRIPTION("description".intern(), 5),
    COLUMN_OWNER("owner".intern(), 6),
    COLUMN_SUMMARY("summary".intern(), 7),
    COLUMN_TZ("tz".intern(), 8),
    COLUMN_UID("uid".intern(), 9),
    COLUMN_UPDATED("updated".intern(), 10),
    COLUMN_VISIBILITY("visibility".intern(), 11),
    COLUMN_CREATED("created".intern(), 12),
    COLUMN_DELETED("deleted".intern(), 13);

    public static final String TABLE_NAME = "calendars";

    private String column;
    private int index;

    TableCalendar(String newColumn, int indexColumn) {
        column = newColumn;
        index = indexColumn;
    }

    /**
     * The unique uid with ON CONFLICT REPLACE means re-inserting a uid replaces the row, and
     * deleted defaults to 0. SQLite does not enforce VARCHAR lengths, and LONG gets numeric
     * affinity.
     */
    public static String createTableQuery() {
        return "CREATE TABLE if not exists " + TABLE_NAME +
                " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT," +
                " 'access' VARCHAR(15) NOT NULL," +
                " 'attendees' TEXT," +
                " 'category' VARCHAR(10) NOT NULL," +
                " 'color' INTEGER," +
                " 'description' TEXT," +
                " 'owner' VARCHAR(255)," +
                " 'summary' TEXT NOT NULL," +
                " 'tz' VARCHAR(50) NOT NULL," +
                " 'uid' TEXT NOT NULL," +
                " 'updated' LONG," +
                " 'visibility' VARCHAR(50) NOT NULL," +
                " 'created' LONG," +
                " 'deleted' INT NOT NULL DEFAULT(0)," +
                " UNIQUE ('uid') ON CONFLICT REPLACE);";
    }

    public String getName() {
        return column;
    }

    /**
     * Thirteen placeholders cover every column but _id, which AUTOINCREMENT fills. Since _id is
     * index 0, each column's bind position equals its getIndex, e.g. access binds at 1. Binding
     * null to a NOT NULL column such as uid or deleted fails.
     */
    public static String getInsertQuery() {
        return "INSERT OR REPLACE into " + TABLE_NAME +
                " (access, attendees,category,color,description,owner,summary,tz,uid,updated,visibility, created, deleted) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    public int getIndex() {
        return index;
    }
}
