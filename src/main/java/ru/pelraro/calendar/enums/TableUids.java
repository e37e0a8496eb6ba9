/*
 * Defines the uids table, which maps a tempUid declared VARCHAR(16) to a uid, and builds only its
 * CREATE TABLE statement. These constants carry a name but no position.
 */
package ru.pelraro.calendar.enums;

public enum TableUids {
    COLUMN_ID("_id".intern()),
    COLUMN_TEMP_UID("tempUid".intern()),
    COLUMN_UID("uid".intern());

    private String column;

    TableUids(String newColumn){
        column = newColumn;
    }

    static public final String TABLE_NAME = "uids";

    /**
     * The UNIQUE constraint is on tempUid, not uid, so saving a tempUid again replaces its earlier
     * row.
     */
    public static String createTableQuery(){
        return "CREATE TABLE if not exists " + TABLE_NAME + " ('"+ COLUMN_ID.getColumnName()+"' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "'" + COLUMN_TEMP_UID.getColumnName() + "' VARCHAR(16) NOT NULL, " +
                "'" + COLUMN_UID.getColumnName() + "' TEXT NOT NULL, " +
                "UNIQUE ('" + COLUMN_TEMP_UID.getColumnName() + "') ON CONFLICT REPLACE);";
    }

    public String getColumnName(){
        return column;
    }
}
