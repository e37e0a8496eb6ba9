/*
 * Repetition rule modelled on the iCalendar RRULE parts FREQ, INTERVAL, COUNT, UNTIL, BYDAY, WKST,
 * BYMONTHDAY and BYMONTH, mapped to JSON through Gson and Jackson annotations. Raw strings are
 * kept alongside parsed forms: setFreq derives the Freq enum and setDaysWeekRepeat derives
 * WeekDayRepeat entries, so those setters are the way to change the raw fields. The five-argument
 * constructor builds a rule from editor choices, writeToParcel and readParcel move it between
 * components, and equals and the cached hashCode use the same set of fields.
 */
package ru.pelraro.calendar.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.utils.C;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.thirdparty.ModelUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Recurrence implements Parcelable {

    @Expose
    private String freq;

    // example, for iCal: (FREQ=MONTHLY;INTERVAL=2). 2 - it means pass every second month
    @Expose
    private int interval;

    @Expose
    private String count;

    @Expose
    private String until;

    @Expose
    @SerializedName(value = "byday")
    @JsonProperty(value = "byday")
    private String daysWeekRepeat[];

    /**
     * Parsed form of daysWeekRepeat, built only by setDaysWeekRepeat. It is left out of JSON,
     * equality and the parcel.
     */
    @JsonIgnore
    private WeekDayRepeat daysWeekRepeatCorrect[];

    @Expose
    @SerializedName(value = "wkst")
    private String weekStart[];

    @Expose
    @SerializedName(value = "bymonthday")
    @JsonProperty(value = "bymonthday")
    private int daysMonthRepeat[];

    @Expose
    @SerializedName(value = "bymonth")
    @JsonProperty(value = "bymonth")
    private int monthsRepeat[];

    /**
     * Starts as the shared empty array constant rather than null. There is no setter, and
     * readParcel replaces it with the parcelled array.
     */
    @Expose
    private String excludes[] = C.EMPTY_STRING_ARRAY;

    /**
     * setFreq and readParcel set this field from freq.
     */
    @JsonIgnore
    private Freq frequency;

    @JsonIgnore
    private long untilMillis;

    /**
     * Hash code cached on the first hashCode call, where 0 means not yet computed. If the computed
     * hash is itself 0, it is recomputed on every call.
     */
    @JsonIgnore
    private int mHashCode;

    public static final int INTERVAL_DEFAULT = 1;

    public Recurrence() {
        super();
    }

    Recurrence(Parcel src) {
        readParcel(src);
    }

    /**
     * Builds a rule with interval 1. For WEEKLY, daysToRepeat holds indexes into Days, so [0, 2]
     * becomes {"MO", "WE"}; an index above 6 throws ArrayIndexOutOfBoundsException, and an empty
     * or null list sets no weekdays. For MONTHLY, the list is unboxed into month days, and DAILY
     * and YEARLY ignore it. Times stores count, Until formats endTime, and Infinity sets neither,
     * so the rule stays open-ended.
     */
    public Recurrence(Freq freq, List<Integer> daysToRepeat, String count, RepeatMode mode, long endTime) {
        super();
        setInterval(INTERVAL_DEFAULT);

        int daysCount = 0;
        if (daysToRepeat != null){
            daysCount = daysToRepeat.size();
        }

        switch (freq) {
            case WEEKLY:
                Days daysType[] = Days.values();
                String[] daysWeekRepeat = new String[daysCount];

                int correctDayIndex = 0;
                if (daysToRepeat != null) {
                    for (int day : daysToRepeat) {
                        daysWeekRepeat[correctDayIndex++] = daysType[day].name();
                    }
                }

                if (daysCount != 0) {
                    setDaysWeekRepeat(daysWeekRepeat);
                }
                break;

            case MONTHLY:
                if (daysToRepeat != null) {
                    // Commons Lang toPrimitive throws NullPointerException if the list holds a
                    // null element.
                    int[] daysMonthRepeat = ArrayUtils.toPrimitive(daysToRepeat.toArray(new Integer[0]));
                    setDaysMonthRepeat(daysMonthRepeat);
                }
                break;
        }

        // freq.toString() is the enum name, which setFreq maps straight back to the same constant.
        setFreq(freq.toString());

        switch (mode) {
            case Times:
                setCount(count);
                break;
            case Until:
                Calendar endDate = DateTimeUtil.getCalendar();
                endDate.setTimeInMillis(endTime);

                setUntil(DateTimeUtil.formatDate(endDate, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                break;
        }
    }

    public Freq getFrequency() {
        return frequency;
    }

    /**
     * Keeps frequency in step with freq, so "weekly" becomes WEEKLY. Locale.US stops locale rules,
     * such as the Turkish dotted capital I, from breaking "daily". Text naming no Freq constant
     * throws IllegalArgumentException, and null throws NullPointerException.
     */
    public void setFreq(String freq) {
        this.freq = freq;
        frequency = Freq.valueOf(freq.toUpperCase(Locale.US));
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getUntil() {
        return until;
    }

    public void setUntil(String until) {
        this.until = until;
    }

    public String[] getDaysWeekRepeat() {
        return daysWeekRepeat;
    }

    /**
     * Stores a copy and parses each entry. An entry longer than two characters has a leading count
     * and a two-letter day, so "2MO" gives repeat 2 and "-1FR" gives repeat -1 with FR; a bare
     * "TU" gets repeat 1. Day letters go through the Days ordinal and Event.calendarToAndroid. A
     * null array throws, as do a bad prefix (NumberFormatException) and unknown letters
     * (IllegalArgumentException).
     */
    public void setDaysWeekRepeat(String[] daysWeekRepeat) {
        this.daysWeekRepeat = (String[]) ArrayUtils.clone(daysWeekRepeat);
        this.daysWeekRepeatCorrect = new WeekDayRepeat[daysWeekRepeat.length];
        for (int i = 0; i < daysWeekRepeat.length; i++) {
            String day = daysWeekRepeat[i];
            this.daysWeekRepeatCorrect[i] = new WeekDayRepeat();
            if (day.length() > 2) {
                this.daysWeekRepeatCorrect[i].repeat = Integer.parseInt(day.substring(0, day.length() - 2));
                day = day.substring(day.length() - 2);
                this.daysWeekRepeatCorrect[i].day = Event.calendarToAndroid(Days.valueOf(day).ordinal());
            }
            else {
                this.daysWeekRepeatCorrect[i].repeat = 1;
                this.daysWeekRepeatCorrect[i].day = Event.calendarToAndroid(Days.valueOf(day).ordinal());
            }
        }
    }

    public WeekDayRepeat[] getDaysWeekRepeatCorrect() {
        return daysWeekRepeatCorrect;
    }

    public int[] getDaysMonthRepeat() {
        return ArrayUtils.clone(daysMonthRepeat);
    }

    /**
     * Reads the length without the copy that getDaysMonthRepeat makes, and gives 0 when no month
     * days are set.
     */
    public int getDaysMonthRepeatCount() {
        return daysMonthRepeat != null ? daysMonthRepeat.length : 0;
    }

    public void setDaysMonthRepeat(int[] daysMonthRepeat) {
        this.daysMonthRepeat = daysMonthRepeat;
    }

    public int[] getMonthsRepeat() {
        return ArrayUtils.clone(monthsRepeat);
    }

    public void setMonthsRepeat(int[] monthsRepeat) {
        this.monthsRepeat = ArrayUtils.clone(monthsRepeat);
    }

    public String[] getExcludes() {
        return (String[]) ArrayUtils.clone(excludes);
    }

    /**
     * Compares frequency, count, interval, until and the three day and month arrays by content.
     * weekStart and excludes do not take part, matching the fields hashCode uses.
     */
    @Override
    public boolean equals(Object that) {

        if (that instanceof Recurrence) {
            Recurrence thatRecurrence = (Recurrence) that;

            return thatRecurrence.getFrequency() == this.getFrequency()
                    && ModelUtil.areEqual(thatRecurrence.getCount(), this.getCount())
                    && ModelUtil.areEqual(thatRecurrence.getInterval(), this.getInterval())
                    && ModelUtil.areEqual(thatRecurrence.getUntil(), this.getUntil())
                    && Arrays.equals(thatRecurrence.getDaysWeekRepeat(), this.getDaysWeekRepeat())
                    && Arrays.equals(thatRecurrence.getDaysMonthRepeat(), this.getDaysMonthRepeat())
                    && Arrays.equals(thatRecurrence.getMonthsRepeat(), this.getMonthsRepeat());
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (mHashCode == 0) {
            mHashCode = ModelUtil.hashCodeFor(getSignificantFields());
        }
        return mHashCode;
    }

    @Override
    public String toString() {
        return ModelUtil.toStringFor(this);
    }

    private Object[] getSignificantFields() {
        return new Object[] {this.frequency, this.interval, this.count, this.until, this.daysWeekRepeat, this.daysMonthRepeat, this.monthsRepeat };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each array is preceded by its length, because readParcel must size the array before
     * readStringArray or readIntArray can fill it. The write order here must match readParcel
     * exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.freq);
        dest.writeInt(this.interval);
        dest.writeString(this.count);
        dest.writeString(this.until);
        // null arrays are written as empty ones so that readParcel can read them back
        dest.writeInt(this.daysWeekRepeat != null ? this.daysWeekRepeat.length : 0);
        dest.writeStringArray(this.daysWeekRepeat != null ? this.daysWeekRepeat : new String[0]);
        dest.writeInt(this.weekStart != null ? this.weekStart.length : 0);
        dest.writeStringArray(this.weekStart != null ? this.weekStart : new String[0]);
        dest.writeInt(this.daysMonthRepeat != null ? this.daysMonthRepeat.length : 0);
        dest.writeIntArray(this.daysMonthRepeat != null ? this.daysMonthRepeat : new int[0]);
        dest.writeInt(this.monthsRepeat != null ? this.monthsRepeat.length : 0);
        dest.writeIntArray(this.monthsRepeat != null ? this.monthsRepeat : new int[0]);
        dest.writeInt(this.excludes != null ? this.excludes.length : 0);
        dest.writeStringArray(this.excludes != null ? this.excludes : new String[0]);
    }

    /**
     * freq is read first and passed through setFreq so that frequency is rebuilt, while a null
     * freq leaves frequency null. Every array comes back non-null, and it is empty where the
     * writer saw null.
     */
    void readParcel(Parcel src) {
        this.freq = src.readString();
        if (this.freq != null) {
            setFreq(this.freq);
        }
        this.interval = src.readInt();
        this.count = src.readString();
        this.until = src.readString();
        this.daysWeekRepeat = new String[src.readInt()];
        src.readStringArray(this.daysWeekRepeat);
        this.weekStart = new String[src.readInt()];
        src.readStringArray(this.weekStart);
        this.daysMonthRepeat = new int[src.readInt()];
        src.readIntArray(this.daysMonthRepeat);
        this.monthsRepeat = new int[src.readInt()];
        src.readIntArray(this.monthsRepeat);
        this.excludes = new String[src.readInt()];
        src.readStringArray(this.excludes);
    }

    public static Creator<Recurrence> CREATOR = new Creator<Recurrence>() {

        @Override
        public Recurrence createFromParcel(Parcel src) {
            return new Recurrence(src);
        }

        @Override
        public Recurrence[] newArray(int size) {
            return new Recurrence[size];
        }
    };


    /**
     * Order matters: the constructor maps an index to a name through values(), and
     * setDaysWeekRepeat maps a name to its ordinal, with MO at 0 and SU at 6.
     */
    public enum Days {
        MO,
        TU,
        WE,
        TH,
        FR,
        SA,
        SU
    }

    /**
     * Constant names must equal the upper-cased freq text that setFreq passes to valueOf.
     */
    public enum Freq {
        DAILY,
        WEEKLY,
        MONTHLY,
        YEARLY
    }

    /**
     * Each mode holds a string resource id for its label. fromString looks up a mode by its label
     * in the current resources, so it matches only text in the same language and returns null
     * otherwise.
     */
    public static enum RepeatMode {

        Until (R.string.label__repeat_to_date),
        Infinity(R.string.label__repeat_infinity),
        Times(R.string.label__repeat_times);

        private int mode;

        RepeatMode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }

        public String getModeString(Context context) {
            return context.getResources().getString(mode);
        }

        public static RepeatMode fromString(Context context, String string) {
            for (RepeatMode mode : values()) {
                if (context.getResources().getString(mode.getMode()).equals(string)) {
                    return mode;
                }
            }

            return null;
        }

    }

}
