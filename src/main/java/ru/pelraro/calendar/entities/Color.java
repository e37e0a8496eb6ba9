package ru.pelraro.calendar.entities;

import com.google.gson.annotations.Expose;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A calendar colour: the server's id (calendars point at it) and its "#RRGGBB" value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Color extends BaseEntity {

    @Expose
    @JsonProperty("id")
    private int id;

    @Expose
    @JsonProperty("color")
    private String color;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
