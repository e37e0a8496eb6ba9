/*
 * Plain holder for the user's time zone as read from JSON by Jackson or Gson. Unlike WorkingTime
 * it is not Parcelable, and it does not extend BaseEntity.
 */
package ru.pelraro.calendar.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The user's time zone: Olson id (name), offset in seconds, offset text and description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Timezone {

    /**
     * Stored as an int, so the offset is held in whole seconds.
     */
    @Expose
    @JsonProperty("offset")
    private int offset;

    @Expose
    @SerializedName("offset_str")
    @JsonProperty("offset_str")
    private String offsetStr;

    @Expose
    @JsonProperty("description")
    private String description;

    @Expose
    @JsonProperty("name")
    private String name;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getOffsetStr() {
        return offsetStr;
    }

    public void setOffsetStr(String offsetStr) {
        this.offsetStr = offsetStr;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
