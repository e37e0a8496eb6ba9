/*
 * Record of a pending offline operation, read from one cursor row: the uid of the affected row,
 * the name of its table, and the Task to replay, looked up by name through Task.findTaskByName.
 */
package ru.pelraro.calendar.entities;

import android.database.Cursor;

import ru.pelraro.calendar.enums.TableOffline;
import ru.pelraro.calendar.enums.Task;

public class OfflineEntity extends BaseEntity {

    private String table;

    private Task task;

    public OfflineEntity() {
    }

    /**
     * uid and table use getColumnIndex, which returns -1 for an absent column. The task column
     * must exist, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public OfflineEntity(Cursor cursor) {
        this.setUid(cursor.getString(cursor.getColumnIndex(TableOffline.COLUMN_UID.getColumnName())));
        this.setTable(cursor.getString(cursor.getColumnIndex(TableOffline.COLUMN_TABLE.getColumnName())));

        String taskName = cursor.getString(cursor.getColumnIndexOrThrow(TableOffline.COLUMN_TASK.getColumnName()));
        this.setTask(Task.findTaskByName(taskName));
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }
}
