/*
 * Holds one invitation answer. Jackson fills it from JSON through the annotated fields, and it
 * travels between Android components as a Parcelable. Unknown JSON keys are ignored. The parcel
 * holds link, title and type as three strings.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One answer an invitation offers: the link to post the answer to, its title and its type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Action implements Parcelable {

    @JsonProperty("link")
    private String link;

    @JsonProperty("title")
    private String title;

    @JsonProperty("type")
    private String type;

    /**
     * Jackson needs this no-argument constructor to build the object from JSON.
     */
    public Action() {
    }

    /**
     * Reads in the order writeToParcel writes: link, title, type. Changing one side alone shifts
     * every field.
     */
    Action(Parcel in) {
        link = in.readString();
        title = in.readString();
        type = in.readString();
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link);
        dest.writeString(title);
        dest.writeString(type);
    }
}
