package ru.pelraro.calendar.entities;

import android.database.Cursor;

import com.google.gson.annotations.Expose;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import ru.pelraro.calendar.enums.TableColor;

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

    public Color() {
    }

    /**
     * Reads the current row of a cursor over the colors table.
     */
    public Color(Cursor cursor) {
        color = cursor.getString(cursor.getColumnIndexOrThrow(TableColor.COLUMN_COLOR.getColumnName()));
        id = cursor.getInt(cursor.getColumnIndexOrThrow(TableColor.COLUMN_COLOR_ID.getColumnName()));
    }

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
