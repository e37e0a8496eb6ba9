/*
 * Callback without arguments that signals a background task has completed.
 */
package ru.pelraro.calendar.tasks;

public interface OnBackgroundTaskListener {

    void onBackgroundTaskCompleted();
}
