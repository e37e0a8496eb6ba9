/*
 * Single callback, onDoneNeeded, with no arguments and no result.
 */
package ru.pelraro.calendar.listeners;

public interface OnActionbarNeedDoneListener {
    void onDoneNeeded();
}
