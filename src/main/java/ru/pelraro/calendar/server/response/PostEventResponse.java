package ru.pelraro.calendar.server.response;

import ru.pelraro.calendar.entities.Event;

/**
 * The event the server stored, under "data" (POST and PUT event).
 */
public class PostEventResponse extends AbstractResponse {

    private Event data;

    public Event getData() {
        return data;
    }

    public void setData(Event data) {
        this.data = data;
    }
}
