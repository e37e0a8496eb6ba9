/*
 * Reports either a Task with an untyped result Object, or an Exception.
 */
package ru.pelraro.calendar.listeners;

import ru.pelraro.calendar.enums.Task;

public interface OnHttpRequestResult {

    void onRequestCompleted(Task task, Object result);

    void onRequestError(Exception e);
}
