/*
 * Callback a container invokes after it changes, passing one of these ids.
 */
package ru.pelraro.calendar.utils.container;

public interface OnContainerUpdateListener {
    int ID_MAIN_CONTAINER = 0;
    int ID_DAY_AGENDA_CONTAINER = 2;
    int ID_TASK_CONTAINER = 3;

    void onContainerUpdated(int id);
}
