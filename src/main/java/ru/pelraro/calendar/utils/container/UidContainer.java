/*
 * A singleton wrapper over the database table "uids" that records pairs of a temporary uid and its
 * replacement uid, and looks up either side from the other. Both lookups build raw SQL with single
 * quotes doubled, read only the first matching row, and return null when no row matches.
 */
package ru.pelraro.calendar.utils.container;

import android.database.Cursor;

import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.SqlInsertHelper;
import ru.pelraro.calendar.enums.TableUids;
import ru.pelraro.calendar.utils.StringUtil;

public final class UidContainer {

    private static UidContainer instance = null;

    private CalendarDatabase mDatabase;

    private UidContainer(CalendarDatabase database) {
        this.mDatabase = database;
    }

    public static UidContainer getInstance(CalendarDatabase database) {
        synchronized (UidContainer.class) {
            // Only the database passed on the first call is kept; later arguments are ignored.
            if (instance == null) {
                instance = new UidContainer(database);
            }
        }
        return instance;
    }

    public void addReplacedUid(String oldUid, String newUid) {
        mDatabase.insertEntity("uids", SqlInsertHelper.getTempUidValues(oldUid, newUid));
    }

    public String getReplacedUid(String oldUid) {
        String query = StringUtil.getFormattedString("SELECT uid FROM uids WHERE tempUid='%s'", escapeQuotes(oldUid));
        Cursor cursor = mDatabase.query(query);
        String uid = null;
        try {
            // If several rows match, only the first is used.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(TableUids.COLUMN_UID.getColumnName());
                uid = cursor.getString(columnIndex);
            }
        } finally {
            // The cursor is closed in finally, so it is released even when the column lookup
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return uid;
    }

    public String getReplacedTempUid(String uid) {
        String query = StringUtil.getFormattedString("SELECT tempUid FROM uids WHERE uid='%s'", escapeQuotes(uid));
        Cursor cursor = mDatabase.query(query);
        String tempUid = null;
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(TableUids.COLUMN_TEMP_UID.getColumnName());
                tempUid = cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tempUid;
    }

    // Doubles single quotes so the value cannot break out of the SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
