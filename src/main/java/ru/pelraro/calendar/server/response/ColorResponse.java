/*
 * Colour list from the "data" of a GET color reply; check the inherited status before using it.
 */
package ru.pelraro.calendar.server.response;

import java.util.List;

import ru.pelraro.calendar.entities.Color;

/**
 * Calendar colours under "data" (GET color).
 */
public class ColorResponse extends AbstractResponse {

    private List<Color> data;

    public List<Color> getData() {
        return data;
    }

    public void setData(List<Color> data) {
        this.data = data;
    }
}
