/*
 * Single callback, onEventClick, which receives an Event object.
 */
package ru.pelraro.calendar.listeners;

import ru.pelraro.calendar.entities.Event;

public interface OnEventClickListener {
    void onEventClick(Event event);
}
