/*
 * Bulk-inserts a list of entities with a given SQLite task on whatever thread runs it, then
 * reports that task as finished to the listener, if one was given.
 */
package ru.pelraro.calendar.tasks;

import java.util.List;

import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.enums.SqliteTask;

public class BackgroundAsyncSqlObject<T extends BaseEntity> implements Runnable {

    private List<T> mEntities;
    private CalendarDatabase mDatabase;
    private SqliteTask mTask;
    private AsyncExecutor.SQLiteOperationListener mListener;

    public BackgroundAsyncSqlObject(final AsyncExecutor.SQLiteOperationListener listener, final List<T> entities,
            final CalendarDatabase database, final SqliteTask task) {
        this.mListener = listener;
        this.mEntities = entities;
        this.mDatabase = database;
        this.mTask = task;
    }

    @Override
    public void run() {
        mDatabase.bulkInsert(mEntities, mTask);

        // The listener is called only after bulkInsert returns, and a null listener is allowed.
        if (mListener != null) {
            mListener.onSQLiteOperationFinished(mTask);
        }
    }

}
