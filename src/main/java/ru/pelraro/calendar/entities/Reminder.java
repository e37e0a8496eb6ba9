/*
 * Holds one reminder setting (an interval, a unit string, a type string and a time) that Gson and
 * Jackson can map from JSON and that Android can pass between components as a Parcelable. The
 * Parcel constructor and writeToParcel move the four fields in the same order, so the CREATOR can
 * rebuild an equal copy. The nested OffsetUnit and Type enums turn the stored unit and type
 * strings back into enum values, and each unit also carries a string resource id.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import ru.pelraro.calendar.R;

/**
 * Jackson skips JSON properties that have no matching field here instead of failing on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reminder implements Parcelable {

    public static final String UNIT_MINUTES = "minutes";
    public static final String UNIT_HOURS = "hours";
    public static final String UNIT_DAYS = "days";
    public static final String UNIT_WEEKS = "weeks";

    public static final int DEFAULT_INTERVAL_MINUTES = 15;

    /**
     * Reads interval, type, unit and time in exactly the order writeToParcel writes them; changing
     * one order without the other would shift every later value into the wrong field.
     */
    public Reminder(Parcel in) {
        interval = in.readInt();
        type = in.readString();
        unit = in.readString();
        time = in.readInt();
    }

    public Reminder() {
    }

    @Expose
    private String unit;

    @Expose
    private int interval;
    @Expose
    private String type;

    @Expose
    private int time;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel source) {
            return new Reminder(source);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(interval);
        dest.writeString(type);
        dest.writeString(unit);
        dest.writeInt(time);
    }

    public enum OffsetUnit {
        Minute(R.string.label__reminder_minutes, UNIT_MINUTES),
        Hour(R.string.label__reminder_hours, UNIT_HOURS),
        Day(R.string.label__reminder_days, UNIT_DAYS),
        Week(R.string.label__reminder_weeks, UNIT_WEEKS);

        private int resId;
        private String unitName;

        private OffsetUnit(int resId, String unitName) {
            this.resId = resId;
            this.unitName = unitName;
        }

        public int getResId() {
            return resId;
        }

        public String getUnitName() {
            return unitName;
        }

        /**
         * Linear search over the four constants. It returns null when no unit name matches,
         * including when unitName is null, so callers must check the result. For example "days"
         * gives Day, but "day" gives null.
         */
        public static OffsetUnit getFromName(String unitName) {
            for (OffsetUnit unit : OffsetUnit.values()) {
                if (unit.getUnitName().equals(unitName)) {
                    return unit;
                }
            }

            return null;
        }

    }

    public enum Type {
        SMS("sms"),
        MAIL("email"),
        AGENT("agent"),
        PUSH_NOTIFICATIONS("notify");

        private String typeName;

        private Type(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * Works the same way as OffsetUnit.getFromName: "email" gives MAIL, while "mail" or null
         * gives null.
         */
        public static Type getFromString(String typeName) {
            for (Type type : Type.values()) {
                if (type.getTypeName().equals(typeName)) {
                    return type;
                }
            }

            return null;
        }

    }
}
