package ru.pelraro.calendar.server.response;

import ru.pelraro.calendar.entities.Calendar;

/**
 * The calendar the server stored, under "data" (POST and PUT calendar).
 */
public class PostCalendarResponse extends AbstractResponse {

    private Calendar data;

    public Calendar getData() {
        return data;
    }

    public void setData(Calendar data) {
        this.data = data;
    }
}
