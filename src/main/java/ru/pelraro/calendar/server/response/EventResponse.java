/*
 * Event list from the "data" of a GET event reply; check the inherited status before using it.
 */
package ru.pelraro.calendar.server.response;

import java.util.List;

import ru.pelraro.calendar.entities.Event;

/**
 * Events under "data" (GET event).
 */
public class EventResponse extends AbstractResponse {

    private List<Event> data;

    public List<Event> getData() {
        return data;
    }

    public void setData(List<Event> data) {
        this.data = data;
    }
}
