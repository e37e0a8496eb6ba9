/*
 * Has the same shape as Organizer: the email and name from BaseAttendee, read from JSON with
 * unknown keys skipped and passed through a Parcel as two strings.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The owner of an event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Owner extends BaseAttendee implements Parcelable {

    public Owner() {
    }

    /**
     * Email is read first and name second, matching writeToParcel; swapping the order on one side
     * swaps the two values.
     */
    Owner(Parcel in) {
        setEmail(in.readString());
        setName(in.readString());
    }

    public static final Parcelable.Creator<Owner> CREATOR = new Parcelable.Creator<Owner>() {
        @Override
        public Owner createFromParcel(Parcel source) {
            return new Owner(source);
        }

        @Override
        public Owner[] newArray(int size) {
            return new Owner[size];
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
