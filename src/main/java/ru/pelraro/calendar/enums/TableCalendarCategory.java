/*
 * Column names and indexes for the calendar category table, plus its CREATE and INSERT SQL.
 */
package ru.pelraro.calendar.enums;

public enum TableCalendarCategory {
    COLUMN_ID("_id".intern(), 0),
    COLUMN_NAME("name".intern(), 1),
    COLUMN_TITLE("title".intern(), 2);

    public static final String TABLE_NAME = "calendar_category";

    private String column;
    private int index;

    TableCalendarCategory(String newColumn, int columnIndex) {
        column = newColumn;
        index = columnIndex;
    }

    /**
     * The only key is _id, which the insert never binds. So INSERT OR REPLACE finds no row to
     * replace, and repeated name and title pairs add new rows.
     */
    public static String createTableQuery() {
        return "CREATE TABLE if not exists " + TABLE_NAME +
                " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'name' VARCHAR(15) NOT NULL," +
                " 'title' VARCHAR(25) NOT NULL);";
    }

    public static String getInsertQuery() {
        return "INSERT OR REPLACE into " + TABLE_NAME + " (name,title) values(?,?)";
    }

    public String getColumnName() {
        return column;
    }

    public int getIndex() {
        return index;
    }
}
