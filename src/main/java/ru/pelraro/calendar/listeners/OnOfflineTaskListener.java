/*
 * Single callback passing a Task together with the BaseEntity it concerns.
 */
package ru.pelraro.calendar.listeners;

import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.enums.Task;

public interface OnOfflineTaskListener {
    void onOfflineTaskProcessed(Task task, BaseEntity entity);
}
