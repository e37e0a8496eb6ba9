/*
 * Holds one attendee or calendar member. It has the base fields from BaseAttendee plus a role, a
 * status, an organizer flag and an access string. Jackson fills it from JSON, and the fields also
 * carry Gson annotations. It travels between components as a Parcelable whose layout covers both
 * the inherited and the own fields. Access is kept as its raw string, and Access.fromString turns
 * it into a constant.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Attendee of an event or member of a shared calendar. Role values come from enums/Role, status
 * values from enums/Status, access values from {@link Access}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attendee extends BaseAttendee implements Parcelable {

    /**
     * Access a member has to a calendar, with its wire string.
     */
    public enum Access {
        /**
         * The wire strings use hyphens and lower case, so valueOf does not map them. Use getAccess
         * and fromString instead.
         */
        FULL_ACCESS("full-access"),
        FREE_BUSY("free-busy"),
        READ_WRITE("read-write"),
        NO_ACCESS("no-access"),
        INVITE("invite"),
        READ_ONLY("read-only");

        private final String mAccess;

        Access(String access) {
            mAccess = access;
        }

        public String getAccess() {
            return mAccess;
        }

        /**
         * The constant of a wire string, or null when none has it.
         */
        public static Access fromString(String access) {
            // The match ignores case, e.g. "Read-Only" gives READ_ONLY. Null or an unknown string
            // gives null.
            for (Access value : values()) {
                if (value.mAccess.equalsIgnoreCase(access)) {
                    return value;
                }
            }
            return null;
        }
    }

    @Expose
    @JsonProperty("role")
    private String role;

    @Expose
    @JsonProperty("status")
    private String status;

    @Expose
    @SerializedName("is_organizer")
    @JsonProperty("is_organizer")
    private boolean isOrganizer;

    /**
     * The raw wire string, which may hold a value that no Access constant matches.
     */
    @Expose
    @JsonProperty("access")
    private String access;

    public Attendee() {
    }

    /**
     * Reads in writeToParcel's order: the three inherited strings first, then the own fields.
     */
    Attendee(Parcel in) {
        setEmail(in.readString());
        setName(in.readString());
        setContactId(in.readString());
        role = in.readString();
        status = in.readString();
        // The flag is stored as an int. 1 reads back as true, and any other value reads as false.
        isOrganizer = in.readInt() == 1;
        access = in.readString();
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOrganizer() {
        return isOrganizer;
    }

    public void setIsOrganizer(boolean isOrganizer) {
        this.isOrganizer = isOrganizer;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
        @Override
        public Attendee createFromParcel(Parcel source) {
            return new Attendee(source);
        }

        @Override
        public Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeString(getEmail());
        dest.writeString(getName());
        dest.writeString(getContactId());
        dest.writeString(role);
        dest.writeString(status);
        dest.writeInt(isOrganizer ? 1 : 0);
        dest.writeString(access);
    }
}
