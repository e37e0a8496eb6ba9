package ru.pelraro.calendar.utils.date;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.Day;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.log.L;

public class DateTimeUtil {

    public static final int HALF_AN_HOUR = 30;

    public static final String DATE_FORMAT_TIME = "HH:mm";

    private static final String PATTERN_TIME_TWO_DAYS = "%s, %s - %s, %s";

    private static final String PATTERN_TIME_ONE_DAY = "%s, %s - %s";

    public static final String PATTERN_TIME_TWO_FULLDAY = "%s - %s";

    private static final String PATTERN_DAY_MONTH = "%d %s";

    private static final String PATTERN_DATE = "%d %s %d";

    /**
     * Six rows of seven give the 42 cells of the month grid. That is enough for any month: 31 days
     * plus at most six leading days is 37.
     */
    private static final int MAX_WEEKS = 6;

    private static final int COUNT_CELLS = MAX_WEEKS * 7;

    public static final int MINUTES_IN_DAY = 1440;

    public static final int MINUTES_IN_HOUR = 60;

    public static final int MAX_DAYS_PER_WEEK = 7;

    /**
     * 7 * 24 * 60 = 10080 minutes.
     */
    public static final int MINUTES_WEEK = MAX_DAYS_PER_WEEK * 24 * 60;

    private static final String APPENDIX_FORMAT = "0%d";

    private static final String PLUS = "+";

    private static final String SIGN_NO_TZ = "z";

    private static final String PATTERN_STRING_END_UTC = "z";

    private static final String TIMEZONE_UTC = "utc";

    public static final String DATE_FORMAT_DAY = "MM/dd/yyyy";

    public static final String SIMPLE_DATE_FORMAT_DASH = "yyyy-MM-dd";

    public static final String DATE_FORMAT_MILLIS_TZ = "yyyy-MM-dd'T'HH:mm:ssZZ";

    public static final String DATE_FORMAT_MILLIS_GMT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final String DIVIDER = " ";

    private static final int SIZE_TIME_STRING = 3;

    private static final int START_DAY_OF_MONTH = 1;

    /**
     * In initDaysOfMonth this is added to minus the first day's DAY_OF_WEEK to step back to the
     * grid's first column; Calendar.MONDAY is 2, so that column is Monday.
     */
    private static final int DAY_OFFSET = 2;

    private static final int LIMIT_COMPARATOR = 10;

    private static final int HOUR_24 = 24;

    /**
     * Raw offset plus the DST amount of the device zone, in milliseconds, as of the last
     * initMainData.
     */
    private static Integer sOffsetTimezone;

    private static String sTzId;

    private static TimeZone sTzDefault;

    /**
     * Local midnight starting the day of the last initMainData. getDescriptionDay and getDayOfWeek
     * compare against it, so it stays on that day until initMainData runs again.
     */
    private static long sTodayInMillis;

    private static DateTimeZone sJodaTz;

    private static Calendar sDateTomorrow;

    /**
     * Template captured in the device zone at the last initMainData. Only clones leave this class,
     * so its moment stays fixed between calls.
     */
    private static Calendar sCalendar;

    // The moment and offset that the listeners were last told of. A call without listeners (the
    // widget's) refreshes the values above but leaves these, so the screens still learn of a change.
    private static Calendar sSeenCalendar;

    private static Integer sSeenOffset;

    private static String sLocaleTzName;

    private static DateTimeFormatter sJodaDateTimeGmt;

    private static DateTimeFormatter sJodaDateTimeTz;

    private static DateTimeFormatter sJodaSimpleDateFormatter;

    private static DateTimeFormatter sJodaSimpleDateTimeFormatterDash;

    /**
     * Far-future limit in millis, recomputed on every initMainData call.
     */
    public static long MAX_VALUE_MILLIS;

    static {

        // Runs once when the class loads, with no listeners. This makes the shared state exist
        // before any method reads it and records the first seen moment and offset.
        initMainData(null, null, true);

    }

    private DateTimeUtil() {
    }

    /**
     * Every value set here is a snapshot, so this must run again after the device zone or date
     * changes. ignoreCallback only suppresses the day callback; a zone change is still reported.
     */
    public static void initMainData(OnDayChangeListener dayListener, OnTimeZoneChangeListener timezoneListener, boolean ignoreCallback) {

        boolean isSameDay = true;

        // Compares the moment the day listeners last saw with now. With no day listener, isSameDay
        // stays true, so onDayChanged is never reached on a null listener.
        if (dayListener != null && sSeenCalendar != null) {
            isSameDay = DateUtils.isSameDay(sSeenCalendar.getTime(), Calendar.getInstance().getTime());
        }

        // The default zone is read once here; the rest of the class uses this snapshot, not the
        // live default.
        sTzDefault = TimeZone.getDefault();

        sTzId = sTzDefault.getID();

        sJodaTz = DateTimeZone.forTimeZone(sTzDefault);

        sJodaSimpleDateTimeFormatterDash = ISODateTimeFormat.date();

        sJodaSimpleDateFormatter = DateTimeFormat.forPattern(DATE_FORMAT_DAY);

        sJodaDateTimeTz = DateTimeFormat.forPattern(DATE_FORMAT_MILLIS_TZ);

        sJodaDateTimeGmt = ISODateTimeFormat.dateTimeNoMillis();

        sJodaSimpleDateFormatter.withZone(sJodaTz);

        sJodaDateTimeTz.withZone(sJodaTz);

        sJodaSimpleDateTimeFormatterDash.withZone(DateTimeZone.UTC);

        sCalendar = Calendar.getInstance(sTzDefault);
        // A call with a day listener moves the seen moment forward. Without one, only the very
        // first call sets it.
        if (dayListener != null || sSeenCalendar == null) {
            sSeenCalendar = sCalendar;
        }

        //Initialize today
        sTodayInMillis = getDayInMillis(System.currentTimeMillis());

        //Initialize tomorrow
        sDateTomorrow = (Calendar) sCalendar.clone();

        // The calendar is lenient, so day 32 rolls into the next month; the clone keeps the
        // current time of day.
        sDateTomorrow.set(Calendar.DAY_OF_MONTH, sDateTomorrow.get(Calendar.DAY_OF_MONTH) + 1);

        //Max value millis

        final Calendar maxYearCalendar = getCalendar();

        // Changed on a clone, so sCalendar keeps the current moment.
        maxYearCalendar.set(Calendar.YEAR, 9999999);

        MAX_VALUE_MILLIS = maxYearCalendar.getTimeInMillis();

        boolean isTimeZoneChanged = false;

        //-- local tz name --//

        sLocaleTzName = sTzDefault.getID();

        // Adds the zone's DST amount whether or not DST is in force now, so the sum moves only
        // when the zone or its rules change. Example: raw +1 h with 1 h savings gives 7,200,000.
        int offset = sTzDefault.getRawOffset() + sTzDefault.getDSTSavings();

        // Compared with the offset the zone listeners last saw. The first call only records it.
        if (sSeenOffset != null && offset != sSeenOffset) {
            isTimeZoneChanged = true;
        }

        sOffsetTimezone = offset;
        // Same pattern as the seen moment: only a call with a zone listener, or the first call,
        // records the new offset.
        if (timezoneListener != null || sSeenOffset == null) {
            sSeenOffset = offset;
        }

        // The zone check wins, so a change of zone and day in one call reaches only the zone
        // listener.
        if (timezoneListener != null && isTimeZoneChanged) {
            timezoneListener.onTimeZoneChanged();
        }
        else if (!isSameDay && !ignoreCallback) {
            dayListener.onDayChanged();
        }
    }

    /**
     * A null string gives 0, which getTimeEventFullday shows as empty. Text whose last letter is z
     * in either case goes to the UTC parser. All other text is parsed with the entity zone,
     * falling back to the device zone id when that is null or empty.
     */
    public static long getMillisByFormat(String dateString, String entityTz) {
        long result;
        if (dateString == null) {
            result = 0;
        } else {
            if (entityTz == null || entityTz.length() == 0) {
                entityTz = sTzId;
            }
            if (dateString.toLowerCase().endsWith(PATTERN_STRING_END_UTC)) {
                result = DateTimeUtil.getJodaMillisGMT(dateString);
            } else {
                result = DateTimeUtil.getJodaMillisTz(dateString, entityTz);
            }
        }
        return result;
    }

    /**
     * Months are indexed by Calendar.MONTH, which starts at 0, so the array needs twelve names
     * with January first. A moment on the 5th of June gives "5 ", then months[5], a space and the
     * year.
     */
    public static String getDateFromCalendar(long millis, String[] months) {

        final Calendar calendar = DateTimeUtil.getCalendar();
        calendar.setTimeInMillis(millis);
        String result = StringUtil.getFormattedString(PATTERN_DATE, calendar.get(Calendar.DAY_OF_MONTH), months[calendar.get(Calendar.MONTH)], calendar.get(Calendar.YEAR));
        return result;
    }

    /**
     * Cloned so callers can change it without moving the shared tomorrow, which stays at the day
     * after the last initMainData.
     */
    public static Calendar getTomorrow() {
        return (Calendar) sDateTomorrow.clone();
    }

    /**
     * Reads the live clock, not the snapshot. Minutes 1 to 30 snap to :30 of the same hour; 0 and
     * 31 to 59 go to :00 of the next hour. So 10:00 gives 11:00, 10:15 gives 10:30 and 10:45 gives
     * 11:00. Seconds and milliseconds are kept, and in the last hour of the day the lenient hour
     * 24 rolls into the next day.
     */
    public static Calendar getTimeRoundHalfhour() {

        Calendar result = Calendar.getInstance();

        if (result.get(Calendar.MINUTE) > HALF_AN_HOUR || result.get(Calendar.MINUTE) == 0) {
            result.set(Calendar.HOUR_OF_DAY, result.get(Calendar.HOUR_OF_DAY) + 1);
            result.set(Calendar.MINUTE, 0);
        } else {
            result.set(Calendar.MINUTE, HALF_AN_HOUR);
        }

        return result;
    }

    /**
     * FastDateFormat instances are cached per pattern and zone. The zone used is the snapshot from
     * the last initMainData, which overrides the calendar's own zone.
     */
    public static String formatDate(Calendar date, String pattern) {
        FastDateFormat fastFormat = FastDateFormat.getInstance(pattern, DateTimeUtil.sTzDefault);
        return fastFormat.format(date);
    }

    /**
     * The short form keeps the first three characters of the month name, so each name needs at
     * least three or substring throws. Example: day 7 with the short form gives "7 ", three
     * letters, a space and the year.
     */
    public static String getDayStringByFormat(Calendar calendar, boolean useDetailedForm, String[] months) {
        StringBuilder builder = new StringBuilder(5);

        //Prepare builder
        builder.append(calendar.get(Calendar.DAY_OF_MONTH));
        builder.append(DIVIDER);
        String month = months[calendar.get(Calendar.MONTH)];

        if (useDetailedForm) {
            builder.append(month);
        } else {
            builder.append(month.substring(0, 3));
        }

        builder.append(DIVIDER);
        builder.append(calendar.get(Calendar.YEAR));
        return builder.toString();
    }

    /**
     * Like getDateFromCalendar, without the year.
     */
    public static String getDay(long time, String[] months) {
        final Calendar calendar = DateTimeUtil.getCalendar();
        calendar.setTimeInMillis(time);
        return StringUtil.getFormattedString(PATTERN_DAY_MONTH, calendar.get(Calendar.DAY_OF_MONTH), months[calendar.get(Calendar.MONTH)]);
    }

    /**
     * Only exact matches count. event must equal today's local day start, or lie one
     * MILLIS_PER_DAY before or after it. Any other value gives null, including a later time on
     * today.
     */
    public static String getDescriptionDay(long event, Resources res) {

        String description = null;

        long diff = event - sTodayInMillis;

        if (diff == 0) {
            description = res.getString(R.string.label__today);
        } else if (diff + DateUtils.MILLIS_PER_DAY == 0) {
            description = res.getString(R.string.label__yesterday);
        } else if (diff - DateUtils.MILLIS_PER_DAY == 0) {
            description = res.getString(R.string.label__tomorrow);
        }

        return description;
    }

    /**
     * Names are indexed from Sunday: Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday
     * and one is subtracted. Today, yesterday and tomorrow give null; these are the same three
     * days getDescriptionDay labels.
     */
    public static String getDayOfWeek(long millis, String[] weekDays) {

        String dayOfWeekString;

        final Calendar calendar = DateTimeUtil.getCalendar();
        calendar.setTimeInMillis(millis);

        // Compared with today's local day start, so millis is expected to be a day start too.
        long diff = millis - sTodayInMillis;

        if (diff == 0) {
            dayOfWeekString = null;
        } else if (diff + DateUtils.MILLIS_PER_DAY == 0) {
            dayOfWeekString = null;
        } else if (diff - DateUtils.MILLIS_PER_DAY == 0) {
            dayOfWeekString = null;
        } else {
            int dayOfWeekInt = calendar.get(Calendar.DAY_OF_WEEK);
            dayOfWeekInt--;
            dayOfWeekString = weekDays[dayOfWeekInt];
        }

        return dayOfWeekString;
    }

    /**
     * Slash text is read as MM/dd/yyyy and dash text as ISO yyyy-MM-dd; both give midnight of that
     * date in the device zone. Null gives 0. Text with neither separator throws
     * IllegalStateException, and malformed text throws from Joda.
     */
    public static long getJodaSimpleDayInMillis(String dateString) {
        long result;
        if (dateString == null) {
            result = 0;
        } else if (dateString.contains("/")) {
            result = sJodaSimpleDateFormatter.withZone(DateTimeUtil.sJodaTz).parseDateTime(dateString).getMillis();
        } else if (dateString.contains("-")) {
            result = sJodaSimpleDateTimeFormatterDash.withZone(DateTimeUtil.sJodaTz).parseDateTime(dateString).getMillis();
        } else {
            throw new IllegalStateException("Unknown format!");
        }
        return result;
    }

    /**
     * Unlike getMillisByFormat, null text throws here. The parser expects yyyy-MM-dd'T'HH:mm:ss
     * followed by an offset or Z.
     */
    public static long getJodaMillisTz(String dateString, String entityTzId) {
        if (dateString == null) {
            throw new IllegalArgumentException("Date string cannot be null!");
        }
        DateTimeZone jodaEntityTz = DateTimeZone.forID(entityTzId == null ? sTzId : entityTzId);
        return sJodaDateTimeGmt.parseDateTime(dateString).withZone(jodaEntityTz).getMillis();
    }

    /**
     * The formatter is switched to UTC before parsing.
     */
    public static long getJodaMillisGMT(String dateString) {
        if (dateString == null) {
            throw new IllegalArgumentException("Date string cannot be null!");
        }
        return sJodaDateTimeGmt.withZoneUTC().parseDateTime(dateString).getMillis();
    }

    /**
     * Same output as getDay, taken from a calendar instead of millis.
     */
    public static String getStringDayByCalendar(String[] months, Calendar calendar) {
        return StringUtil.getFormattedString(PATTERN_DAY_MONTH, calendar.get(Calendar.DAY_OF_MONTH), months[calendar.get(Calendar.MONTH)]);
    }

    /**
     * Hour and minute in the device zone of the last initMainData, each padded to two digits. For
     * example, 9:05 becomes "09:05".
     */
    public static String formatTimeFromMillis(long millis) {
        final Calendar calendar = DateTimeUtil.getCalendar();
        calendar.setTimeInMillis(millis);
        StringBuilder builder = new StringBuilder(SIZE_TIME_STRING);
        builder.append(getStringHourValue(calendar.get(Calendar.HOUR_OF_DAY)));
        builder.append(":");
        builder.append(getStringValue(calendar.get(Calendar.MINUTE)));
        return builder.toString();
    }

    /**
     * Compares year, month and day fields only, each in its own calendar's zone. Two nulls count
     * as equal; a single null does not.
     */
    public static boolean isDateEqual(Calendar first, Calendar second) {
        boolean result = false;
        if (first != null && second != null) {
            if (first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
                    && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                    && first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH)) {
                result = true;
            }
        } else if (first == null && second == null) {
            result = true;
        }
        return result;
    }

    /**
     * True only when target's date is later than now's, checked by year, then month, then day. The
     * same day, an earlier day or a null argument gives false, and time of day is ignored.
     */
    public static boolean isFutureDay(Calendar target, Calendar now) {
        boolean result = false;
        if (target != null && now != null) {
            int nowValue = now.get(Calendar.YEAR);
            int targetValue = target.get(Calendar.YEAR);
            if (targetValue > nowValue) {
                result = true;
            } else if (targetValue == nowValue) {
                nowValue = now.get(Calendar.MONTH);
                targetValue = target.get(Calendar.MONTH);
                if (targetValue > nowValue) {
                    result = true;
                } else if (targetValue == nowValue) {
                    nowValue = now.get(Calendar.DAY_OF_MONTH);
                    targetValue = target.get(Calendar.DAY_OF_MONTH);
                    if (targetValue > nowValue) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compares hour of day and minute only, ignoring seconds. Nulls are handled as in isDateEqual.
     */
    public static boolean isTimeEqual(Calendar first, Calendar second) {
        boolean result = false;
        if (first != null && second != null) {
            if (first.get(Calendar.HOUR_OF_DAY) == second.get(Calendar.HOUR_OF_DAY) && first.get(Calendar.MINUTE) == second.get(Calendar.MINUTE)) {
                result = true;
            }
        } else if (first == null && second == null) {
            result = true;
        }

        return result;
    }

    /**
     * Values under 10 get a leading zero, so 7 gives "07".
     */
    private static String getStringValue(int value) {
        return value < LIMIT_COMPARATOR ? StringUtil.getFormattedString(APPENDIX_FORMAT, value) : String.valueOf(value);
    }

    private static String getStringHourValue(int value) {
        return getStringValue(value == HOUR_24 ? 0 : value);
    }

    /**
     * Returns the 42 local day starts of a month grid. The grid begins with the week row that
     * holds the first of cal's month and adds five more rows, so days of the next month fill the
     * end.
     */
    public static List<Date> initDaysOfMonth(Calendar cal) {

        final Calendar calendar = getCalendar();

        calendar.setTime(cal.getTime());

        // Moves to the first of the month. The time of day is kept here and stripped later, cell
        // by cell.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), START_DAY_OF_MONTH);

        int startOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // When the first's DAY_OF_WEEK equals Day.SU.getDayOfWeek(), seven is added. This pushes
        // the grid start a week earlier than the plain corrector would.
        if (startOfWeek == Day.SU.getDayOfWeek()) {
            startOfWeek += MAX_DAYS_PER_WEEK;
        }

        // Example: a first falling on Wednesday has DAY_OF_WEEK 4, giving -2 and starting the grid
        // on the Monday before.
        final int corrector = -startOfWeek + DAY_OFFSET;

        calendar.add(Calendar.DAY_OF_MONTH, corrector);

        final long start = System.currentTimeMillis();

        final List<Date> list = new ArrayList<>(COUNT_CELLS);

        for (int week = 0; week < MAX_WEEKS; week++) {
            for (int day = 0; day < MAX_DAYS_PER_WEEK; day++) {
                // getTime returns a new Date on each call, so each cell owns its object and can be
                // changed below.
                Date dt = calendar.getTime();
                Calendar lCal = getCalendar();
                lCal.setTime(dt);
                // Strips the time, so each cell equals getDayInMillis of its day.
                dt.setTime(DateTimeUtil.getDayInMillis(lCal.getTimeInMillis()));
                list.add(dt);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        L.verbose("Performance. initDaysOfMonth. Time : [%d]", System.currentTimeMillis() - start);

        return list;
    }

    /**
     * Day.findByDayOfWeek receives the Calendar DAY_OF_WEEK value in the device zone.
     */
    public static Day getDayByTimeInMillis(long millis) {
        final Calendar calendar = getCalendar();
        calendar.setTimeInMillis(millis);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return Day.findByDayOfWeek(dayOfWeek);
    }

    public static int getDayOfMonthByTimeInMillis(long millis) {
        final Calendar calendar = getCalendar();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Adds a day-of-month match to isAfterYear. The result is true only when both moments share
     * month and day and item's year is not earlier.
     */
    public static boolean isAfterYearCertain(long originalTime, long itemTime) {

        boolean truth = false;

        int diff;

        Calendar c1 = getCalendar();

        c1.setTimeInMillis(originalTime);

        Calendar c2 = getCalendar();

        c2.setTimeInMillis(itemTime);

        if (isAfterYear(originalTime, itemTime)) {
            diff = c2.get(Calendar.DAY_OF_MONTH) - c1.get(Calendar.DAY_OF_MONTH);
            if (diff == 0) {
                truth = true;
            }
        }
        return truth;
    }

    /**
     * Compares fields only. The result is true when item's year is the same as or later than
     * original's and both fall in the same month; the day is not checked. Example: an original in
     * March gives true for any March of that year or later.
     */
    public static boolean isAfterYear(long originalTime, long itemTime) {

        boolean truth = false;

        int diff;

        Calendar c1 = getCalendar();
        c1.setTimeInMillis(originalTime);

        Calendar c2 = getCalendar();
        c2.setTimeInMillis(itemTime);

        diff = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);

        if (diff >= 0) {
            diff = c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
            if (diff == 0) {
                truth = true;
            }
        }

        return truth;
    }

    /**
     * Milliseconds since local midnight, counting hours, minutes and seconds but dropping
     * milliseconds. Example: 09:30:15.500 gives (570 * 60 + 15) * 1000 = 34,215,000.
     */
    private static long getStartInMillisFromStartDay(long startMillis) {

        final Calendar calendar = getCalendar();

        calendar.setTimeInMillis(startMillis);

        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        long seconds = minutes * 60 + calendar.get(Calendar.SECOND);
        long tick = seconds * 1000;

        return tick;
    }

    /**
     * Text ending in z without a plus sign is parsed as UTC; anything else goes through
     * getMillisByFormat with the entity zone. Either way, the time into the day is measured in the
     * device zone. A null time throws NullPointerException at toLowerCase.
     */
    public static long getStartInMillisFromStartDay(String time, String entityTz) {

        String copiedString = time.toLowerCase();

        if (copiedString.endsWith(SIGN_NO_TZ) && !copiedString.contains(PLUS)) {
            return getStartInMillisFromStartDay(getJodaMillisGMT(time));
        } else {
            return getStartInMillisFromStartDay(getMillisByFormat(time, entityTz));
        }
    }

    /**
     * Matches only the text utc, in any case; null or empty gives false.
     */
    public static boolean isUtc(String timezone) {
        return !TextUtils.isEmpty(timezone) && TIMEZONE_UTC.equalsIgnoreCase(timezone.toLowerCase());
    }

    /**
     * In milliseconds, with the DST amount added as described in initMainData.
     */
    public static Integer getTzOffset() {
        return sOffsetTimezone;
    }

    /**
     * The null check covers use before the static initializer has set sCalendar. Callers get a
     * clone holding the moment and zone of the last initMainData, so they can change it freely but
     * should set their own time first.
     */
    public static Calendar getCalendar() {

        if (sCalendar == null) {
            sCalendar = Calendar.getInstance();
        }

        return (Calendar) sCalendar.clone();
    }

    /**
     * Prints the calendar's instant as yyyy-MM-dd with the ISO date formatter. A null calendar
     * throws IllegalArgumentException.
     */
    public static String getSimpleDateFormat(Calendar c) {
        if (c == null) {
            throw new IllegalArgumentException("Calendar cannot be null!");
        }
        return sJodaSimpleDateTimeFormatterDash.print(c.getTimeInMillis());
    }

    public static String getTimeString(Entities type, BaseEntity entity, String[] months) {

        String time = null;

        switch (type) {
            case EVENT: {

                Event event = (Event) entity;

                boolean fullday = event.isFullday();

                boolean takesMoreDay = event.isEventTakesMore24Hours();

                Recurrence recurrence = event.getRecurrence();

                final long endMillis = event.getDateEndLong();
                final long startMillis = event.getDateStartLong();

                // Without Recurrence
                if (recurrence == null) {
                    if (fullday && takesMoreDay && event.getDuration() > DateTimeUtil.MINUTES_IN_DAY) {
                        time = getTimeEventTwoFulldays(startMillis, endMillis, months);
                    } else if (fullday) {
                        time = getTimeEventFullday(startMillis, months);
                    } else if (takesMoreDay) {
                        time = getTimeEventFulldayMore24(startMillis, endMillis, months);
                    } else {
                        time = getTimeEventOneDay(startMillis, endMillis, months);
                    }
                } else { // With recurrence

                    if (fullday && takesMoreDay && event.getDuration() > DateTimeUtil.MINUTES_IN_DAY) {
                        time = getTimeEventTwoFulldays(startMillis, endMillis, months);
                    } else if (fullday) {
                        time = getTimeEventFullday(startMillis, months);
                    } else if (takesMoreDay) {
                        time = getTimeEventFulldayMore24(startMillis, endMillis, months);
                    } else {
                        time = getTimeEventOneDay(startMillis, endMillis, months);
                    }
                }
                break;
            }
            case TODO: {
                Todo todo = (Todo) entity;
                String dtend = todo.getDtend();
                if (!TextUtils.isEmpty(dtend)) {
                    time = getTimeEventFullday(getJodaSimpleDayInMillis(dtend), months);
                }
                break;
            }
        }

        return time;
    }

    /**
     * Whole days, rounded down: 36 hours gives 1 and 23 hours gives 0. Any negative span gives -1.
     */
    public static int getDiffDays(long start, long end) {

        long diffMillis = end - start;

        if (diffMillis < 0) {
            return -1;
        } else if (diffMillis == 0) {
            return 0;
        } else {
            return (int) (diffMillis / DateUtils.MILLIS_PER_DAY);
        }
    }

    /**
     * Получить день в миллисекундах.
     *
     * @param dateString      строка даты.
     * @param entityStringTz  таймзона события.
     * @param currentTz       текущая таймзона.
     * @param currentJodaTz   текущая таймзона в формате joda.
     * @return день в миллисекундах.
     */
    public static long getDayInMillis(String dateString, String entityStringTz, TimeZone currentTz, DateTimeZone currentJodaTz) {

        // forID throws for an id Joda does not know, while TimeZone.getTimeZone below falls back
        // to GMT. So the id must be one Joda accepts.
        final DateTimeZone jodaEntityTz = DateTimeZone.forID(entityStringTz);

        // Timezone события.
        final TimeZone entityTz = TimeZone.getTimeZone(entityStringTz);

        // Разница между текущей таймзоной и таймзоной события.
        final long offset = entityTz.getRawOffset() - (currentTz.getRawOffset() + currentTz.getDSTSavings()) + entityTz.getDSTSavings();

        // Дата события в таймзоне события.
        final long relativeDayInMillis = sJodaDateTimeGmt.parseDateTime(dateString).withZone(jodaEntityTz).getMillis() + Math.abs(offset);

        // The shifted moment's date is printed in the entity zone, then read back as midnight in
        // currentJodaTz. Example: entity at +3 h and current at UTC, neither with DST, give an
        // offset of 3 h. Then 22:00 UTC becomes 04:00 of the next day in the entity zone, and the
        // result is that next day's UTC midnight.
        final String formatedDate = sJodaSimpleDateTimeFormatterDash.withZone(jodaEntityTz).print(relativeDayInMillis);

        return sJodaSimpleDateTimeFormatterDash.withZone(currentJodaTz).parseDateTime(formatedDate).getMillis();
    }

    /**
     * Parses with getJodaMillisTz, then reduces the moment to its device-zone day start.
     */
    public static long getDayInMillis(String str, String entityTzId) {
        final long timeInMillis = DateTimeUtil.getJodaMillisTz(str, entityTzId);
        return getDayInMillis(timeInMillis);
    }

    /**
     * Round-trips through yyyy-MM-dd text in the device zone to reach local midnight. Example:
     * 23:30 local gives 00:00 local of the same date, and 00:00 maps to itself.
     */
    public static long getDayInMillis(long millis) {
        final String formatedDate = sJodaSimpleDateTimeFormatterDash.withZone(sJodaTz).print(millis);
        return sJodaSimpleDateTimeFormatterDash.withZone(sJodaTz).parseDateTime(formatedDate).getMillis();
    }

    public static long getTodayInMillis() {
        return sTodayInMillis;
    }

    /**
     * A zero or negative start yields an empty string; that covers the 0 that getMillisByFormat
     * and getJodaSimpleDayInMillis return for null text.
     */
    public static String getTimeEventFullday(long start, String[] months) {

        if (start <= 0) return "";

        return getDateFromCalendar(start, months);
    }

    public static String getTzId() {
        return sTzId;
    }

    /**
     * Both ends are shown as date then time, joined by a dash.
     */
    public static String getTimeEventFulldayMore24(long start, long end, String[] months) {
        return StringUtil.getFormattedString(PATTERN_TIME_TWO_DAYS,
                DateTimeUtil.getDateFromCalendar(start + 0, months),
                DateTimeUtil.formatTimeFromMillis(start + 0),
                DateTimeUtil.getDateFromCalendar(end + 0, months),
                DateTimeUtil.formatTimeFromMillis(end + 0));
    }

    /**
     * One date, then the start and end times; the end's date is not shown.
     */
    public static String getTimeEventOneDay(long start, long end, String[] months) {
        return StringUtil.getFormattedString(PATTERN_TIME_ONE_DAY,
                DateTimeUtil.getDateFromCalendar(start + 0, months),
                DateTimeUtil.formatTimeFromMillis(start + 0L),
                DateTimeUtil.formatTimeFromMillis(end + 0L));
    }

    /**
     * Two dates joined by a dash, with no times.
     */
    public static String getTimeEventTwoFulldays(long start, long end, String[] months) {
        return StringUtil.getFormattedString(PATTERN_TIME_TWO_FULLDAY,
                DateTimeUtil.getDateFromCalendar(start + 0, months),
                DateTimeUtil.getDateFromCalendar(end + 0, months));
    }

    /**
     * Hour of day from 0 to 23 and minute, in the device zone of the last initMainData.
     */
    public static Pair<Integer, Integer> getTimePair(long time) {
        Calendar c = getCalendar();
        c.setTimeInMillis(time);
        return new Pair<>(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Full-day bounds are day strings in MM/dd/yyyy or yyyy-MM-dd form; timed bounds are ISO
     * date-times parsed with tz. Example: a timed span from 10:00 to 11:30 is under a day and
     * gives the date, 10:00 and 11:30. A full-day span from D to D+2 exceeds a day and shows both
     * dates.
     */
    public static String getFormattedTimeString(Resources res, Boolean fullday, String dtstartString, String dtendString, String tz) {
        Long start, end;

        if (fullday == null) {
            fullday = false;
        }

        if (fullday) {

            start = DateTimeUtil.getJodaSimpleDayInMillis(dtstartString);
            end = DateTimeUtil.getJodaSimpleDayInMillis(dtendString);

        } else {

            start = DateTimeUtil.getJodaMillisTz(dtstartString, tz);
            end = DateTimeUtil.getJodaMillisTz(dtendString, tz);
        }

        Long offset = end - start;

        boolean takesMoreDay = false;

        // Exactly 24 h counts as multi-day for timed events. A one-day full-day range from D to
        // D+1 shows a single date.
        if (fullday ? offset > DateUtils.MILLIS_PER_DAY : offset >= DateUtils.MILLIS_PER_DAY) {
            takesMoreDay = true;
        }

        String time;

        // months_case supplies the month names for every branch below.
        final String[] months = res.getStringArray(R.array.months_case);

        if (!fullday) {
            if (takesMoreDay) {
                time = StringUtil.getFormattedString(PATTERN_TIME_TWO_DAYS,
                        DateTimeUtil.getDateFromCalendar(start, months),
                        DateTimeUtil.formatTimeFromMillis(start),
                        DateTimeUtil.getDateFromCalendar(end, months),
                        DateTimeUtil.formatTimeFromMillis(end));
            } else {
                time = StringUtil.getFormattedString(PATTERN_TIME_ONE_DAY,
                        DateTimeUtil.getDateFromCalendar(start, months),
                        DateTimeUtil.formatTimeFromMillis(start),
                        DateTimeUtil.formatTimeFromMillis(end)
                );
            }
        } else {
            if (takesMoreDay) {
                time = StringUtil.getFormattedString(PATTERN_TIME_TWO_FULLDAY, DateTimeUtil.getTimeEventFullday(start, months), DateTimeUtil.getTimeEventFullday(end, months));
            } else {
                time = DateTimeUtil.getTimeEventFullday(start, months);
            }
        }
        return time;
    }

    public static String getLocaleTimezoneId() {
        return sLocaleTzName;
    }

    /**
     * Day of month and time come from the last initMainData moment. On a lenient calendar, a day
     * past the new month's end rolls into the following month when read.
     */
    public static Calendar getCalendarForMonth(int year, int month) {
        Calendar calendar = getCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        return calendar;
    }

    /**
     * Calendar.add keeps the day within the target month, so the 31st moves to the last day of a
     * shorter month.
     */
    public static Calendar getNextMonth(int year, int month) {
        final Calendar calendar = getCalendarForMonth(year, month);
        calendar.add(Calendar.MONTH, 1);
        return calendar;
    }

    public static Calendar getPrevMonth(int year, int month) {
        final Calendar calendar = getCalendarForMonth(year, month);
        calendar.add(Calendar.MONTH, -1);
        return calendar;
    }

    /**
     * True when the moment falls in the first hour of the local day, 00:00 to 00:59, since
     * HOUR_OF_DAY 0 implies HOUR 0.
     */
    public static boolean isFromCurrentTimeZone(long key) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(key);
        return calendar.get(Calendar.HOUR) == 0 && calendar.get(Calendar.HOUR_OF_DAY) == 0;
    }

    /**
     * Adds one calendar day in the device zone, so month ends roll over and the time of day is
     * kept.
     */
    public static Date getNextDay(Date date) {
        Calendar cal = getCalendar();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * Changes the given calendar in place. HOUR_OF_DAY is set after HOUR, so Calendar resolves the
     * hour from the 24-hour field. The result is 00:00:00.000 of the same date in the calendar's
     * own zone.
     */
    public static void resetTime(Calendar calendar) {
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Called by initMainData when the local date differs from the one last seen by a call with a
     * day listener, unless ignoreCallback is set.
     */
    public interface OnDayChangeListener {
        void onDayChanged();
    }

    /**
     * Called by initMainData when the device zone offset differs from the one last seen by a call
     * with a zone listener.
     */
    public interface OnTimeZoneChangeListener {
        void onTimeZoneChanged();
    }

}
