/*
 * Holds the sender's name and email as Jackson reads them from the keys "name" and "email",
 * skipping unknown keys, and moves them through a Parcel as two strings via CREATOR.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Who sent an invitation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sender implements Parcelable {

    @JsonProperty("name")
    private String name;

    @JsonProperty("email")
    private String email;

    public Sender() {
    }

    /**
     * Reads name first and email second, matching writeToParcel below; changing the order on one
     * side swaps the two values on the other.
     */
    Sender(Parcel in) {
        name = in.readString();
        email = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Parcel code finds this static field by the name CREATOR to rebuild Sender objects, so it
     * must stay public and static.
     */
    public static final Parcelable.Creator<Sender> CREATOR = new Parcelable.Creator<Sender>() {
        @Override
        public Sender createFromParcel(Parcel source) {
            return new Sender(source);
        }

        @Override
        public Sender[] newArray(int size) {
            return new Sender[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
    }
}
