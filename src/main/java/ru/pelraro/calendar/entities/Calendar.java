/*
 * Holds one calendar's metadata, filled by setters, by JSON mapping, or from a database row
 * through the Cursor constructor. The cursor constructor copies only the columns present in the
 * query's projection, so a partial query leaves the other fields at their defaults. Attendees sit
 * in a private list that both the getter and the setter copy, and isShared works out sharing from
 * that list and the owner. colorValue is set only from a "color_value" column, while enabled
 * starts true and changes only through setEnabled.
 */
package ru.pelraro.calendar.entities;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import ru.pelraro.calendar.enums.TableCalendar;
import ru.pelraro.calendar.utils.JsonUtil;

/**
 * Jackson skips JSON properties that this class does not declare instead of failing on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Calendar extends BaseEntity {
    public static final int DEFAULT_COLOR_ID = 1;

    public enum Category {
        PRIVATE,
        SHARED,
        PUBLIC
    }

    public enum Visibility {
        OWNER
    }

    @Expose
    private String access;

    @Expose
    private List<Attendee> attendees;

    @Expose
    private String category;

    @Expose
    private int color;

    @Expose
    private String description;

    @Expose
    private String owner;

    @Expose
    private String summary;

    @Expose
    private String tz;

    @Expose
    private String visibility;

    private boolean enabled = true;

    private int colorValue;

    public Calendar() {
    }

    /**
     * Each column is checked for before it is read, so getColumnIndexOrThrow cannot throw here,
     * and a missing column leaves its field untouched.
     */
    public Calendar(Cursor cursor) {
        List<String> columns = Arrays.asList(cursor.getColumnNames());

        if (columns.contains(TableCalendar.COLUMN_SUMMARY.getName()))
            setSummary(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_SUMMARY.getName())));

        if (columns.contains(TableCalendar.COLUMN_UID.getName()))
            setUid(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_UID.getName())));

        if (columns.contains(TableCalendar.COLUMN_COLOR.getName()))
            setColor(cursor.getInt(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_COLOR.getName())));

        if (columns.contains(TableCalendar.COLUMN_ACCESS.getName()))
            setAccess(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_ACCESS.getName())));

        // The updated and created columns are read as text and parsed as long, so a null or
        // non-numeric value throws NumberFormatException and aborts construction.
        if (columns.contains(TableCalendar.COLUMN_UPDATED.getName()))
            setUpdated(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_UPDATED.getName()))));

        if (columns.contains(TableCalendar.COLUMN_CREATED.getName()))
            setCreated(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_CREATED.getName()))));

        // Attendees are stored as a JSON array string. A null or empty string is skipped, and a
        // parse failure is only printed, which leaves attendees null so that getAttendees returns
        // an empty list.
        if (columns.contains(TableCalendar.COLUMN_ATTENDEES.getName())) {
            String stringAttendees = cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_ATTENDEES.getName()));
            if (!TextUtils.isEmpty(stringAttendees)) {
                try {
                    setAttendees(JsonUtil.getFromJSONCollection(stringAttendees, Attendee.class));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (columns.contains(TableCalendar.COLUMN_CATEGORY.getName()))
            setCategory(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_CATEGORY.getName())));

        if (columns.contains(TableCalendar.COLUMN_DESCRIPTION.getName()))
            setDescription(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_DESCRIPTION.getName())));

        if (columns.contains(TableCalendar.COLUMN_OWNER.getName()))
            setOwner(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_OWNER.getName())));

        if (columns.contains(TableCalendar.COLUMN_TZ.getName()))
            setTz(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_TZ.getName())));

        if (columns.contains(TableCalendar.COLUMN_VISIBILITY.getName()))
            setVisibility(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_VISIBILITY.getName())));

        // Color.parseColor turns a string such as "#FF0000" into 0xFFFF0000 and throws
        // IllegalArgumentException for a format it does not recognise.
        if (columns.contains("color_value"))
            colorValue = Color.parseColor(cursor.getString(cursor.getColumnIndexOrThrow("color_value")));
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    /**
     * Returns a fresh copy that is never null, so callers may change it without touching this
     * calendar's list.
     */
    public ArrayList<Attendee> getAttendees() {
        return attendees != null ? new ArrayList<Attendee>(attendees) : new ArrayList<Attendee>(0);
    }

    /**
     * A null argument is ignored and keeps the current list; otherwise the list is copied, so
     * later changes to the caller's list do not leak in.
     */
    public void setAttendees(List<Attendee> attendees) {
        if (attendees != null)
            this.attendees = new ArrayList<Attendee>(attendees);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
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

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Counts as shared when it has attendees other than the owner alone. One attendee whose email
     * equals the owner gives false, while two attendees, or one with a different email, give true.
     * Each getAttendees call builds a new copy.
     */
    public boolean isShared() {
        return getAttendees() != null
                && !getAttendees().isEmpty()
                && !(getAttendees().size() == 1 && getAttendees().get(0).getEmail().equals(getOwner()));
    }

    public int getColorValue() {
        return colorValue;
    }
}
