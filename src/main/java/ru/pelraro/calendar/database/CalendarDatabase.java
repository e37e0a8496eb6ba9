package ru.pelraro.calendar.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Pair;

import java.util.List;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.TableAddressBook;
import ru.pelraro.calendar.enums.TableCalendar;
import ru.pelraro.calendar.enums.TableCalendarCategory;
import ru.pelraro.calendar.enums.TableColor;
import ru.pelraro.calendar.enums.TableDisabledCalendars;
import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.enums.TableInvitation;
import ru.pelraro.calendar.enums.TableOffline;
import ru.pelraro.calendar.enums.TableTodo;
import ru.pelraro.calendar.enums.TableUids;
import ru.pelraro.calendar.enums.TableUser;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.log.L;

public final class CalendarDatabase {

    public static final String DATABASE = "calendar.db";

    /**
     * The IF EXISTS prefix lets onUpgrade run even when a table was never created.
     */
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
    /**
     * Raising this number makes existing installs run onUpgrade, which empties every table.
     */
    private static final int DATABASE_VERSION = 9;
    /**
     * Set by openDatabase. It stays null if the first open fails, so every query and write method
     * depends on a successful open.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    /**
     * Only builds the helper. The database file is not opened or created until openDatabase runs.
     */
    public CalendarDatabase(Context ctx) {
        mDbHelper = new DatabaseHelper(null, DATABASE_VERSION, ctx);
    }

    /**
     * Passes the pair's values to StringUtil.getFormattedString in the order first.second,
     * first.first, second.first, second.second. For ((10,20),(30,40)) the arguments are 20, 10,
     * 30, 40. A null pair returns the query unchanged.
     */
    public static String getQueryByPair(Pair<Pair<Long, Long>, Pair<Long, Long>> pair, String query) {
        return pair != null ? StringUtil.getFormattedString(query, pair.first.second, pair.first.first, pair.second.first, pair.second.second) : query;
    }

    /**
     * Empties ten data tables without dropping them. Because clearTable swallows SQLException, one
     * failing table does not stop the rest. enabled_calendars is left for clearSettings.
     */
    public static void clearDatabase() {
        L.verbose("CLEAR TABLES");
        CalendarDatabase db = CalendarApplication.openDatabase();
        db.clearTable("addressBook");
        db.clearTable("calendars");
        db.clearTable("events");
        db.clearTable("todo");
        db.clearTable("colors");
        db.clearTable("calendar_category");
        db.clearTable(TableUser.TABLE_NAME);
        db.clearTable("uids");
        db.clearTable(TableInvitation.TABLE_NAME);
        db.clearTable(TableOffline.TABLE_NAME);
    }

    /**
     * Removes every row of enabled_calendars, which re-enables all calendars, since
     * setCalendarEnabled stores disabled uids there.
     */
    public static void clearSettings() {
        CalendarApplication.openDatabase().clearTable("enabled_calendars");
    }

    /**
     * Opens or creates the file, and runs onCreate or onUpgrade when needed. A SQLiteException is
     * logged and reported to the crash reporter instead of being thrown, and mDb keeps its
     * previous value.
     */
    public void openDatabase() {
        try {
            mDb = mDbHelper.getWritableDatabase();
        } catch (SQLiteException ed) {
            L.verbose("Failed to open database", ed);
            CalendarApplication.CrashReporter.sendException(ed);
        }
    }

    /**
     * Returns every row and column of the table; the caller owns the cursor and must close it.
     */
    public Cursor getCursorByTable(String name) {
        Cursor feed = mDb.query(name, null, null, null, null, null, null);
        return feed;
    }

    /**
     * Deletes every row. An SQLException is only logged, and the result is true in every case.
     */
    public boolean clearTable(String tableName) {
        try {
            mDb.execSQL("delete from " + tableName);
        } catch (SQLException ex) {
            L.verbose("Failed to clear table " + tableName, ex);
        }
        return true;
    }

    /**
     * The where text is used as raw SQL with no bound arguments, and a null where deletes all
     * rows. Returns true only when at least one row was removed.
     */
    public boolean deleteEntityFromTable(String tableName, String where) {
        L.verbose("deleteEntityFromTable. Table : [%s], Where : [%s]", tableName, where);
        return mDb.delete(tableName, where, null) > 0;
    }

    /**
     * On a constraint conflict the existing row is replaced. insertWithOnConflict returns -1 on
     * error, so the method returns true only for a row id above 0.
     */
    public boolean insertEntity(String tableName, ContentValues values) throws SQLException {
        return mDb.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
    }

    /**
     * Turns on write-ahead logging. It does nothing while mDb is null, so it has to follow
     * openDatabase.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void useAllFeaturesApi11() {
        if (mDb != null) {
            mDb.enableWriteAheadLogging();
        }
    }

    /**
     * Binds and executes one compiled statement per entity inside a single transaction, so the
     * rows commit together. An exception at any entity is printed and swallowed.
     * setTransactionSuccessful is then skipped, every row rolls back, and the caller sees no
     * exception.
     */
    public <T extends BaseEntity> void bulkInsert(List<T> entities, SqliteTask task) throws SQLException {
        SQLiteStatement statement = null;
        try {
            // On OS 3.0 and later a non-exclusive transaction is used; older versions fall back to
            // a plain exclusive one.
            if (OSSystemHelper.OS_VERSION >= OSSystemHelper.OsVersion.OS_3_0.getIntVersion()) {
                mDb.beginTransactionNonExclusive();
            } else {
                mDb.beginTransaction();
            }

            // task.getTarget() supplies the SQL text. The one statement is reused for every
            // entity.
            statement = mDb.compileStatement(task.getTarget());

            for (T entity : entities) {
                SqlInsertHelper.bindInsertEntity(statement, entity, task);
                statement.execute();
            }
            mDb.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Ending the transaction commits only if setTransactionSuccessful was reached;
            // otherwise it rolls back.
            mDb.endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Uses the same transaction pattern as bulkInsert for a single entity, but a failure is also
     * sent to the crash reporter before it is swallowed.
     */
    public <T extends BaseEntity> void insert(T entity, SqliteTask task) throws SQLException {
        SQLiteStatement statement = null;
        try {
            if (OSSystemHelper.OS_VERSION >= OSSystemHelper.OsVersion.OS_3_0.getIntVersion()) {
                mDb.beginTransactionNonExclusive();
            } else {
                mDb.beginTransaction();
            }

            statement = mDb.compileStatement(task.getTarget());
            SqlInsertHelper.bindInsertEntity(statement, entity, task);
            statement.execute();

            mDb.setTransactionSuccessful();
        } catch (Exception ex) {
            CalendarApplication.CrashReporter.sendException(ex);
            ex.printStackTrace();
        } finally {
            mDb.endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Runs SQL with no bound arguments; the caller must close the returned cursor.
     */
    public Cursor query(String raw) {
        Cursor feed = mDb.rawQuery(raw, null);
        return feed;
    }

    /**
     * The values in args fill the ? placeholders in order, so they stay out of the SQL text.
     */
    public Cursor query(String sql, String[] args) {
        Cursor feed = mDb.rawQuery(sql, args);
        return feed;
    }

    /**
     * Unlike clearTable, this lets an SQLException from bad SQL reach the caller.
     */
    public void executeSql(String sql) {
        mDb.execSQL(sql);
    }

    /**
     * Disabling inserts the uid and enabling removes it. enabled_calendars therefore holds
     * disabled uids, which matches the NOT IN filter in getEnabledCalendarsCursor.
     */
    public void setCalendarEnabled(String uid, boolean enable) {
        if (!enable) {
            final ContentValues values = new ContentValues();
            values.put(TableDisabledCalendars.COLUMN_UID.getName(), uid);
            mDb.insert("enabled_calendars", null, values);
        } else {
            mDb.delete("enabled_calendars",
                    TableDisabledCalendars.COLUMN_UID.getName() + "=?",
                    new String[]{uid});
        }
    }

    /**
     * Removes calendars whose deleted flag is 1, the second step after setCalendarDeleted.
     */
    public void clearDeletedCalendars() {
        mDb.delete("calendars", TableCalendar.COLUMN_DELETED.getName() + "=?", new String[]{"1"});
    }

    /**
     * Soft delete: sets deleted to 1 and updated to the current time in whole seconds, so 12345678
     * ms becomes 12345. The row stays until clearDeletedCalendars runs.
     */
    public void setCalendarDeleted(String uid) {
        final ContentValues values = new ContentValues();
        values.put(TableCalendar.COLUMN_DELETED.getName(), 1);
        values.put(TableCalendar.COLUMN_UPDATED.getName(), System.currentTimeMillis() / 1000);
        mDb.update("calendars", values, TableCalendar.COLUMN_UID.getName() + "=?", new String[]{uid});
    }

    /**
     * Flags every event whose calendar column equals uid. The calendar row itself is not changed.
     */
    public void deleteCalendarEvents(String uid) {
        final ContentValues values = new ContentValues();
        values.put(TableEvents.COLUMN_DELETED.getName(), 1);
        values.put(TableEvents.COLUMN_UPDATED.getName(), System.currentTimeMillis() / 1000);
        mDb.update("events", values, TableEvents.COLUMN_CALENDAR.getName() + "=?", new String[]{uid});
    }

    /**
     * Flags the one event with this uid, using the same flag and seconds timestamp as
     * setCalendarDeleted.
     */
    public void setEventDeleted(String uid) {
        final ContentValues values = new ContentValues();
        values.put(TableEvents.COLUMN_DELETED.getName(), 1);
        values.put(TableEvents.COLUMN_UPDATED.getName(), System.currentTimeMillis() / 1000);
        mDb.update("events", values, TableEvents.COLUMN_UID.getName() + "=?", new String[]{uid});
    }

    /**
     * Also removes events flagged by deleteCalendarEvents.
     */
    public void clearDeletedEvents() {
        mDb.delete("events", TableEvents.COLUMN_DELETED.getName() + "=?", new String[]{"1"});
    }

    public void setTodoDeleted(String uid) {
        final ContentValues values = new ContentValues();
        values.put(TableTodo.COLUMN_DELETED.getName(), 1);
        values.put(TableTodo.COLUMN_UPDATED.getName(), System.currentTimeMillis() / 1000);
        mDb.update("todo", values, TableTodo.COLUMN_UID.getName() + "=?", new String[]{uid});
    }

    public void clearDeletedTodo() {
        mDb.delete("todo", TableTodo.COLUMN_DELETED.getName() + "=?", new String[]{"1"});
    }

    /**
     * The join through calendars to colors gives the event its calendar's color as color_value. An
     * event whose calendar or color row is missing is not found, and null is returned. The cursor
     * is closed in finally, so Event must read all it needs in its constructor.
     */
    public Event getEventByUid(String eventUid) {
        final String eventQuery = "SELECT events.*, colors.color AS color_value FROM events, calendars, colors WHERE events.calendar = calendars.uid AND calendars.color=colors.id AND events.uid=?";
        // String.valueOf turns a null uid into the text "null", which is bound as an ordinary
        // string.
        final Cursor event = query(eventQuery, new String[]{String.valueOf(eventUid)});
        try {
            if (!event.moveToFirst()) {
                return null;
            }
            return new Event(event);
        } finally {
            event.close();
        }
    }

    public Todo getTodoByUid(String todoUid) {
        final String todoQuery = "SELECT * FROM todo WHERE uid=?";
        final Cursor todo = query(todoQuery, new String[]{String.valueOf(todoUid)});
        try {
            if (!todo.moveToFirst()) {
                return null;
            }
            return new Todo(todo);
        } finally {
            todo.close();
        }
    }

    /**
     * Returns a Calendar built only from the uid and color columns, and only when the event's
     * calendar has category 'shared'. Any other event, or an unknown uid, yields null.
     */
    public Calendar getSharedCalendarByEventUid(String uid) {
        String sharedCalendar = "SELECT calendars.uid, colors.color FROM calendars, colors, events WHERE events.uid=? AND events.calendar=calendars.uid AND calendars.color=colors.id AND category = 'shared'";
        Cursor cursor = query(sharedCalendar, new String[]{String.valueOf(uid)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Calendar(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Lists calendars that are not disabled, together with their color. With isReadOnly true,
     * calendars with access read-only, no-access, free-busy or invite are excluded; otherwise only
     * read-only ones are. The caller must close the cursor.
     */
    public Cursor getEnabledCalendarsCursor(boolean isReadOnly) {
        final String query =
                isReadOnly
                ? "SELECT calendars._id, uid, access, summary, colors.color as color_value FROM calendars, colors WHERE calendars.color=colors.id AND calendars.uid not in (select uid from enabled_calendars) and access NOT IN ('read-only', 'no-access', 'free-busy', 'invite')"
                :"SELECT calendars._id, uid, access, summary, colors.color as color_value FROM calendars, colors WHERE calendars.color=colors.id AND calendars.uid not in (select uid from enabled_calendars) and access != 'read-only'";
        return query(query);
    }

    /**
     * Returns the whole calendar row plus its color as color_value, or null if the uid or its
     * color row is missing.
     */
    public Calendar getCalendarByUid(String uid) {
        final String calendarQuery = "SELECT calendars.*, colors.color as color_value FROM calendars, colors WHERE calendars.uid=? AND calendars.color=colors.id";
        final Cursor calendar = query(calendarQuery, new String[]{String.valueOf(uid)});
        try {
            if (!calendar.moveToFirst()) {
                return null;
            }
            return new Calendar(calendar);
        } finally {
            calendar.close();
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(SQLiteDatabase.CursorFactory cursorFactory, final int version, Context ctx) {
            super(ctx, DATABASE, cursorFactory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the eleven tables from the queries supplied by each table enum.
            db.execSQL(TableColor.createTableQuery());
            db.execSQL(TableCalendarCategory.createTableQuery());
            db.execSQL(TableCalendar.createTableQuery());
            db.execSQL(TableEvents.createTableQuery());
            db.execSQL(TableUser.createTableQuery());
            db.execSQL(TableTodo.createTableQuery());
            db.execSQL(TableInvitation.createTableQuery());
            db.execSQL(TableOffline.createTableQuery());
            db.execSQL(TableAddressBook.createTableQuery());
            db.execSQL(TableUids.createTableQuery());
            db.execSQL(TableDisabledCalendars.createTableQuery());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Drops all eleven tables, including the disabled-calendar settings, without
            // consulting oldVersion or newVersion, and then recreates them empty through onCreate.
            db.execSQL(DROP_TABLE + "colors;");
            db.execSQL(DROP_TABLE + "calendar_category;");
            db.execSQL(DROP_TABLE + "calendars;");
            db.execSQL(DROP_TABLE + "events;");
            db.execSQL(DROP_TABLE + TableUser.TABLE_NAME + ";");
            db.execSQL(DROP_TABLE + "todo;");
            db.execSQL(DROP_TABLE + TableInvitation.TABLE_NAME + ";");
            db.execSQL(DROP_TABLE + TableOffline.TABLE_NAME + ";");
            db.execSQL(DROP_TABLE + "addressBook;");
            db.execSQL(DROP_TABLE + "uids;");
            db.execSQL(DROP_TABLE + "enabled_calendars;");
            onCreate(db);
        }
    }
}
