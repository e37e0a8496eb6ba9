/*
 * Mutable carrier that pairs an entity with the SqliteTask applied to it, a temporary uid and a
 * uid, plus a flag about removal in a parent table. It has only getters and setters, so each field
 * stays null or false until a caller sets it.
 */
package ru.pelraro.calendar.entities;

import ru.pelraro.calendar.enums.SqliteTask;

public class HttpResultInfo {

    private SqliteTask task;

    private BaseEntity entity;

    private String tempUid;

    private String uid;

    private boolean isNeedRemoveInParentTable;

    public BaseEntity getEntity() {
        return entity;
    }

    public void setEntity(BaseEntity entity) {
        this.entity = entity;
    }

    public SqliteTask getTask() {
        return task;
    }

    public void setTask(SqliteTask task) {
        this.task = task;
    }

    public boolean isNeedRemoveInParentTable() {
        return isNeedRemoveInParentTable;
    }

    public void setNeedRemoveInParentTable(boolean isNeedRemoveInParentTable) {
        this.isNeedRemoveInParentTable = isNeedRemoveInParentTable;
    }

    public String getTempUid() {
        return tempUid;
    }

    public void setTempUid(String tempUid) {
        this.tempUid = tempUid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
