/*
 * Carries one invitation object from JSON to screens. Jackson fills the fields from their keys and
 * skips unknown ones, and the Parcelable half lets the object travel inside an Intent or Bundle.
 * writeToParcel and the Parcel constructor must move the fields in one fixed order, with attendees
 * nested as Attendee parcels. Times, zone and type stay as the strings the server sends, and
 * nothing here parses them.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The event or calendar an invitation is about, as the notification sends it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectData implements Parcelable {

    @JsonProperty("uid")
    private String uid;

    @JsonProperty("tz")
    private String tz;

    @JsonProperty("summary")
    private String summary;

    @JsonProperty("location")
    private String location;

    @JsonProperty("dtstart")
    private String dtstart;

    @JsonProperty("dtend")
    private String dtend;

    @JsonProperty("type")
    private String type;

    @JsonProperty("description")
    private String description;

    @JsonProperty("fullday")
    private boolean fullday;

    @JsonProperty("attendees")
    private List<Attendee> attendees;

    @JsonProperty("color")
    private int color;

    public ObjectData() {
    }

    /**
     * Package-private and reached through CREATOR. It reads fields in the order writeToParcel
     * writes them, so a field added to one must go to the same place in the other, or every later
     * value shifts.
     */
    ObjectData(Parcel in) {
        uid = in.readString();
        tz = in.readString();
        summary = in.readString();
        location = in.readString();
        dtstart = in.readString();
        dtend = in.readString();
        type = in.readString();
        description = in.readString();
        // A boolean travels as an int, 1 for true and 0 for false, so only a 1 reads back as true.
        fullday = in.readInt() == 1;
        // A fresh list is needed because readTypedList fills the list it is given. A null list,
        // written as -1, comes back as an empty list rather than null.
        attendees = new ArrayList<Attendee>();
        in.readTypedList(attendees, Attendee.CREATOR);
        color = in.readInt();
    }

    /**
     * True when the notification named no object at all.
     */
    @JsonIgnore
    public boolean isEmpty() {
        // Only uid, summary, dtstart and dtend count, and TextUtils.isEmpty treats null and ""
        // alike, so an object with only a location or a description is still empty. @JsonIgnore
        // keeps Jackson from writing this method out as an "empty" property.
        return TextUtils.isEmpty(uid) && TextUtils.isEmpty(summary) && TextUtils.isEmpty(dtstart)
                && TextUtils.isEmpty(dtend);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTz() {
        return tz;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDtstart() {
        return dtstart;
    }

    public void setDtstart(String dtstart) {
        this.dtstart = dtstart;
    }

    public String getDtend() {
        return dtend;
    }

    public void setDtend(String dtend) {
        this.dtend = dtend;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getFullday() {
        return fullday;
    }

    public void setFullday(boolean fullday) {
        this.fullday = fullday;
    }

    public List<Attendee> getAttendees() {
        return attendees;
    }

    public void setAttendees(List<Attendee> attendees) {
        this.attendees = attendees;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public static final Parcelable.Creator<ObjectData> CREATOR = new Parcelable.Creator<ObjectData>() {
        @Override
        public ObjectData createFromParcel(Parcel source) {
            return new ObjectData(source);
        }

        @Override
        public ObjectData[] newArray(int size) {
            return new ObjectData[size];
        }
    };

    /**
     * No file descriptors are written, so the contents flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeString(uid);
        dest.writeString(tz);
        dest.writeString(summary);
        dest.writeString(location);
        dest.writeString(dtstart);
        dest.writeString(dtend);
        dest.writeString(type);
        dest.writeString(description);
        dest.writeInt(fullday ? 1 : 0);
        // Each Attendee is written by its own writeToParcel and is read back in the constructor
        // through Attendee.CREATOR.
        dest.writeTypedList(attendees);
        dest.writeInt(color);
    }
}
