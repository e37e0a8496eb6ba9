/*
 * Holds the working hours as two strings, both for JSON through Jackson or Gson and for passing
 * between components as a Parcelable. The times are not parsed or checked here, so start need not
 * come before end.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Working hours of the user, start and end as "HH:mm".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkingTime implements Parcelable {

    @Expose
    @JsonProperty("start")
    private String start;

    @Expose
    @JsonProperty("end")
    private String end;

    public WorkingTime() {
    }

    /**
     * Stores both values as given, with no format check.
     */
    public WorkingTime(String start, String end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Reads start first and end second, the order writeToParcel uses; a null string survives the
     * round trip as null.
     */
    WorkingTime(Parcel in) {
        start = in.readString();
        end = in.readString();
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

    /**
     * Parcel code looks this field up by the name CREATOR to rebuild WorkingTime objects.
     */
    public static final Parcelable.Creator<WorkingTime> CREATOR = new Parcelable.Creator<WorkingTime>() {
        @Override
        public WorkingTime createFromParcel(Parcel source) {
            return new WorkingTime(source);
        }

        @Override
        public WorkingTime[] newArray(int size) {
            return new WorkingTime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(start);
        dest.writeString(end);
    }
}
