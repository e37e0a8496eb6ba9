package ru.pelraro.calendar.entities;

import com.google.gson.annotations.Expose;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Working hours of the user, start and end as "HH:mm".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkingTime {

    @Expose
    @JsonProperty("start")
    private String start;

    @Expose
    @JsonProperty("end")
    private String end;

    public WorkingTime() {
    }

    public WorkingTime(String start, String end) {
        this.start = start;
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
