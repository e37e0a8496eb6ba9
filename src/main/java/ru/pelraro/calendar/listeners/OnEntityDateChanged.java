/*
 * Single callback, onDateChanged, with no arguments and no date values.
 */
package ru.pelraro.calendar.listeners;

public interface OnEntityDateChanged {
	void onDateChanged();
}
