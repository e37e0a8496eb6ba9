/*
 * Single callback, onListEmpty, with no arguments and no result.
 */
package ru.pelraro.calendar.listeners;

public interface OnTaskListEmptyListener {
	public void onListEmpty();
}
