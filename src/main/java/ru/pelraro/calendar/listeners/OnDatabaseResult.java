/*
 * Single callback, onFinished, with no arguments and no result value.
 */
package ru.pelraro.calendar.listeners;

public interface OnDatabaseResult {
	void onFinished();
}
