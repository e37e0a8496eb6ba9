/*
 * Defines the events table. Each constant pairs a column name with an int position, and the static
 * methods build the schema and insert statements from those names. Positions run from 0 to 28 in
 * declaration order, which is also the column order in CREATE TABLE, so in a SELECT * row the
 * column at getIndex() belongs to that constant. getInsertQuery skips _id and lists the other 28
 * columns in the same order, so bind parameter k is the column whose getIndex() is k. Adding or
 * reordering a column therefore means changing the constant, both queries and this numbering
 * together.
 */
package ru.pelraro.calendar.enums;

public enum TableEvents {
    COLUMN_ID("_id".intern(), 0),
    COLUMN_ACTION("action".intern(), 1),
    COLUMN_ATTENDEES("attendees".intern(), 2),
    COLUMN_ATTENDEES_STATUS("attendees_status".intern(), 3),
    COLUMN_CALENDAR("calendar".intern(), 4),
    COLUMN_DESCRIPTION("description".intern(), 5),
    COLUMN_DTEND("dtend".intern(), 6),
    COLUMN_DTEND_MILLIS("dtend_millis".intern(), 7),
    COLUMN_DTSTART("dtstart".intern(), 8),
    COLUMN_DTSTART_MILLIS("dtstart_millis".intern(), 9),
    COLUMN_FULLDAY("fullday".intern(), 10),
    COLUMN_LOCATION("location".intern(), 11),
    COLUMN_ORGANIZER("organizer".intern(), 12),
    COLUMN_OWNER("owner".intern(), 13),
    COLUMN_RECURRENCE("recurrence".intern(), 14),
    COLUMN_REMINDERS("reminders".intern(), 15),
    COLUMN_STATUS("status".intern(), 16),
    COLUMN_SUMMARY("summary".intern(), 17),
    COLUMN_TRANSP("transp".intern(), 18),
    COLUMN_TZ("tz".intern(), 19),
    COLUMN_UID("uid".intern(), 20),
    COLUMN_UPDATED("updated".intern(), 21),
    COLUMN_DAY_IN_MILLIS("day_in_millis".intern(), 22),
    COLUMN_DURATION("duration".intern(), 23),
    COLUMN_CREATED("created".intern(), 24),
    COLUMN_TEMPORARY("temporary".intern(), 25),
    COLUMN_MORE24("more24".intern(), 26),
    /**
     * This line and the next pass their literal without intern(). A string literal is already
     * interned, so getName() still returns the same shared string as the other constants do.
     */
    COLUMN_RECURRENCE_END("recurrence_end", 27),
    COLUMN_DELETED("deleted", 28);

    /**
     * The SQL column name, assigned only by the constructor.
     */
    private String column;
    /**
     * The column position: 0 for _id, and for every other column also its 1-based bind position in
     * getInsertQuery.
     */
    private int index;

    TableEvents(String newColumn, int columnIndex){
        column = newColumn;
        index = columnIndex;
    }
    static public final String TABLE_NAME = "events";

    /**
     * Returns one string holding three semicolon-separated statements: the table, then an index on
     * day_in_millis and an index on duration. UNIQUE(uid) ON CONFLICT REPLACE means a new row with
     * an existing uid removes the old row, so the event gets a fresh _id. Columns that are NOT
     * NULL without a DEFAULT (dtstart, dtend, their millis forms, tz, uid and recurrence_end) must
     * always be given a value.
     */
    public static String createTableQuery(){
        final String SQL_CREATE_TABLE = "CREATE TABLE if not exists " + TABLE_NAME + " ('"+COLUMN_ID.getName()+"' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "'" + COLUMN_ACTION.getName() + "' VARCHAR(20), " +
                "'" + COLUMN_ATTENDEES.getName() + "' TEXT, " +
                "'" + COLUMN_ATTENDEES_STATUS.getName() + "' VARCHAR(50), " +
                "'" + COLUMN_CALENDAR.getName() + "' TEXT, " +
                "'" + COLUMN_DESCRIPTION.getName() + "' TEXT, " +
                "'" + COLUMN_DTEND.getName() + "' VARCHAR(50) NOT NULL," +
                "'" + COLUMN_DTEND_MILLIS.getName() + "' LONG NOT NULL, " +
                "'" + COLUMN_DTSTART.getName() + "' VARCHAR(50) NOT NULL, " +
                "'" + COLUMN_DTSTART_MILLIS.getName() + "' LONG NOT NULL," +
                "'" + COLUMN_FULLDAY.getName() + "' INTEGER NOT NULL DEFAULT(0), " +
                "'" + COLUMN_LOCATION.getName() + "' TEXT, " +
                "'" + COLUMN_ORGANIZER.getName() + "' TEXT, " +
                "'" + COLUMN_OWNER.getName() + "' TEXT, " +
                "'" + COLUMN_RECURRENCE.getName() + "' TEXT, " +
                "'" + COLUMN_REMINDERS.getName() + "' TEXT, " +
                "'" + COLUMN_STATUS.getName() + "' TEXT, " +
                "'" + COLUMN_SUMMARY.getName() + "' VARCHAR(255), " +
                "'" + COLUMN_TRANSP.getName() + "' VARCHAR(50), " +
                "'" + COLUMN_TZ.getName() + "' VARCHAR(50) NOT NULL, " +
                "'" + COLUMN_UID.getName() + "' TEXT NOT NULL, " +
                "'" + COLUMN_UPDATED.getName() + "' LONG, " +
                "'" + COLUMN_DAY_IN_MILLIS.getName() + "' LONG,"+
                "'" + COLUMN_DURATION.getName() + "' INTEGER NOT NULL DEFAULT(0), " +
                "'" + COLUMN_CREATED.getName() + "' LONG, " +
                "'" + COLUMN_TEMPORARY.getName() + "' INTEGER NOT NULL DEFAULT(0), " +
                "'" + COLUMN_MORE24.getName() + "' INTEGER NOT NULL DEFAULT(0), " +
                "'" + COLUMN_RECURRENCE_END.getName() + "' LONG NOT NULL, " +
                "'" + COLUMN_DELETED.getName() + "' INT NOT NULL DEFAULT(0), " +
                "UNIQUE ('" + COLUMN_UID.getName() + "') ON CONFLICT REPLACE);"+
                "CREATE INDEX day_in_millis_Index ON "+ TABLE_NAME+"("+COLUMN_DAY_IN_MILLIS.getName()+");"+
                "CREATE INDEX duration_Index ON "+ TABLE_NAME+"("+COLUMN_DURATION.getName()+");";
        return SQL_CREATE_TABLE;
    }

    /**
     * Returns the SQL column name, for example "dtstart_millis" for COLUMN_DTSTART_MILLIS.
     */
    public String getName(){
        return column;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Builds the 28-column upsert with one ? per column. For example, uid is 20th in the list, so
     * it binds at parameter 20, which matches COLUMN_UID.getIndex(). Under OR REPLACE, a null
     * bound to fullday, duration, temporary, more24 or deleted is stored as that column's DEFAULT
     * 0. A null bound to a NOT NULL column that has no default aborts the insert.
     */
    public static String getInsertQuery(){
        String INSERT_IF_NOT_EXIST = "INSERT OR REPLACE into "+TABLE_NAME+" ("+COLUMN_ACTION.getName()+", "+
                COLUMN_ATTENDEES.getName()+", " +
                COLUMN_ATTENDEES_STATUS.getName()+", " +
                COLUMN_CALENDAR.getName()+", " +
                COLUMN_DESCRIPTION.getName()+", " +
                COLUMN_DTEND.getName()+", " +
                COLUMN_DTEND_MILLIS.getName()+", " +
                COLUMN_DTSTART.getName()+", " +
                COLUMN_DTSTART_MILLIS.getName()+"," +
                COLUMN_FULLDAY.getName()+", " +
                COLUMN_LOCATION.getName()+", " +
                COLUMN_ORGANIZER.getName()+", " +
                COLUMN_OWNER.getName()+", " +
                COLUMN_RECURRENCE.getName()+", " +
                COLUMN_REMINDERS.getName()+", " +
                COLUMN_STATUS.getName()+", " +
                COLUMN_SUMMARY.getName()+", " +
                COLUMN_TRANSP.getName()+", " +
                COLUMN_TZ.getName()+", " +
                COLUMN_UID.getName()+", " +
                COLUMN_UPDATED.getName()+", " +
                COLUMN_DAY_IN_MILLIS.getName()+ ", " +
                COLUMN_DURATION.getName()+ ", " +
                COLUMN_CREATED.getName()+", " +
                COLUMN_TEMPORARY.getName() + ", " +
                COLUMN_MORE24.getName() + ", " +
                COLUMN_RECURRENCE_END.getName() + ", " +
                COLUMN_DELETED.getName() +
                ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?)";
        return INSERT_IF_NOT_EXIST;
    }
}
