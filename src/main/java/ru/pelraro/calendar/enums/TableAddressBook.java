/*
 * Column names and indexes for the address book table, plus its CREATE and INSERT SQL.
 */
package ru.pelraro.calendar.enums;

public enum TableAddressBook {
    COLUMN_ID("_id".intern(), 0),
    COLUMN_EMAIL("email".intern(), 1),
    COLUMN_NAME("name", 2),
    COLUMN_CONTACT_ID("contactId".intern(), 3),
    COLUMN_NICK("nick".intern(), 4);

    public static final String TABLE_NAME = "addressBook";

    private String column;
    private int index;

    TableAddressBook(String newColumn, int columnIndex) {
        column = newColumn;
        index = columnIndex;
    }

    /**
     * The UNIQUE email constraint with ON CONFLICT REPLACE means a second row with the same email
     * deletes the old row and takes a new _id.
     */
    public static String createTableQuery() {
        return "CREATE TABLE if not exists " + TABLE_NAME +
                " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT," +
                " 'email' TEXT," +
                " 'name' TEXT," +
                "'nick' TEXT," +
                " 'contactId' TEXT NOT NULL," +
                " UNIQUE ('email') ON CONFLICT REPLACE);";
    }

    public String getColumnName() {
        return column;
    }


    public int getIndex() {
        return index;
    }

    /**
     * Binds four values in the order email, name, contactId, nick. contactId is NOT NULL, so
     * binding null there makes the insert fail.
     */
    public static String getInsertQuery() {
        return "INSERT OR REPLACE into " + TABLE_NAME + " (email, name, contactId, nick) values(?,?,?,?)";
    }
}
