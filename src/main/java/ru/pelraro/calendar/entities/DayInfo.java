/*
 * Computes the display strings for one row of a day list: the constructor derives all four final
 * fields from the resources, an item type and a time in milliseconds, and the getters only return
 * them. A regular day (type 0) gets a weekday, a title, a description and, when needed, a year.
 * Header types get only a label as title and leave the other three null.
 */
package ru.pelraro.calendar.entities;

import android.content.res.Resources;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class DayInfo {
    private final String dayOfWeek;
    private final String day;
    private final String description;
    private final String year;

    public DayInfo(Resources res, int itemType, long timeInMillis) {
        this.dayOfWeek = getDayOfWeek(res, itemType, timeInMillis);
        this.day = getTitle(res, itemType, timeInMillis);
        this.description = getDescription(res, itemType, timeInMillis);
        this.year = getYear(itemType, timeInMillis);
    }

    public String getDay() {
        return day;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public String getDescription() {
        return description;
    }

    public String getYear() {
        return year;
    }

    /**
     * Weekday names come from the week_days string array; rows other than regular days get null.
     */
    private String getDayOfWeek(Resources res, int itemType, long timeInMillis) {
        String dayOfWeek = null;

        if (itemType == 0)
            dayOfWeek = DateTimeUtil.getDayOfWeek(timeInMillis, res.getStringArray(R.array.week_days));

        return dayOfWeek;
    }

    // Type 0 is a regular day; 1, 2 and 3 are the expired, unsorted and finished headers.
    private String getTitle(Resources res, int itemType, long timeInMillis) {
        String title;

        switch (itemType) {
            case 0:
                title = DateTimeUtil.getDay(timeInMillis, res.getStringArray(R.array.months_case));
                break;
            case 1:
                title = res.getString(R.string.label__expired);
                break;
            case 2:
                title = res.getString(R.string.label__unsorted);
                break;
            case 3:
                title = res.getString(R.string.label__finished);
                break;
            // An unknown type yields an empty title rather than null.
            default:
                title = "";
                break;
        }

        return title;
    }

    private String getDescription(Resources res, int itemType, long timeInMillis) {
        String description = null;

        if (itemType == 0)
            description = DateTimeUtil.getDescriptionDay(timeInMillis, res);

        return description;
    }

    /**
     * The year is shown only for a regular day whose year differs from that of a calendar fresh
     * from DateTimeUtil.getCalendar() and is not 9999999. A day in the same year returns null, and
     * a day in another year returns that year's number as text.
     */
    private String getYear(int itemType, long timeInMillis) {
        String year = null;

        int currentYear = DateTimeUtil.getCalendar().get(java.util.Calendar.YEAR);

        // currentYear is read before this instance's time is set, so the comparison stays valid
        // even if getCalendar hands back a shared instance.
        java.util.Calendar calendar = DateTimeUtil.getCalendar();
        calendar.setTimeInMillis(timeInMillis);

        int eventYear = calendar.get(java.util.Calendar.YEAR);

        if (itemType == 0
                && currentYear != eventYear
                && eventYear != 9999999)
            year = String.valueOf(eventYear);

        return year;
    }
}
