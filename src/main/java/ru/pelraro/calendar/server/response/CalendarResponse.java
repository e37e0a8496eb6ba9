/*
 * Calendar list from the "data" of a GET calendar reply; check the inherited status before using
 * it.
 */
package ru.pelraro.calendar.server.response;

import java.util.List;

import ru.pelraro.calendar.entities.Calendar;

/**
 * Calendars under "data" (GET calendar).
 */
public class CalendarResponse extends AbstractResponse {

    private List<Calendar> data;

    public List<Calendar> getData() {
        return data;
    }

    public void setData(List<Calendar> data) {
        this.data = data;
    }
}
