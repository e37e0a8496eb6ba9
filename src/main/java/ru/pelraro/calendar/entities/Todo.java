/*
 * Represents a to-do item that can be built from a database Cursor, from a Parcel, or from JSON
 * through Gson and Jackson. The Cursor constructor copies only the columns the query selected and
 * leaves the rest at their defaults; it fills base-class fields such as uid, created, updated and
 * deleted through inherited setters. writeToParcel and readFromParcel are a pair that must keep
 * the same field order, and the base-class part is written and read last in both. equals compares
 * a subset of the fields and then defers to BaseEntity.
 */
package ru.pelraro.calendar.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.enums.TableTodo;
import ru.pelraro.calendar.utils.thirdparty.ModelUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Todo extends BaseEntity implements Parcelable {

    @Expose
    private String description;

    @Expose
    private String dtend;

    @Expose
    private String location;

    @Expose
    private String status;

    @Expose
    private String summary;

    @Expose
    private String tz;

    private long dayInMillis;

    public Todo(Cursor cursor) {
        List<String> columns = Arrays.asList(cursor.getColumnNames());

        if (columns.contains(TableTodo.COLUMN_UID.getName())) {
            setUid(cursor.getString(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_UID.getName())));
        }
        if (columns.contains(TableTodo.COLUMN_DTEND.getName())) {
            setDtend(cursor.getString(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_DTEND.getName())));
        }
        if (columns.contains(TableTodo.COLUMN_STATUS.getName())) {
            setStatus(cursor.getString(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_STATUS.getName())));
        }
        if (columns.contains(TableTodo.COLUMN_SUMMARY.getName())) {
            setSummary(cursor.getString(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_SUMMARY.getName())));
        }
        if (columns.contains(TableTodo.COLUMN_UPDATED.getName())) {
            // The updated and created values are read as text and then parsed. Long.parseLong
            // throws NumberFormatException if the stored value is null or not a whole number, so
            // these columns must hold digits such as "12345".
            setUpdated(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_UPDATED.getName()))));
        }
        if (columns.contains(TableTodo.COLUMN_CREATED.getName())) {
            setCreated(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_CREATED.getName()))));
        }
        if (columns.contains(TableTodo.COLUMN_DAY_IN_MILLIS.getName())) {
            setDayInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_DAY_IN_MILLIS.getName())));
        }
        if (columns.contains(TableTodo.COLUMN_TZ.getName())) {
            setTz(cursor.getString(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_TZ.getName())));
        }
        if (columns.contains(TableTodo.COLUMN_LOCATION.getName())) {
            setLocation(cursor.getString(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_LOCATION.getName())));
        }
        if (columns.contains(TableTodo.COLUMN_DESCRIPTION.getName())) {
            setDescription(cursor.getString(cursor.getColumnIndexOrThrow(TableTodo.COLUMN_DESCRIPTION.getName())));
        }
        if (columns.contains(TableEvents.COLUMN_DELETED.getName())) {
            // The deleted flag is an integer column: 1 means deleted, and 0 or any other value
            // means not deleted.
            setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(TableEvents.COLUMN_DELETED.getName())) == 1 ? true : false);
        }
    }

    public Todo() { }

    Todo(Parcel in) {
        readFromParcel(in);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDtend() {
        return dtend;
    }

    public void setDtend(String dtend) {
        this.dtend = dtend;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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

    public String getTz() {
        return tz;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public long getDayInMillis() {
        return dayInMillis;
    }

    public void setDayInMillis(long dayInMillis) {
        this.dayInMillis = dayInMillis;
    }

    @Override
    public boolean equals(Object o) {

        boolean result = false;
        if (o instanceof Todo) {

            Todo todo = (Todo) o;
            // Only description, dayInMillis, status and location are compared here. Two items that
            // differ only in summary, dtend or tz are still equal if BaseEntity.equals agrees.
            result = ModelUtil.areEqual(todo.getDescription(), description)
                    && ModelUtil.areEqual(todo.getDayInMillis(), dayInMillis)
                    && ModelUtil.areEqual(todo.getStatus(), status)
                    && ModelUtil.areEqual(todo.getLocation(), location);
            result = result && super.equals(o);
        }

        return result;
    }

    public static Parcelable.Creator<Todo> CREATOR = new Parcelable.Creator<Todo>() {
        public Todo createFromParcel(Parcel in) {
            return new Todo(in);
        }

        public Todo[] newArray(int size) {
            return new Todo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(dtend);
        dest.writeString(location);
        dest.writeString(status);
        dest.writeString(summary);
        dest.writeString(tz);
        dest.writeLong(dayInMillis);
        writeBaseToParcel(dest);
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them. Adding a field means adding it
     * at the same position in both methods.
     */
    protected void readFromParcel(Parcel source) {
        description = source.readString();
        dtend = source.readString();
        location = source.readString();
        status = source.readString();
        summary = source.readString();
        tz = source.readString();
        dayInMillis = source.readLong();
        readBaseFromParcel(source);
    }
}
