/*
 * Holds one calendar event in three forms: fields mapped to JSON by Gson and Jackson annotations,
 * a row read from a database cursor, and an Android Parcel. The cursor constructor copies only the
 * columns present in the result and parses nested JSON columns into recurrence, owner, reminder,
 * attendee and organizer objects. It then derives the end-day start and the within-day offsets
 * from the start and end values. Start and end millis are parsed lazily from the date strings and
 * time zone on first read, and the time pair and hash code are cached on first use. Day-span
 * checks and day counts combine those millis with the within-day offsets.
 */
package ru.pelraro.calendar.entities;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.utils.JsonUtil;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.thirdparty.ModelUtil;

/**
 * Unknown JSON properties are skipped by Jackson instead of failing, and Parcelable lets events be
 * passed between Android components.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event extends BaseEntity implements Cloneable, Parcelable {
    /**
     * Threshold that isEventTakesMore24Hours compares duration against, so duration is treated as
     * minutes there.
     */
    public static final int MINUTS_IN_DAY = 1440;
    /**
     * Equals 86,400,000 ms and fits in an int; the day arithmetic below mixes it with long values,
     * so the divisions and comparisons are done in long.
     */
    public static final int MILLIS_IN_DAY = 24 * 60 * 60 * 1000;

    @Expose
    @JsonProperty("action")
    private String action;

    @Expose
    @SerializedName("attendee_status")
    @JsonProperty("attendee_status")
    private String attendeeStatus;

    @Expose
    @JsonProperty("attendees")
    private List<Attendee> attendees;

    @Expose
    @JsonProperty("calendar")
    private String calendar;

    @Expose
    @JsonProperty("description")
    private String description;

    /**
     * Raw end and start strings; for all-day events they are parsed as plain days, otherwise
     * together with tz.
     */
    @Expose
    @SerializedName("dtend")
    @JsonProperty("dtend")
    private String dateEndString;

    @Expose
    @SerializedName("dtstart")
    @JsonProperty("dtstart")
    private String dateStartString;

    @Expose
    @JsonProperty("fullday")
    private Boolean fullday;

    @Expose
    @JsonProperty("location")
    private String location;

    @Expose
    @JsonProperty("organizer")
    private Organizer organizer;

    @Expose
    @JsonProperty("owner")
    private Owner owner;

    @Expose
    @JsonProperty("recurrence")
    private Recurrence recurrence;
    /**
     * Carries no JSON annotation; it is filled only by the cursor constructor from the
     * recurrence-end column and is carried through the Parcel.
     */
    private long recurrenceEndMillis;

    @Expose
    @JsonProperty("reminders")
    private List<Reminder> reminders;

    @Expose
    @JsonProperty("status")
    private String status;

    @Expose
    @JsonProperty("summary")
    private String summary;

    @Expose
    @JsonProperty("transp")
    private String transp;

    @Expose
    @JsonProperty("tz")
    private String tz;

    @JsonProperty("temporary")
    private Boolean temporary;

    /**
     * Null means not computed yet: getDateStartLong and getDateEndLong parse the date strings on
     * first call and store the result here.
     */
    private Long dateStartLong;
    private Long dateEndLong;

    private int duration;
    private long dayInMillis;

    /**
     * ARGB int produced by Color.parseColor from the color_value column; it stays 0 when that
     * column is absent.
     */
    private int colorValue;


    /**
     * Set only through setRecurrenced or the Parcel; the cursor constructor never fills it.
     */
    private boolean isRecurrenced;

    /**
     * Set only through its setter or the Parcel; nothing in this class derives it.
     */
    private long blockDayInMillis;
    /**
     * Start of the end day, derived from the end millis in the cursor constructor.
     */
    private long endDayInMillis;
    /**
     * Offsets of the start and end times from the beginning of their day; they are set only for
     * timed events, so all-day events keep 0.
     */
    private long millisFromDayDateStart;
    private long millisFromDayDateEnd;

    private String endDateSummary;

    /**
     * Cached result of DateTimeUtil.getTimePair for the start millis; setDateStartLong rebuilds it
     * and getTimePair fills it lazily.
     */
    private Pair<Integer, Integer> mTimePair;

    /**
     * Cached hash, where 0 means not computed yet.
     */
    private int mHashCode;


    public Event() {
    }

    /**
     * Each column is read only if the cursor's projection contains it, so a narrow projection
     * gives a partly filled event and the other fields keep their defaults.
     */
    public Event(final Cursor cursor) {
        super();
        List<String> fields = Arrays.asList(cursor.getColumnNames());

        if (fields.contains(TableEvents.COLUMN_TZ.getName())) {
            setTz(cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_TZ.getName())));
        }

        if (fields.contains(TableEvents.COLUMN_SUMMARY.getName())) {
            // The summary column must not be null when present, because trim is called on the
            // returned string.
            setSummary(cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_SUMMARY
                            .getName())).trim());
        }

        if (fields.contains(TableEvents.COLUMN_UPDATED.getName())) {
            long pupdated = cursor.getLong(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_UPDATED
                            .getName()));
            setUpdated(pupdated);
        }

        if (fields.contains(TableEvents.COLUMN_CREATED.getName())) {
            long pupdated = cursor.getLong(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_CREATED
                            .getName()));
            setCreated(pupdated);
        }

        if (fields.contains(TableEvents.COLUMN_UID.getName())) {
            setUid(cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_UID.getName())));
        }

        if (fields.contains(TableEvents.COLUMN_CALENDAR.getName())) {
            setCalendar(cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_CALENDAR
                            .getName())));
        }

        // Any positive integer counts as all-day and 0 as timed.
        if (fields.contains(TableEvents.COLUMN_FULLDAY.getName())) {
            int pfullday = cursor.getInt(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_FULLDAY
                            .getName()));
            setFullday(pfullday > 0);
        }

        if (fields.contains(TableEvents.COLUMN_TEMPORARY.getName())) {
            int ptemporary = cursor.getInt(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_TEMPORARY.getName()));
            setTemporary(ptemporary > 0);
        }

        if (fields.contains(TableEvents.COLUMN_DTEND_MILLIS.getName())) {
            long dateEndLong = cursor.getLong(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_DTEND_MILLIS.getName()));
            setDateEndLong(dateEndLong);
        }

        // The stored millis are read before the strings, so when these columns exist the getters
        // return the stored values instead of parsing; setDateStartLong also recomputes the time
        // pair from this value at once.
        if (fields.contains(TableEvents.COLUMN_DTSTART_MILLIS.getName())) {
            long dateStartLong = cursor.getLong(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_DTSTART_MILLIS.getName()));
            setDateStartLong(dateStartLong);
        }

        if (fields.contains(TableEvents.COLUMN_DTSTART.getName())) {
            setDateStartString(cursor
                    .getString(cursor
                            .getColumnIndexOrThrow(TableEvents.COLUMN_DTSTART
                                    .getName())));
        }

        if (fields.contains(TableEvents.COLUMN_DTEND.getName())) {
            String r = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(TableEvents.COLUMN_DTEND
                                            .getName()));
            setDateEndString(r);
        }

        if (fields.contains(TableEvents.COLUMN_DTEND.getName())) {
            String r = cursor
                    .getString(cursor
                            .getColumnIndexOrThrow(TableEvents.COLUMN_DTEND
                                    .getName()));
            setDateEndString(r);
        }

        if (fields.contains(TableEvents.COLUMN_DURATION.getName())) {
            int duration = cursor.getInt(cursor
                                    .getColumnIndexOrThrow(TableEvents.COLUMN_DURATION.getName()));
            setDuration(duration);
        }

        if (fields.contains(TableEvents.COLUMN_RECURRENCE.getName())) {
            String json = cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_RECURRENCE.getName()));
            // A non-empty recurrence also needs the recurrence-end column, since
            // getColumnIndexOrThrow throws IllegalArgumentException without it. A null or empty
            // JSON string leaves recurrence null and recurrenceEndMillis 0.
            if (!TextUtils.isEmpty(json)) {
                setRecurrence(JsonUtil.convertObject(json,
                        Recurrence.class));
                recurrenceEndMillis = cursor.getLong(cursor
                        .getColumnIndexOrThrow(TableEvents.COLUMN_RECURRENCE_END.getName()));
            }
        }

        if (fields.contains(TableEvents.COLUMN_DAY_IN_MILLIS.getName())) {
            long dayInMiliis = cursor.getLong(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_DAY_IN_MILLIS.getName()));
            setDayInMillis(dayInMiliis);
        }

        // Must run after all date columns are read: without the end-millis column, getDateEndLong
        // parses dateEndString using the fullday flag and tz already set above.
        endDayInMillis = DateTimeUtil.getDayInMillis(getDateEndLong());

        // The within-day offsets come from the strings and tz and are computed only for timed
        // events.
        if(!isFullday()){
            millisFromDayDateStart = DateTimeUtil.getStartInMillisFromStartDay(getDateStartString(), getTz());
            millisFromDayDateEnd = DateTimeUtil.getStartInMillisFromStartDay(getDateEndString(), getTz());
        }

        if (fields.contains(TableEvents.COLUMN_OWNER.getName())) {
            setOwner(JsonUtil.convertObject(cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_OWNER.getName())), Owner.class));
        }

        if (fields.contains(TableEvents.COLUMN_REMINDERS.getName())) {
            String pjson = cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_REMINDERS.getName()));

            // A parse failure is printed and leaves reminders null, so the event is still built;
            // attendees below behave the same way.
            if (!TextUtils.isEmpty(pjson)) {
                try {
                    this.setReminders(JsonUtil.getFromJSONCollection(
                                pjson, Reminder.class));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (fields.contains(TableEvents.COLUMN_ATTENDEES.getName())) {
            String attendeesJSon = cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_ATTENDEES.getName()));

            if (!TextUtils.isEmpty(attendeesJSon)) {
                try {
                    this.setAttendees(JsonUtil
                            .getFromJSONCollection(attendeesJSon,
                                    Attendee.class));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (fields.contains(TableEvents.COLUMN_ATTENDEES_STATUS.getName())) {
            String attendee = cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_ATTENDEES_STATUS.getName()));

            setAttendeeStatus(attendee);
        }

        if (fields.contains(TableEvents.COLUMN_ORGANIZER.getName())) {
            String organizerJSon = cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_ORGANIZER.getName()));

            if (!TextUtils.isEmpty(organizerJSon)) {
                setOrganizer(JsonUtil
                        .convertObject(organizerJSon,
                                Organizer.class));

            }
        }

        if (fields.contains(TableEvents.COLUMN_DESCRIPTION.getName())) {
            setDescription(cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_DESCRIPTION.getName())));
        }

        if (fields.contains(TableEvents.COLUMN_LOCATION.getName())) {
            setLocation(cursor.getString(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_LOCATION.getName())));
        }

        if (fields.contains(TableEvents.COLUMN_DELETED.getName())) {
            // Only exactly 1 marks the row deleted, unlike the > 0 test used for fullday and
            // temporary.
            setDeleted(cursor.getInt(cursor
                    .getColumnIndexOrThrow(TableEvents.COLUMN_DELETED.getName())) == 1);
        }

        if (fields.contains("color_value")) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
            // aborts construction.
            colorValue = Color.parseColor(cursor.getString(cursor.getColumnIndexOrThrow("color_value")));
        }
    }

    /**
     * Package-private; CREATOR uses it to rebuild an event from a Parcel.
     */
    Event(Parcel in) {
        readParcel(in);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAttendeeStatus() {
        return attendeeStatus;
    }

    public void setAttendeeStatus(String attendee_status) {
        this.attendeeStatus = attendee_status;
    }

    public List<Attendee> getAttendees() {
        return attendees;
    }

    public void setAttendees(List<Attendee> attendees) {
        this.attendees = attendees;
    }

    public String getCalendar() {
        return calendar;
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDateEndString() {
        return dateEndString;
    }

    public void setDateEndString(String dtend) {
        this.dateEndString = dtend;
    }

    public String getDateStartString() {
        return dateStartString;
    }

    public void setDateStartString(String dtstart) {
        this.dateStartString = dtstart;
    }

    /**
     * A null fullday, as left by JSON without that property, counts as false.
     */
    public boolean isFullday() {
        return fullday != null && fullday;
    }

    public void setFullday(boolean fullday) {
        this.fullday = fullday;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Organizer getOrganizer() {
        return organizer;
    }

    public void setOrganizer(Organizer organizer) {
        this.organizer = organizer;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public Recurrence getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(Recurrence recurrence) {
        this.recurrence = recurrence;
    }

    public List<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTransp() {
        return transp;
    }

    public void setTransp(String transp) {
        this.transp = transp;
    }

    public String getTz() {
        return tz;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }


    /**
     * Converts dateStartString once and caches it; passing null to setDateStartLong clears the
     * cache, so the next call parses again.
     */
    public long getDateStartLong() {
        if (dateStartLong == null) {
            if (isFullday()) {
                this.dateStartLong = DateTimeUtil.getJodaSimpleDayInMillis(dateStartString);
            } else {
                this.dateStartLong = DateTimeUtil.getMillisByFormat(dateStartString, tz);
            }
        }
        return dateStartLong;
    }

    /**
     * Recomputes the cached time pair at once; with null, processTimePair goes through
     * getDateStartLong, which parses the start string on the spot.
     */
    public void setDateStartLong(Long dtstartMillis) {
        this.dateStartLong = dtstartMillis;
        processTimePair();
    }

    /**
     * Works like getDateStartLong for the end; setDateEndLong leaves the time pair alone because
     * the pair depends only on the start.
     */
    public long getDateEndLong() {
        if (dateEndLong == null) {
            if (isFullday()) {
                this.dateEndLong = DateTimeUtil.getJodaSimpleDayInMillis(dateEndString);
            } else {
                this.dateEndLong = DateTimeUtil.getMillisByFormat(dateEndString, tz);
            }
        }
        return dateEndLong;
    }

    public void setDateEndLong(Long dtendMillis) {
        this.dateEndLong = dtendMillis;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getDayInMillis() {
        return dayInMillis;
    }

    public void setDayInMillis(long dayInMillis) {
        this.dayInMillis = dayInMillis;
    }

    public boolean isRecurrenced() {
        return isRecurrenced;
    }

    public void setRecurrenced(boolean isRecurrenced) {
        this.isRecurrenced = isRecurrenced;
    }

    public long getBlockDayInMillis() {
        return blockDayInMillis;
    }

    public void setBlockDayInMillis(long blockDayInMillis) {
        this.blockDayInMillis = blockDayInMillis;
    }

    public long getMillisFromStartDay() {
        return millisFromDayDateStart;
    }

    public void setMillisFromStartDay(long millisFromStartDay) {
        this.millisFromDayDateStart = millisFromStartDay;
    }

    public long getEndDayInMillis() {
        return endDayInMillis;
    }

    public void setEndDayInMillis(long endDayInMillis) {
        this.endDayInMillis = endDayInMillis;
    }

    /**
     * Maps 1 to 6 and 2..7 to 0..5, so 2 gives 0 and 7 gives 5; calendarToAndroid inverts this on
     * those ranges.
     */
    public static int androidToCalendar(int calendar) {
        return calendar == 1 ? 6 : calendar - 2;
    }

    /**
     * Maps 6 to 1 and 0..5 to 2..7, so 0 gives 2 and 5 gives 7.
     */
    public static int calendarToAndroid(int androidCal) {
        return androidCal == 6 ? 1 : androidCal + 2;
    }

    /**
     * True when duration exceeds 1440 minutes. Otherwise, if either within-day offset is non-zero,
     * it subtracts each offset from its millis to get the start of the start day and of the end
     * day. It returns true when those day starts are at least MILLIS_IN_DAY apart. For example, a
     * start offset of 22:00 and an end offset of 01:00 on the next day give day starts 86,400,000
     * ms apart, so the result is true.
     */
    public Boolean isEventTakesMore24Hours(){
        boolean more24 = false;

        if(duration > MINUTS_IN_DAY){
            more24 = true;
        } else if(millisFromDayDateEnd > 0 || millisFromDayDateStart > 0){
            // Reads the boxed fields directly rather than through the lazy getters, so both millis
            // must already be set before this branch runs, or unboxing throws
            // NullPointerException.
            long dayEndMillisDate = dateEndLong;
            long endTimeMillis = millisFromDayDateEnd;
            long millisEventEnd = dayEndMillisDate - endTimeMillis;
            long dayStartMillisDate = dateStartLong;
            long startTimeMillis = millisFromDayDateStart;
            long millisEventStart = dayStartMillisDate - startTimeMillis;
            long millisEventTime = millisEventEnd - millisEventStart;
            if(millisEventTime >= MILLIS_IN_DAY)
                more24 = true;
        }

        return more24;
    }

    public String getEndDateSummary() {
        return endDateSummary;
    }

    public void setEndDateSummary(String endTimeSummary) {
        this.endDateSummary = endTimeSummary;
    }

    public long getMillisFromDayDateEnd() {
        return millisFromDayDateEnd;
    }

    public void setMillisFromDayDateEnd(long millisFromDayDateEnd) {
        this.millisFromDayDateEnd = millisFromDayDateEnd;
    }

    public Boolean getTemporary() {
        return temporary;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public Pair<Integer, Integer> getTimePair() {
        if(mTimePair == null) {
            processTimePair();
        }
        return mTimePair;
    }

    private void processTimePair() {

        mTimePair = DateTimeUtil.getTimePair(getDateStartLong());
    }

    /**
     * All-day events delegate to DateTimeUtil.getDiffDays. Timed events divide the distance
     * between the two day starts by MILLIS_IN_DAY, truncating, and add one when the event also
     * counts as spanning over 24 hours.
     */
    public int getCountDays(){
        int mCountDays;
        if(isFullday()) {
            // diff days between endDateMillis and startDateMillis
            mCountDays = DateTimeUtil.getDiffDays(getDateStartLong(), getDateEndLong());

        }else {
            // whole days between the start of the first day and the start of the last day
            mCountDays = (int) ((getDateEndLong() - getMillisFromDayDateEnd() - (getDateStartLong() - getMillisFromStartDay())) / MILLIS_IN_DAY);
            // For example, a start on day 1 at 10:00 and an end on day 3 at 09:00 give 2 from the
            // division; isEventTakesMore24Hours is then true, so the result is 3. A same-day event
            // gives 0 and is never incremented.
            if(isEventTakesMore24Hours() && mCountDays > 0)
                mCountDays++;
        }
        return mCountDays;
    }

    public long getRecurrenceEndMillis() {
        return recurrenceEndMillis;
    }

    public int getColorValue() {
        return colorValue;
    }

    @Override
    public boolean equals(Object aThat) {
        // Equality compares only the fields listed in getSignificantFields.
        return ModelUtil.equalsFor(this.getSignificantFields(), ((Event) aThat).getSignificantFields());
    }

    @Override
    public int hashCode() {
        // The hash is computed once and kept, and the setters do not reset it, so changing a
        // significant field afterwards leaves hashCode unchanged. A computed value of 0 is
        // recomputed on every call.
        if ( mHashCode == 0 ) {
            mHashCode = ModelUtil.hashCodeFor(getSignificantFields());
        }
        return mHashCode;
    }

    @Override
    public String toString() {
        return ModelUtil.toStringFor(this);
    }

    /**
     * Includes uid and updated from BaseEntity plus the cached start and end millis, which stay
     * null until first read or set.
     */
    private Object[] getSignificantFields() {
        return new Object[] {
                uid,
                calendar,
                tz,
                fullday,
                summary,
                updated,
                dateStartString,
                dateEndString,
                dateStartLong,
                dateEndLong,
                temporary,
                dayInMillis,
                duration,
        };
    }


    /**
     * Rebuilds events through the Parcel constructor, which reads the fields in the order
     * writeToParcel writes them.
     */
    public static Parcelable.Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here and the read order in readParcel must match field by field, since
        // Parcel values carry no names.
        dest.writeString(action);
        dest.writeString(attendeeStatus);
        dest.writeTypedList(attendees);
        dest.writeString(calendar);
        dest.writeString(description);
        dest.writeString(dateEndString);
        dest.writeString(dateStartString);
        // Null and false both become 0, so a null fullday comes back as false; temporary below
        // behaves the same way.
        dest.writeInt(fullday != null && fullday ? 1 : 0);
        dest.writeString(location);
        // The nested objects use their own Parcelable implementations and may be null.
        dest.writeParcelable(organizer, flags);
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(recurrence, flags);
        dest.writeTypedList(reminders);
        dest.writeString(status);
        dest.writeString(summary);
        dest.writeString(transp);
        dest.writeString(tz);
        dest.writeInt(temporary != null && temporary ? 1 : 0);

        // A null Long is kept as null, so after a round trip the lazy parse still runs.
        dest.writeValue(dateStartLong);
        dest.writeValue(dateEndLong);
        dest.writeInt(duration);
        dest.writeLong(dayInMillis);
        dest.writeLong(endDayInMillis);
        dest.writeLong(millisFromDayDateStart);
        dest.writeLong(millisFromDayDateEnd);
        dest.writeInt(isRecurrenced ? 1 : 0);
        dest.writeLong(blockDayInMillis);
        dest.writeString(endDateSummary);
        dest.writeInt(colorValue);
        dest.writeLong(recurrenceEndMillis);
        // A missing time pair is written as 0, 0 and read back as Pair(0, 0), so after a round
        // trip getTimePair returns that pair instead of recomputing it.
        dest.writeInt(mTimePair != null ? mTimePair.first : 0);
        dest.writeInt(mTimePair != null ? mTimePair.second : 0);
        // Base entity fields go last, so readBaseFromParcel must also run last.
        writeBaseToParcel(dest);
    }

    void readParcel(Parcel in) {
        action = in.readString();
        attendeeStatus = in.readString();
        // The list is created first because readTypedList fills an existing list; a null list
        // written by writeTypedList comes back empty, not null.
        attendees = new ArrayList<Attendee>();
        in.readTypedList(attendees, Attendee.CREATOR);
        calendar = in.readString();
        description = in.readString();
        dateEndString = in.readString();
        dateStartString = in.readString();
        fullday = in.readInt() == 1;
        location = in.readString();
        organizer = in.readParcelable(Organizer.class.getClassLoader());
        owner = in.readParcelable(Owner.class.getClassLoader());
        recurrence = in.readParcelable(Recurrence.class.getClassLoader());
        reminders = new ArrayList<Reminder>();
        in.readTypedList(reminders, Reminder.CREATOR);
        status = in.readString();
        summary = in.readString();
        transp = in.readString();
        tz = in.readString();
        temporary = in.readInt() == 1;

        dateStartLong = (Long) in.readValue(Long.class.getClassLoader());
        dateEndLong = (Long) in.readValue(Long.class.getClassLoader());
        duration = in.readInt();
        dayInMillis = in.readLong();
        endDayInMillis = in.readLong();
        millisFromDayDateStart = in.readLong();
        millisFromDayDateEnd = in.readLong();
        isRecurrenced = in.readInt() == 1;
        blockDayInMillis = in.readLong();
        endDateSummary = in.readString();
        colorValue = in.readInt();
        recurrenceEndMillis = in.readLong();
        // The two readInt calls evaluate left to right, matching the first and second values
        // written.
        mTimePair = new Pair<Integer, Integer>(in.readInt(), in.readInt());
        readBaseFromParcel(in);
    }
}
