/*
 * Builds a background job that prunes the offline task table. For each non-removal offline row
 * whose uid no longer exists in the table that row names, it deletes that uid's non-removal
 * offline rows. It then notifies the listener with null. getRunnable makes a new Runnable on each
 * call and keeps the latest one in mRunnable.
 */
package ru.pelraro.calendar.utils.entity;

import java.util.List;

import android.database.DatabaseUtils;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.OfflineEntity;
import ru.pelraro.calendar.enums.TableOffline;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.log.L;

public final class OfflineCleaner {

    private AsyncExecutor.SQLiteOperationListener mListener;
    private CalendarDatabase mDatabase;
    private Runnable mRunnable;

    public OfflineCleaner(final AsyncExecutor.SQLiteOperationListener listener,
                          final CalendarDatabase database) {
        // A null argument fails here with IllegalArgumentException rather than later inside run.
        if (database == null || listener == null) {
            throw new IllegalArgumentException("Params cannot be null!");
        }
        this.mDatabase = database;
        this.mListener = listener;
    }

    public Runnable getRunnable() {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                String sql = "SELECT * FROM offline WHERE task NOT IN ('REMOVE_EVENT', 'REMOVE_CALENDAR', 'REMOVE_TODO')";
                List<OfflineEntity> entities = CursorParser.getOfflineEntities(mDatabase, sql);
                if (!CollectionUtils.isEmpty(entities)) {
                    removeEntitiesFromOfflineTable(entities);
                }
                // Called even when no rows matched, so the listener hears about every finished
                // run.
                mListener.onSQLiteOperationFinished(null);
            }
        };
        return mRunnable;
    }


    private void removeEntitiesFromOfflineTable(List<OfflineEntity> entities) {
        for (OfflineEntity entity : entities) {
            // sqlEscapeString wraps the uid in single quotes and doubles any inner quote, so both
            // queries below insert it without adding quotes.
            String quotedUid = DatabaseUtils.sqlEscapeString(entity.getUid());
            // entity.getTable() names the table the task refers to; an empty result means that
            // entity is gone.
            boolean empty = CursorParser.isQueryEmpty(StringUtil.getFormattedString("SELECT * FROM %s WHERE uid = %s", entity.getTable(), quotedUid), mDatabase);
            if (empty) {
                L.verbose("Offline. Remove offline task : [%s], uid : [%s]", entity.getTask(), entity.getUid());
                // The condition matches every offline row with this uid except removal tasks, which
                // are kept.
                mDatabase.deleteEntityFromTable(TableOffline.TABLE_NAME, StringUtil.getFormattedString("%s=%s AND task NOT IN ('REMOVE_EVENT', 'REMOVE_CALENDAR', 'REMOVE_TODO')", TableOffline.COLUMN_UID.getColumnName(), quotedUid));
            }
        }
    }

}
