/*
 * Bundles a task, the entity it acts on and an optional listener into one request. It also holds
 * the entity that the request produces once setResultEntity is called; until then getResultEntity
 * returns null.
 */
package ru.pelraro.calendar.entities;

import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;

public class SaveEntityRequest {

    private final Task mTask;
    private final BaseEntity mEntity;
    private final OnOfflineTaskListener mListener;
    private BaseEntity mResultEntity;

    public SaveEntityRequest(Task task, BaseEntity entity, OnOfflineTaskListener listener) {
        this.mTask = task;
        this.mEntity = entity;
        this.mListener = listener;

        // Fails at construction so that every instance has both a task and an entity; only the
        // listener may be null.
        if (mTask == null || mEntity == null) {
            throw new IllegalArgumentException("BaseEntity or HttpTask cannot be null!");
        }
    }

    public Task getTask() {
        return mTask;
    }

    public BaseEntity getEntity() {
        return mEntity;
    }

    public OnOfflineTaskListener getListener() {
        return mListener;
    }

    public BaseEntity getResultEntity() {
        return mResultEntity;
    }

    public void setResultEntity(BaseEntity result) {
        this.mResultEntity = result;
    }
}
