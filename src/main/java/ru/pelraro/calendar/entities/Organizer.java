/*
 * Wraps the email and name kept by BaseAttendee as an organizer. Jackson reads it with unknown
 * keys skipped, and the Parcelable form passes the two strings through a Parcel.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The organizer of an event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Organizer extends BaseAttendee implements Parcelable {

    public Organizer() {
    }

    /**
     * Reads email first and name second, the order writeToParcel uses; only these two values cross
     * the parcel.
     */
    Organizer(Parcel in) {
        setEmail(in.readString());
        setName(in.readString());
    }

    public static final Parcelable.Creator<Organizer> CREATOR = new Parcelable.Creator<Organizer>() {
        @Override
        public Organizer createFromParcel(Parcel source) {
            return new Organizer(source);
        }

        @Override
        public Organizer[] newArray(int size) {
            return new Organizer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getEmail());
        dest.writeString(getName());
    }
}
