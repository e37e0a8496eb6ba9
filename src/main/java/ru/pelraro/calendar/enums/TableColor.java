/*
 * Column names and indexes for the colors table, plus its CREATE and INSERT SQL.
 */
package ru.pelraro.calendar.enums;

public enum TableColor {
    COLUMN_ID("_id".intern(), 0),
    COLUMN_COLOR("color".intern(), 1),
    /**
     * This maps to the plain INTEGER column 'id', separate from the '_id' primary key, and has no
     * unique constraint.
     */
    COLUMN_COLOR_ID("id".intern(), 2);

    public static final String TABLE_NAME = "colors";

    private String column;
    private int index;

    TableColor(String newColumn, int index) {
        column = newColumn;
        this.index = index;
    }

    public static String createTableQuery() {
        return "CREATE TABLE if not exists " + TABLE_NAME +
                " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'color' VARCHAR(10) NOT NULL," +
                " 'id' INTEGER);";
    }

    /**
     * Binds color then id. With no unique key besides the unbound _id, repeated inserts add rows
     * rather than replacing them.
     */
    public static String getInsertQuery() {
        return "INSERT OR REPLACE into " + TABLE_NAME + " (color,id) values(?,?)";
    }

    public String getColumnName() {
        return column;
    }

    public int getIndex() {
        return index;
    }
}
