/*
 * Defines the offline table of (uid, tablename, task) rows. Positions 0 to 3 match the CREATE
 * TABLE column order, and positions 1 to 3 are also the bind positions in getInsertQuery.
 */
package ru.pelraro.calendar.enums;

public enum  TableOffline {
    COLUMN_ID("_id".intern(),0),
    COLUMN_UID("uid".intern(),1),
    COLUMN_TABLE("tablename".intern(),2),
    COLUMN_TASK("task".intern(),3);

    static public final String TABLE_NAME = "offline".intern();
    private String column;
    private int index;


    TableOffline(String newColumn, int index){
        column = newColumn;
        this.index = index;
    }

    /**
     * All three data columns are NOT NULL. UNIQUE(uid) ON CONFLICT REPLACE keeps at most one row
     * per uid, and the newest insert wins.
     */
    public static String createTableQuery(){
        return "CREATE TABLE if not exists "+TABLE_NAME+" ('"+ COLUMN_ID.getColumnName()+"' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "'" + COLUMN_UID.getColumnName()+ "' TEXT NOT NULL, " +
                "'" + COLUMN_TABLE.getColumnName()+ "' VARCHAR(20) NOT NULL, " +
                "'" + COLUMN_TASK.getColumnName()+ "' VARCHAR(20) NOT NULL, " +
                "UNIQUE ('" + COLUMN_UID.getColumnName() + "') ON CONFLICT REPLACE);";
    }
    public static String getInsertQuery(){
        String INSERT_IF_NOT_EXIST = "INSERT OR REPLACE into " + TABLE_NAME+ " (" +
                TableOffline.COLUMN_UID.getColumnName() + "," +
                COLUMN_TABLE.getColumnName() + "," +
                COLUMN_TASK.getColumnName() +
                ") values(?,?,?)";
        return INSERT_IF_NOT_EXIST;
    }

    public String getColumnName(){
        return column;
    }
    public int getIndex(){
        return index;
    }
}
