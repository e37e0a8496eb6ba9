package ru.pelraro.calendar.enums;

public enum TableTodo {
    COLUMN_ID("_id".intern(), 0),
    COLUMN_DESCRIPTION("description".intern(), 1),
    COLUMN_DTEND("dtend".intern(), 2),
    COLUMN_DAY_IN_MILLIS("day_in_millis".intern(), 3),
    COLUMN_LOCATION("location".intern(), 4),
    COLUMN_STATUS("status".intern(), 5),
    COLUMN_SUMMARY("summary".intern(), 6),
    /**
     * Here the column is named tz_name, unlike the tz column of the events table.
     */
    COLUMN_TZ("tz_name".intern(), 7),
    COLUMN_UID("uid".intern(), 8),
    COLUMN_UPDATED("updated".intern(), 9),
    COLUMN_CREATED("created".intern(), 10),
    COLUMN_DELETED("deleted".intern(), 11);

    private String column;
    private int index;

    TableTodo(String newColumn, int columnIndex){
        column = newColumn;
        index = columnIndex;
    }

    static public final String TABLE_NAME = "todo";


    /**
     * Eleven columns and eleven placeholders; for example, uid binds at parameter 8, which is
     * COLUMN_UID.getIndex(). A row whose uid already exists replaces the old row instead of being
     * added.
     */
    public static String getInsertQuery(){

        String INSERT_IF_NOT_EXIST = "INSERT OR REPLACE into "+TABLE_NAME+" ("+
                COLUMN_DESCRIPTION.getName()+ ", " +
                COLUMN_DTEND.getName()+ ", " +
                COLUMN_DAY_IN_MILLIS.getName()+ ", " +
                COLUMN_LOCATION.getName()+ ", " +
                COLUMN_STATUS.getName()+ "," +
                COLUMN_SUMMARY.getName()+ "," +
                COLUMN_TZ.getName()+ "," +
                COLUMN_UID.getName()+ "," +
                COLUMN_UPDATED.getName()+ "," +
                COLUMN_CREATED.getName()+ ", " +
                COLUMN_DELETED.getName() +
                ") values(?, ?, ?, ?, ?, ?, ?,?,?,?, ?)";
        return INSERT_IF_NOT_EXIST;
    }

    /**
     * Returns two semicolon-separated statements: the table and an index on day_in_millis. status
     * and uid are NOT NULL without defaults, and deleted takes 0 when omitted.
     */
    public static String createTableQuery(){
       return "CREATE TABLE if not exists " + TABLE_NAME + " ('"+ COLUMN_ID.getName()+"' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "'" + COLUMN_DESCRIPTION.getName() + "' TEXT, " +
                "'" + COLUMN_DTEND.getName() + "' VARCHAR(30)," +
                "'" + COLUMN_DAY_IN_MILLIS.getName() + "' LONG ," +
                "'" + COLUMN_LOCATION.getName() + "' TEXT, " +
                "'" + COLUMN_STATUS.getName() + "' VARCHAR(30) NOT NULL, " +
                "'" + COLUMN_SUMMARY.getName() + "' VARCHAR(255), " +
                "'" + COLUMN_TZ.getName() + "' VARCHAR(30), " +
                "'" + COLUMN_UID.getName() + "' TEXT NOT NULL, " +
                "'" + COLUMN_UPDATED.getName() + "' LONG, " +
                "'" + COLUMN_CREATED.getName() + "' LONG, " +
                "'" + COLUMN_DELETED.getName() + "' INT NOT NULL DEFAULT(0), " +
                "UNIQUE ('" + COLUMN_UID.getName() + "') ON CONFLICT REPLACE);" +
                "CREATE INDEX day_in_millis_Index ON " + TABLE_NAME + "(" + COLUMN_DAY_IN_MILLIS.getName() + ");";
    }

    public String getName(){
        return column;
    }

    /**
     * 0 for _id; for every other column, also its parameter position in getInsertQuery.
     */
    public int getIndex() {
        return index;
    }


}
