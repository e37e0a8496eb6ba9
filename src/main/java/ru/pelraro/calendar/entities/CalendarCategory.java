/*
 * Holds one category as a name and a title. Jackson maps the JSON keys "name" and "title" onto the
 * fields and skips unknown keys, and @Expose marks both fields for Gson.
 */
package ru.pelraro.calendar.entities;

import com.google.gson.annotations.Expose;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A calendar category of the server: its name and its title to show.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarCategory extends BaseEntity {

    @Expose
    @JsonProperty("name")
    private String name;

    @Expose
    @JsonProperty("title")
    private String title;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
