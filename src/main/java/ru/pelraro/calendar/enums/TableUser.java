/*
 * Defines the user table. Constants pair column names with positions 0 to 13, and static methods
 * build its schema and its upsert. Positions equal the bind positions of getInsertQuery, which
 * covers every column except _id and inaccuracy. inaccuracy exists only as a literal in CREATE
 * TABLE, so from uid onward the SELECT * position is one more than getIndex(). For example, uid
 * sits at position 13 in the table but has index 12.
 */
package ru.pelraro.calendar.enums;

public enum TableUser {
    COLUMN_ID("_id".intern(),0),
    COLUMN_AVATAR("avatar".intern(),1),
    COLUMN_EMAIL("email".intern(),2),
    COLUMN_NAME("name".intern(),3),
    COLUMN_REMINDERS("reminders".intern(),4),
    COLUMN_TZ_NAME("tz_name".intern(),5),
    COLUMN_TZ_DESCRIPTION("tz_description".intern(),6),
    COLUMN_WORKING_DAYS("working_days".intern(),7),
    COLUMN_WORKING_TIME_START("working_time_start".intern(),8),
    COLUMN_WORKING_TIME_END("working_time_end".intern(),9),
    COLUMN_SECRET("secret".intern(),10),
    COLUMN_SERVER_TIME("server_time".intern(),11),
    COLUMN_UID("uid".intern(),12),
    COLUMN_HAS_PHONE("hasPhone",13);

    static public final String TABLE_NAME = "user".intern();
    private String column;
    private int index;

    TableUser(String newColumn, int columnIndex){
        column = newColumn;
        index = columnIndex;
    }
    /**
     * UNIQUE(email) ON CONFLICT REPLACE keeps one row per email. email, name and tz_name are NOT
     * NULL, and hasPhone defaults to 0.
     */
    public static String createTableQuery(){
        return "CREATE TABLE if not exists " + TABLE_NAME + " ('"+ COLUMN_ID.getColumnName()+"' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "'" + COLUMN_AVATAR.getColumnName() + "' TEXT, " +
                "'" + COLUMN_EMAIL.getColumnName() + "' VARCHAR(255) NOT NULL, " +
                "'" + COLUMN_NAME.getColumnName() + "' VARCHAR(255) NOT NULL, " +
                "'" + COLUMN_REMINDERS.getColumnName() + "' TEXT, " +
                "'" + COLUMN_TZ_NAME.getColumnName() + "' VARCHAR(50) NOT NULL, " +
                "'" + COLUMN_TZ_DESCRIPTION.getColumnName() + "' VARCHAR(50), " +
                "'" + COLUMN_WORKING_DAYS.getColumnName() + "' VARCHAR(20), " +
                "'" + COLUMN_WORKING_TIME_START.getColumnName() + "' VARCHAR(8),"+
                "'" + COLUMN_WORKING_TIME_END.getColumnName() + "' VARCHAR(8), "+
                "'" + COLUMN_SECRET.getColumnName() + "' VARCHAR (50), "+
                "'" + COLUMN_SERVER_TIME.getColumnName() + "' LONG, "+
                "'inaccuracy' LONG, " +
                TableUser.COLUMN_UID.getColumnName()+" TEXT, " +
                "'" + COLUMN_HAS_PHONE.getColumnName() + "' INTEGER NOT NULL DEFAULT(0), " +
                "UNIQUE ('" + COLUMN_EMAIL.getColumnName() + "') ON CONFLICT REPLACE);";
    }

    /**
     * Returns the SQL column name, for example "hasPhone" for COLUMN_HAS_PHONE.
     */
    public String getColumnName(){
        return column;
    }


    /**
     * Thirteen columns and thirteen placeholders, each at its getIndex() position; for example,
     * hasPhone binds at 13. inaccuracy is not listed, and a replace deletes the old row first, so
     * an upsert for an existing email leaves inaccuracy null.
     */
    public static String getInsertQuery() {
        return "INSERT OR REPLACE into " + TABLE_NAME + " ("+
                TableUser.COLUMN_AVATAR.getColumnName() +", "+
                TableUser.COLUMN_EMAIL.getColumnName() +"," +
                TableUser.COLUMN_NAME.getColumnName() + "," +
                TableUser.COLUMN_REMINDERS.getColumnName() + "," +
                TableUser.COLUMN_TZ_NAME.getColumnName() + "," +
                TableUser.COLUMN_TZ_DESCRIPTION.getColumnName() + "," +
                TableUser.COLUMN_WORKING_DAYS.getColumnName() + "," +
                TableUser.COLUMN_WORKING_TIME_START.getColumnName() + "," +
                TableUser.COLUMN_WORKING_TIME_END.getColumnName() + "," +
                TableUser.COLUMN_SECRET.getColumnName() + "," +
                TableUser.COLUMN_SERVER_TIME.getColumnName() + "," +
                TableUser.COLUMN_UID.getColumnName()+", "+
                TableUser.COLUMN_HAS_PHONE.getColumnName() +
                ") values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    public int getIndex() {
        return index;
    }
}
