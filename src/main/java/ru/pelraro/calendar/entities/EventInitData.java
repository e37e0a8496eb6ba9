/*
 * Carries start and end Calendar values, an event name, a calendar uid and a list of participant
 * strings as a Parcelable. writeToParcel and readFromParcel handle these fields in the same order,
 * and CREATOR rebuilds instances through the Parcel constructor.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventInitData implements Parcelable {
    private Calendar mDateStart;
    private Calendar mDateEnd;
    private String mEventName;
    private String mCalendarUid;
    /**
     * Starts as an empty list because readFromParcel passes it to readStringList, which fills the
     * existing list rather than replacing it.
     */
    private List<String> mParticipants = new ArrayList<String>();

    public EventInitData() {

    }

    public EventInitData(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The Calendar values go through Java serialization, and a null Calendar comes back as
        // null.
        dest.writeSerializable(mDateStart);
        dest.writeSerializable(mDateEnd);
        dest.writeString(mEventName);
        dest.writeString(mCalendarUid);
        dest.writeStringList(mParticipants);
    }

    public void readFromParcel(Parcel source) {
        mDateStart = (Calendar) source.readSerializable();
        mDateEnd = (Calendar) source.readSerializable();
        mEventName = source.readString();
        mCalendarUid = source.readString();
        source.readStringList(mParticipants);
    }

    public String getCalendarUid() {
        return mCalendarUid;
    }

    public Calendar getDateEnd() {
        return mDateEnd;
    }

    public Calendar getDateStart() {
        return mDateStart;
    }

    public String getEventName() {
        return mEventName;
    }

    public List<String> getParticipants() {
        return mParticipants;
    }

    public void setCalendarUid(String calendarUid) {
        mCalendarUid = calendarUid;
    }

    public void setDateEnd(Calendar dateEnd) {
        mDateEnd = dateEnd;
    }

    public void setDateStart(Calendar dateStart) {
        mDateStart = dateStart;
    }

    public void setEventName(String eventName) {
        mEventName = eventName;
    }

    public void setParticipants(List<String> participants) {
        mParticipants = participants;
    }


    public static final Parcelable.Creator<EventInitData> CREATOR =
            new Parcelable.Creator<EventInitData>() {
                @Override
                public EventInitData createFromParcel(Parcel parcel) {
                    return new EventInitData(parcel);
                }

                @Override
                public EventInitData[] newArray(int i) {
                    return new EventInitData[i];
                }
            };
}
