/*
 * Holds the calendar categories parsed from a reply's data field, alongside whatever the reply
 * fields of AbstractResponse provide.
 */
package ru.pelraro.calendar.server.response;

import java.util.List;

import ru.pelraro.calendar.entities.CalendarCategory;

/**
 * Обертка, предназначенная для парсинга ответа "category"
 */

public class CalendarCategoryResponse extends AbstractResponse {
    private List<CalendarCategory> data;

    public List<CalendarCategory> getData() {
        return data;
    }

    public void setData(List<CalendarCategory> data) {
        this.data = data;
    }
}
