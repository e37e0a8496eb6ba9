/*
 * Defines the invitations table. Constants carry a column name and a position from 1 to 11, and
 * static methods build the CREATE TABLE and upsert statements. _id has no constant and appears
 * only as a literal in the schema. Positions follow the column order of getInsertQuery, which
 * differs from the CREATE TABLE order after actions, so getIndex() is a bind position and not a
 * column position in a SELECT * row.
 */
package ru.pelraro.calendar.enums;

public enum TableInvitation {
    COLUMN_ACTION("action".intern(), 1),
    COLUMN_ACTIONS("actions".intern(), 2),
    COLUMN_CATEGORY("category".intern(), 3),
    COLUMN_ANSWER("answer".intern(), 4),
    COLUMN_UID("uid".intern(), 5),
    COLUMN_MESSAGE("message".intern(), 6),
    COLUMN_MESSAGE_PLAIN("message_plain".intern(), 7),
    COLUMN_SENDER("sender".intern(), 8),
    COLUMN_DATA("data".intern(), 9),
    COLUMN_UPDATED("updated".intern(), 10),
    COLUMN_OBJECT_UID("object_uid".intern(), 11);

    private String column;
    private int index;

    TableInvitation(String newColumn, int columnIndex) {
        column = newColumn;
        index = columnIndex;
    }

    static public final String COUNT = "count".intern();
    static public final String TABLE_NAME = "invitations".intern();

    /**
     * UNIQUE(uid) ON CONFLICT REPLACE keeps one row per uid, so a second row with the same uid
     * replaces the first. Only uid is NOT NULL.
     */
    public static String createTableQuery(){
        final String SQL_CREATE_TABLE = "CREATE TABLE if not exists " + TABLE_NAME + " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "'" + COLUMN_ACTION.getString() + "' TEXT, " +
                "'" + COLUMN_ACTIONS.getString() + "' TEXT, " +
                "'" + COLUMN_ANSWER.getString() + "' TEXT, " +
                "'" + COLUMN_CATEGORY.getString() + "' TEXT, " +
                "'" + COLUMN_MESSAGE.getString() + "' TEXT, " +
                "'" + COLUMN_MESSAGE_PLAIN.getString() + "' TEXT, " +
                "'" + COLUMN_SENDER.getString() + "' TEXT, " +
                "'" + COLUMN_DATA.getString() + "' TEXT, " +
                "'" + COLUMN_UPDATED.getString() + "' LONG, " +
                " '" + COLUMN_UID.getString() + "' TEXT NOT NULL, " +
                " '" + COLUMN_OBJECT_UID.getString() + "' TEXT, " +
                " UNIQUE ('" + COLUMN_UID.getString() + "') ON CONFLICT REPLACE);";
        return SQL_CREATE_TABLE;
    }

    /**
     * Returns the SQL column name. This enum calls the method getString, not getName.
     */
    public String getString(){
        return column;
    }

    public int getIndex() {
        return index;
    }


    /**
     * Lists the eleven columns in getIndex() order with eleven placeholders. For example, answer
     * is fourth, so it binds at parameter 4, which is COLUMN_ANSWER.getIndex().
     */
    public static String getInsertQuery() {
        return "INSERT OR REPLACE into " + TableInvitation.TABLE_NAME+
                " ("+ TableInvitation.COLUMN_ACTION.getString()+", "+
                TableInvitation.COLUMN_ACTIONS.getString()+", "+
                TableInvitation.COLUMN_CATEGORY.getString()+", "+
                TableInvitation.COLUMN_ANSWER.getString()+", "+
                TableInvitation.COLUMN_UID.getString()+", "+
                TableInvitation.COLUMN_MESSAGE.getString()+", "+
                TableInvitation.COLUMN_MESSAGE_PLAIN.getString()+", " +
                TableInvitation.COLUMN_SENDER.getString() +", " +
                TableInvitation.COLUMN_DATA.getString() + ", " +
                TableInvitation.COLUMN_UPDATED.getString() + ", " +
                TableInvitation.COLUMN_OBJECT_UID.getString() +
                ") values(?,?,?,?,?,?,?,?, ?, ?, ?)";
    }
}
