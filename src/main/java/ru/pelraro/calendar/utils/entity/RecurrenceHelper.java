/*
 * Expands recurring calendar events into the concrete days they fall on. There are two paths. In
 * the first, the constructor loads the uids of recurring events, and parse() walks either the
 * agenda items of an IContainer or a busy-day map, adding each occurrence allowed by the until
 * date or the repeat count. In the second, parseEvent steps a Calendar through one event's
 * frequency, fills a SortedMap of AgendaItems inside a time window, and reports the nearest
 * occurrence on each side of that window. The static helpers check whether an event's start day is
 * one of its repeat days and estimate when a count-limited series ends. setEvent24Helper must be
 * called before parse() if events spanning more than 24 hours should be passed on to
 * Event24Helper.
 */
package ru.pelraro.calendar.utils.entity;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.WeekDayRepeat;
import ru.pelraro.calendar.enums.Day;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.container.IContainer;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;

/**
 * Works in two ways. An instance built with a preview and a container serves parse(). A bare
 * instance serves parseEvent, which needs only mCloseEventTime.
 */
public final class RecurrenceHelper {

    /**
     * Format strings for the exceptions sent to the crash reporter. StringUtil.getFormattedString
     * fills their placeholders with frequency, repeat list and count.
     */
    private static final String ERR_RECURRENCE_REPEAT_FREQ = "Invalid repeat freq : [%s], type : [%s], count : [%s]";
    private static final String ERR_RECURRENCE_COUNT = "Invalid count : [%s], Freq : [%s]";
    /**
     * Days per interval for each frequency, used as the multiplier in getEndRepeatByCount. MONTH
     * and YEAR use the longest month and the leap-year length.
     */
    private static final int DAY = 1;
    private static final int WEEK = 7;
    private static final int MONTH = 31;
    private static final int YEAR = 366;

    /**
     * Chooses which structure parse() fills: the container's agenda items for AGENDA, or the
     * busy-day map for MONTH.
     */
    private Preview mPreview;
    private CalendarDatabase mDatabase;
    private IContainer<AgendaItem> mContainer;
    /**
     * Maps the start of a day in millis to the summed duration of events on that day.
     * addEventRecurrencedToBusyDay only adds to keys that already exist, because it unboxes the
     * stored value.
     */
    private Map<Long, Integer> mBusyMap;
    /**
     * Uids of recurring events, loaded once in the constructor and read again by every parse()
     * call.
     */
    private List<String> mRecurrencedUids;
    /**
     * Optional. While it is null, existUid returns false and no occurrence is handed on for
     * 24-hour processing.
     */
    private Event24Helper mEvent24Helper;
    /**
     * Reused by every parseEvent call: slot 0 holds the last occurrence before the window, slot 1
     * the first one after it. Callers receive this same array, so the next call overwrites what
     * they hold.
     */
    private long[] mCloseEventTime = new long[2];

    /**
     * Leaves every field null except mCloseEventTime. That is enough for parseEvent and the static
     * helpers, but parse() would fail on the null preview switch targets.
     */
    public RecurrenceHelper() {
        ;
    }

    public RecurrenceHelper(Preview preview, IContainer<AgendaItem> container) {
        mPreview    = preview;
        // The database stays in mDatabase, because parseRecurrenceEvents later loads each event by
        // uid through it.
        mDatabase   = CalendarApplication.openDatabase();
        mContainer  = container;
        // Selects recurring events that are neither temporary nor deleted and whose calendar uid
        // is absent from enabled_calendars. The joins with calendars and colors drop events that
        // have no matching calendar or color row. Only the uid column is kept afterwards.
        Cursor cursor = mDatabase.query(
            "SELECT events.day_in_millis, events.uid, events.dtstart_millis, events.dtend_millis, " +
            "events.calendar, events.summary, events.dtstart, events.dtend, events.duration, " +
            "events.fullday, events.recurrence, events.recurrence_end, colors.color AS color_value " +
            "FROM events, calendars, colors WHERE events.calendar = calendars.uid AND calendars.color=colors.id AND " +
            "calendars.uid not in (select uid from enabled_calendars) AND events.temporary = '0' AND events.recurrence NOT NULL AND events.deleted='0'"
        );
        mRecurrencedUids = CursorParser.getListUids(cursor, false);
    }

    /**
     * Removes from the caller's map, in place, each event whose start day is not among its weekly
     * or monthly repeat days. Daily, yearly, non-recurring and null entries are kept.
     */
    public static void validateAgendaUidsByStartRecurrence(Map<String, Event> eventMap) {
        if (!CollectionUtils.isEmpty(eventMap)) {
            Iterator<Map.Entry<String, Event>> iterator = eventMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Event> map    = iterator.next();
                String                key   = map.getKey();
                // Looking the value up by key gives the same Event as map.getValue().
                Event                 event = eventMap.get(key);
                if (!parseEventsInRepeats(event)) {
                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // the entry-set walk.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Estimates the day a count-limited series ends. It picks the days per interval and the number
     * of intervals for the frequency, then calls getEndRepeatByCount. It returns -1 when the count
     * is not a number or a weekly or monthly repeat list is empty. Errors are reported to the
     * crash reporter, not thrown. For example, weekly with count 5 on two weekdays gives 3
     * intervals of 7 days.
     */
    public static long getLastDayInMillisByRecurrenceCount(Recurrence recurrence, long eventStartDayInMillis) {
        long result = -1;
        final String recurrenceCount = recurrence.getCount();
        try {
            // A null or non-numeric count makes Integer.parseInt throw NumberFormatException,
            // which the catch below turns into a report and a result of -1.
            int countRepeats    = Integer.parseInt(recurrenceCount);
            int dayOfOccurrence = -1;
            int countIntervals  = -1;
            Recurrence.Freq freq = recurrence.getFrequency();
            switch (freq) {
                case DAILY: {
                        dayOfOccurrence = 1;
                        countIntervals  = countRepeats;
                    }
                    break;
                case WEEKLY: {
                        dayOfOccurrence = 7;
                        // The count is spread over the weekdays in the list, so the number of
                        // weeks is rounded up by getCountIntervals.
                        int lengthRepeatsInWeek = recurrence.getDaysWeekRepeat().length;
                        if (lengthRepeatsInWeek != 0) {
                            countIntervals = getCountIntervals(countRepeats, lengthRepeatsInWeek);
                        } else {
                            // countIntervals stays -1 here, so the guard below skips the
                            // computation and the method returns -1.
                            String errMsg = StringUtil.getFormattedString(ERR_RECURRENCE_REPEAT_FREQ, freq, recurrence.getDaysWeekRepeat(), recurrenceCount);
                            CalendarApplication.CrashReporter.sendException(new IllegalStateException(errMsg));
                        }
                    }
                    break;
                case MONTHLY: {
                        dayOfOccurrence = 31;
                        int lengthRepeatsInMonth = recurrence.getDaysMonthRepeat().length;
                        if (lengthRepeatsInMonth != 0) {
                            countIntervals = getCountIntervals(countRepeats, lengthRepeatsInMonth);
                        } else {
                            String errMsg = StringUtil.getFormattedString(ERR_RECURRENCE_REPEAT_FREQ, freq, recurrence.getMonthsRepeat(), recurrenceCount);
                            CalendarApplication.CrashReporter.sendException(new IllegalStateException(errMsg));
                        }
                    }
                    break;
                // One occurrence per year, so the number of intervals equals the count.
                case YEARLY: {
                        dayOfOccurrence = 366;
                        countIntervals = countRepeats;
                    }
                    break;
            }
            // A count of zero or less also leaves the result at -1.
            if (countIntervals > 0) {
                result = getEndRepeatByCount(eventStartDayInMillis, countIntervals, dayOfOccurrence, freq);
            }
        } catch (NumberFormatException exception) {
            String errMsg = StringUtil.getFormattedString(ERR_RECURRENCE_COUNT, recurrenceCount, recurrence.getFrequency());
            CalendarApplication.CrashReporter.sendException(new NumberFormatException(errMsg));
        }
        return  result;
    }

    public void setEvent24Helper(Event24Helper event24Helper) {
        mEvent24Helper = event24Helper;
    }

    /**
     * Does nothing when the preview is null or when the structure to fill is empty. Any preview
     * other than AGENDA and MONTH, DAY included, is ignored here.
     */
    public void parse() {
        if (mPreview != null) {
            switch (mPreview) {
                case AGENDA:
                    if (mContainer.size() > 0) {
                        parseRecurrenceEvents();
                    }
                    break;
                case MONTH:
                    if (!CollectionUtils.isEmpty(mBusyMap)) {
                        parseRecurrenceEvents();
                    }
                    break;
            }
        }
    }

    /**
     * Loads each recurring event fully by uid. Uids with no event, and events whose recurrence is
     * null, are skipped.
     */
    private void parseRecurrenceEvents() {
        if (!CollectionUtils.isEmpty(mRecurrencedUids)) {
            for (String uid : mRecurrencedUids) {
                Event event = mDatabase.getEventByUid(uid);
                if (event != null) {
                    Recurrence recurrence = event.getRecurrence();
                    if (recurrence != null) {
                        Recurrence.Freq freq = recurrence.getFrequency();
                        if (mPreview == Preview.MONTH) {
                            parseEventByFreq(freq, event, recurrence);
                        } else {
                            // Only the agenda path marks the event as recurrenced before adding it
                            // to items. The MONTH path only sums durations and leaves the flag
                            // untouched.
                            event.setRecurrenced(true);
                            parseEventByFreq(freq, event, recurrence);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null frequency is ignored. until and count are passed on as raw strings, and an empty
     * count means the series is limited by until alone.
     */
    private void parseEventByFreq(Recurrence.Freq freq, Event event, Recurrence recurrence) {
        if (freq != null) {
            String until = recurrence.getUntil();
            String countRepeats = recurrence.getCount();
            switch (freq) {
                case DAILY:
                    parseDailyRecurrence(event, until, countRepeats);
                    break;
                case WEEKLY:
                    String[] daysWeek = recurrence.getDaysWeekRepeat();
                    parseWeeklyRecurrence(event, daysWeek ,until, countRepeats);
                    break;
                case MONTHLY:
                    int[] daysMonth = recurrence.getDaysMonthRepeat();
                    parseMonthlyRecurrence(event, daysMonth, until, countRepeats);
                    break;
                case YEARLY:
                    parseYearlyRecurrence(event, until, countRepeats);
                    break;
            }
        }
    }

    /**
     * DAY shares the agenda logic. Previews other than AGENDA, DAY and MONTH add nothing.
     */
    private void parseDailyRecurrence(Event event, String until, String countRepeats) {
        switch (mPreview) {
            case AGENDA:
            case DAY:
                parseAgendaDailyRecurrence(event, until, countRepeats);
                break;
            case MONTH:
                parseMonthDailyRecurrence(event, until, countRepeats);
                break;
        }
    }

    /**
     * Adds the event to every item that is not of type 1 and lies on or after the event's start
     * day. Without a count, each such day up to until gets it. With count 3, day offsets 0, 1 and
     * 2 from the start qualify, and offset 3 does not.
     */
    private void parseAgendaDailyRecurrence(Event event, String until, String countRepeats) {
        for (AgendaItem item : mContainer.getListValues()) {
            long timeInMillis = item.getTime();
            if (timeInMillis >= event.getDayInMillis()) {
                if (1 != item.getType()) {
                    if (TextUtils.isEmpty(countRepeats) && needRepeat(until, timeInMillis)) {
                        addEventRecurrenceToItem(item, event);
                    } else if (!TextUtils.isEmpty(countRepeats) && needRepeat(event.getDayInMillis(), timeInMillis, countRepeats)) {
                        addEventRecurrenceToItem(item, event);
                    }
                }
            }
        }
    }

    /**
     * Same rules as the agenda walk, but applied to the busy-map keys. Each accepted day gets the
     * event's duration added.
     */
    private void parseMonthDailyRecurrence(Event event, String until, String countRepeats){
        if (!CollectionUtils.isEmpty(mBusyMap)) {
            for (Map.Entry<Long,Integer> longIntegerEntry: mBusyMap.entrySet()) {
                Long timeInMillis = longIntegerEntry.getKey();
                if (timeInMillis >= event.getDayInMillis()) {
                    if (TextUtils.isEmpty(countRepeats) && needRepeat(until, timeInMillis)) {
                        addEventRecurrencedToBusyDay(timeInMillis, event);
                    } else if (!TextUtils.isEmpty(countRepeats) && needRepeat(event.getDayInMillis(), timeInMillis, countRepeats)) {
                        addEventRecurrencedToBusyDay(timeInMillis, event);
                    }
                }
            }
        }
    }

    /**
     * publishCount is count − 1. When there is no COUNT (endRepeating 0) only the until check
     * applies; otherwise occurrences must fall on or before endRepeating. endRepeating is rounded up to
     * whole weeks from the Monday of the start week.
     */
    private void parseWeeklyRecurrence(Event event, String[] days, String until, String countRepeats) {
        // A null weekday list adds nothing for this event in either preview.
        if (days != null) {
            int lengthRepeatsInWeek = days.length;
            int publishCount = 0;
            int repeatsCount = 0;
            int lengthIntervals = 0;
            long endRepeating = 0;
            // With a count, the end is estimated in whole weeks. For count 5 on MO and WE: 3
            // intervals, publishCount 4, and endRepeating 21 days after the Monday of the start
            // week.
            if (!TextUtils.isEmpty(countRepeats)) {
                repeatsCount    = Integer.parseInt(countRepeats);
                lengthIntervals = getCountIntervals(repeatsCount, lengthRepeatsInWeek);
                publishCount    = repeatsCount - 1;
                endRepeating    = getEndRepeatByCount(event.getDateStartLong(), lengthIntervals, WEEK, Recurrence.Freq.WEEKLY);
            }
            switch (mPreview) {
                case AGENDA:
                case DAY:
                    // One counter runs through the passes for all weekdays. The count limit
                    // therefore covers the whole set of days, tallied in the loop's order of
                    // weekday and item.
                    int count = 0;
                    for (String dayRepeat : days) {
                        Day day = Day.findByName(dayRepeat);
                        for (AgendaItem item : mContainer.getListValues()) {
                            if (1 != item.getType()) {
                                long timeInMillis = item.getTime();
                                // Besides the start-day check, this also drops items whose type is
                                // not 0.
                                if (isActualAgendaItem(event.getDayInMillis(), timeInMillis, item.getType())) {
                                    Day dayItem = DateTimeUtil.getDayByTimeInMillis(timeInMillis);
                                    if (day.equals(dayItem)) {
                                        count = addRecurrencedEvent(publishCount, timeInMillis, event, count, endRepeating, item, until);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MONTH:
                    count = 0;
                    for (Map.Entry<Long,Integer> longIntegerEntry: mBusyMap.entrySet()) {
                        Long timeInMillis = longIntegerEntry.getKey();
                        // The start day is already counted in the busy map. If it is not one of
                        // the repeat weekdays, its duration is taken off once, and the loop stops
                        // because each key occurs only once.
                        if (timeInMillis == event.getDayInMillis() && !existDayInRepeats(days, event)) {
                            mBusyMap.put(timeInMillis, mBusyMap.get(timeInMillis) - event.getDuration());
                            break;
                        }
                    }
                    for (String dayRepeat : days) {
                        Day day = Day.findByName(dayRepeat);
                        for (Map.Entry<Long,Integer> longIntegerEntry: mBusyMap.entrySet()) {
                            Long timeInMillis = longIntegerEntry.getKey();
                            if (isActualDay(event.getDayInMillis(), timeInMillis)) {
                                Day dayItem = DateTimeUtil.getDayByTimeInMillis(timeInMillis);
                                if (day.equals(dayItem)) {
                                    // count stays 0 on this path. With a count set, a busy day is
                                    // added only when it is on or before endRepeating and the
                                    // count is at least 2.
                                    addRecurrenceEvent(publishCount, timeInMillis, event, count, endRepeating, until);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Mirrors the weekly logic, but matches the day-of-month numbers in days against each item's
     * day of month.
     */
    private void parseMonthlyRecurrence(Event event, int[] days, String until, String countRepeats) {
        if (days != null) {
            int lengthRepeats = days.length;
            int publishCount = 0;
            int repeatsCount = 0;
            int lengthIntervals = 0;
            long endRepeating = 0;
            if (!TextUtils.isEmpty(countRepeats)) {
                repeatsCount    = Integer.parseInt(countRepeats);
                lengthIntervals = getCountIntervals(repeatsCount, lengthRepeats);
                publishCount    = repeatsCount - 1;
                // For count 4 on days 5 and 20: 2 intervals, publishCount 3, and endRepeating
                // equal to day 10 of the start month plus 62 days.
                endRepeating    = getEndRepeatByCount(event.getDateStartLong(), lengthIntervals, MONTH, Recurrence.Freq.MONTHLY);
            }
            int count = 0;
            switch (mPreview) {
                // Only AGENDA is handled here, so a DAY preview adds no monthly occurrences,
                // unlike the weekly case.
                case AGENDA:
                    for (int dayRepeat : days) {
                        for (AgendaItem item : mContainer.getListValues()) {
                            if (1 != item.getType()) {
                                long timeInMillis = item.getTime();
                                if (isActualAgendaItem(event.getDayInMillis(), timeInMillis, item.getType())) {
                                    int dayOfMonth = DateTimeUtil.getDayOfMonthByTimeInMillis(timeInMillis);
                                    if (dayRepeat == dayOfMonth) {
                                        count = addRecurrencedEvent(publishCount, timeInMillis, event, count, endRepeating, item, until);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MONTH:
                    /*first day begin*/
                    Set<Map.Entry<Long, Integer>> busyMapEntry = mBusyMap.entrySet();
                    for (Map.Entry<Long,Integer> entry : busyMapEntry) {
                        Long timeInMillis = entry.getKey();
                        // The same start-day correction as in the weekly MONTH branch.
                        if (timeInMillis == event.getDayInMillis() && !existDayInRepeats(days, event)) {
                            mBusyMap.put(timeInMillis, mBusyMap.get(timeInMillis) - event.getDuration());
                            break;
                        }
                    }
                    /*first day end*/
                    for (int day : days) {
                        Set<Map.Entry<Long, Integer>> busyMapEntry2 = mBusyMap.entrySet();
                        for (Map.Entry<Long,Integer> entry : busyMapEntry2) {
                            Long timeInMillis = entry.getKey();
                            if (isActualDay(event.getDayInMillis(), timeInMillis)) {
                                int dayOfMonth = DateTimeUtil.getDayOfMonthByTimeInMillis(timeInMillis);
                                if (day == dayOfMonth) {
                                    addRecurrenceEvent(publishCount, timeInMillis, event, count, endRepeating, until);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    private void parseYearlyRecurrence(Event event, String until, String countRepeats) {
        int publishCount = 0;
        int repeatsCount = 0;
        long endRepeating = 0;
        if (!TextUtils.isEmpty(countRepeats)) {
            repeatsCount = Integer.parseInt(countRepeats);
            int lengthIntervals = getCountIntervals(repeatsCount, 1);
            publishCount = repeatsCount - 1;
            // For YEARLY, getEndRepeatByCount subtracts one interval, so count 1 ends on the start
            // day itself and count 2 ends 366 days later.
            endRepeating = getEndRepeatByCount(event.getDateStartLong(), lengthIntervals, YEAR, Recurrence.Freq.YEARLY);
        }
        int count = 0;
        switch (mPreview) {
            case AGENDA:
                for (AgendaItem item : mContainer.getListValues()) {
                    if (1 != item.getType()) {
                        long timeInMillis = item.getTime();
                        if (isActualAgendaItem(event.getDayInMillis(), timeInMillis, item.getType())) {
                            // The candidate days are only those that
                            // DateTimeUtil.isAfterYearCertain accepts against the event's start
                            // day.
                            if (DateTimeUtil.isAfterYearCertain(event.getDayInMillis(), timeInMillis)) {
                                count = addRecurrencedEvent(publishCount, timeInMillis, event, count, endRepeating, item, until);
                            }
                        }
                    }
                }
                break;
            case MONTH:
                Set<Map.Entry<Long,Integer>> busyMapEntry = mBusyMap.entrySet();
                for (Map.Entry<Long,Integer> entry : busyMapEntry) {
                    Long timeInMillis = entry.getKey();
                    if (isActualDay(event.getDayInMillis(), timeInMillis)) {
                        if (DateTimeUtil.isAfterYearCertain(event.getDayInMillis(), timeInMillis)) {
                            addRecurrenceEvent(publishCount, timeInMillis, event, count, endRepeating, until);
                        }
                    }
                }
                break;
        }
    }

    /**
     * An empty until means no end date. Otherwise until is turned into the start of its day in
     * millis, in the time zone id from DateTimeUtil, and the comparison includes that day.
     */
    private boolean needRepeat(String until, long toTimeInMillis) {
        boolean result = false;

        if (TextUtils.isEmpty(until)) {
            result = true;
        } else if (!TextUtils.isEmpty(until)) {
            long limitTimeInMillis = DateTimeUtil.getDayInMillis(until, DateTimeUtil.getTzId());
            if (toTimeInMillis <= limitTimeInMillis) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The count is read as a number of days from the start. A day 2.5 days after the start with
     * count 3 passes, because 2.5 < 3. Days before the start fail. A non-numeric count throws here
     * without being caught.
     */
    private boolean needRepeat(long startEventTimeInMillis, long toTimeInMillis, String countRepeats) {
        boolean result = false;

        if (toTimeInMillis >= startEventTimeInMillis) {
            int countRepeatsInt = Integer.parseInt(countRepeats);
            long diff = (toTimeInMillis - startEventTimeInMillis);
            // milliseconds in a day
            double daysDiff = diff / 8.64E07;
            if (daysDiff < countRepeatsInt) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Type 0 marks the items that can take occurrences. Every caller also skips type 1 before
     * calling this.
     */
    private boolean isActualAgendaItem(long timeEvent, long timeItem, int typeItem) {
        return ((typeItem == 0) && (timeItem >= timeEvent));
    }

    private boolean isActualDay(long timeEvent, long timeDay) {
        return timeDay >=  timeEvent;
    }

    /**
     * Without a count (endRepeating 0), only the until check applies. With a count, each accepted
     * day raises count, and days are accepted while count is at most publishCount. With count 3
     * that gives publishCount 2, so counts 0, 1 and 2 pass and 3 occurrences are added. The caller
     * must keep the returned value.
     */
    private int addRecurrencedEvent(int publishCount, long timeInMillis, Event event, int count, long endRepeating, AgendaItem item, String until) {
        if (endRepeating == 0 && needRepeat(until, timeInMillis)) {
            addEventRecurrenceToItem(item, event);
        } else if (timeInMillis <= endRepeating && count <= publishCount) {
            count++;
            addEventRecurrenceToItem(item, event);
        }
        return count;
    }

    /**
     * Busy-map counterpart of addRecurrencedEvent. It never adds under the DAY preview, compares
     * count with a strict <, and does not return an updated count.
     */
    private void addRecurrenceEvent(int publishCount, long timeInMillis, Event event, int count, long endRepeating, String until) {
        if (endRepeating == 0 && needRepeat(until, timeInMillis)) {
            if (!Preview.DAY.equals(mPreview)) {
                addEventRecurrencedToBusyDay(timeInMillis, event);
            }
        } else if (timeInMillis <= endRepeating && count < publishCount && !Preview.DAY.equals(mPreview)) {
            addEventRecurrencedToBusyDay(timeInMillis, event);
        }
    }

    /**
     * The same Event instance goes into every matching item, so its block day ends up as the day
     * of the last item it was added to. Full-day events and those over 24 hours go to the full-day
     * map. The event is passed to Event24Helper only when that helper knows the uid.
     */
    private void addEventRecurrenceToItem(AgendaItem item, Event event) {
        event.setBlockDayInMillis(item.getTime());
        if (event.isFullday() ||
                (event.isEventTakesMore24Hours() != null && event.isEventTakesMore24Hours())) {
            item.putFulldayEvent(event);
        } else {
            item.putEvent(event);
        }
        if (existUid(event.getUid())) {
            mEvent24Helper.processEvent(event, event.getBlockDayInMillis(), true);
        }
    }

    /**
     * Full-day events add no busy time. The key must already be in the map, or unboxing the null
     * duration fails.
     */
    private void addEventRecurrencedToBusyDay(Long timeInMillis, Event event) {
        Integer duration = mBusyMap.get(timeInMillis);
        if (!event.isFullday()) {
            duration += event.getDuration();
            mBusyMap.put(timeInMillis, duration);
        }
    }

    /**
     * Defaults to true: a null event, a missing recurrence, a null frequency, daily and yearly all
     * pass. Any other frequency value fails.
     */
    private static boolean parseEventsInRepeats(Event event) {
        boolean result = true;
        if (event != null) {
            Recurrence recurrence = event.getRecurrence();
            if (recurrence == null && event.getRecurrence() != null){
                return false;
            }
            if (recurrence != null) {
                Recurrence.Freq freq = recurrence.getFrequency();
                if (freq != null) {
                    switch (freq) {
                        case DAILY:
                            result = true;
                            break;
                        case WEEKLY:
                            String[] days = recurrence.getDaysWeekRepeat();
                            result = existDayInRepeats(days, event);
                            break;
                        case MONTHLY:
                            int[] daysMonth = recurrence.getDaysMonthRepeat();
                            result = existDayInRepeats(daysMonth, event);
                            L.verbose("parseEventsInRepeats. existDayInRepeats. Res  : [%s]", result);
                            break;
                        case YEARLY:
                            result = true;
                            break;
                        default:
                            result = false;
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compares the weekday of the block day, or of dayInMillis when the block day is 0, with each
     * repeat day. An event flagged as longer than 24 hours returns true at the first mismatch, so
     * any non-empty list passes for it. A null or empty list gives false.
     */
    private static boolean existDayInRepeats(String[] days, Event event) {
        if (days != null) {
            long dayInMillis = event.getBlockDayInMillis();
            if(dayInMillis == 0) {
                dayInMillis = event.getDayInMillis();
            }
            Day dayEvent = DateTimeUtil.getDayByTimeInMillis(dayInMillis);
            for (String day : days) {
                Day dayRepeat = Day.findByName(day);
                if (dayEvent.equals(dayRepeat )) {
                    return true;
                } else if (event.isEventTakesMore24Hours() != null && event.isEventTakesMore24Hours()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same check by day of month. A duration over 1440 takes the place of the over-24-hours flag
     * used in the weekday version.
     */
    private static boolean existDayInRepeats(int[] days, Event event) {
        if (days != null) {
            long dayInMillis = event.getBlockDayInMillis();
            if(dayInMillis == 0) {
                dayInMillis = event.getDayInMillis();
            }
            int dayInt = DateTimeUtil.getDayOfMonthByTimeInMillis(dayInMillis);
            for (int day : days) {
                if (dayInt == day) {
                    return true;
                } else if (event.getDuration() > 1440) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets an anchor day for the frequency, then adds countIntervals × dayOfOccurrence days by
     * setting DAY_OF_MONTH past the month's end and letting the Calendar roll forward. Daily with
     * count 3 from day 5 gives 5 + 2 × 1 = day 7.
     */
    private static long getEndRepeatByCount(long eventStartDayInMillis, int countIntervals, int dayOfOccurrence, Recurrence.Freq freq) {
        Calendar calendar = DateTimeUtil.getCalendar();
        calendar.setTimeInMillis(eventStartDayInMillis);    //start_day
        switch (freq) {
            case DAILY:
                countIntervals--;
                break;
            case WEEKLY:
                // Moves to the Monday of the current Calendar week, using the value the Day enum
                // gives. Which Monday that is depends on the Calendar's first day of the week.
                int dayOfStartWeek = Day.MO.getDayOfWeek();
                calendar.set(Calendar.DAY_OF_WEEK, dayOfStartWeek);
                break;
            case MONTHLY:
                /*find min recurrence day*/
                int minRecurrenceDay = 10;
                int[] recurrencesDay = {20, 30, minRecurrenceDay};
                Arrays.sort(recurrencesDay);
                minRecurrenceDay = recurrencesDay[0];
                calendar.set(Calendar.DAY_OF_MONTH, minRecurrenceDay);
                break;
            case YEARLY:
                countIntervals--;
                break;
        }

        // Weekly with 3 intervals: Monday + 21 days = the Monday three weeks later. Values beyond
        // the month's length carry into later months only if the Calendar is lenient.
        int endDay = (calendar.get(Calendar.DAY_OF_MONTH) + countIntervals * dayOfOccurrence);
        calendar.set(Calendar.DAY_OF_MONTH, endDay);
        return calendar.getTimeInMillis();
    }

    /**
     * Rounds the division up, so a partial interval counts as a whole one: 7 repeats over 3 days
     * gives 2 remainder 1, so 3. A zero divisor throws ArithmeticException.
     */
    private static int getCountIntervals(int countRepeats, int lengthRepeatsInInterval) {
        int rest = countRepeats % lengthRepeatsInInterval;
        int result = countRepeats / lengthRepeatsInInterval;
        if (rest != 0) {
            result++;
        }
        return result;
    }

    private boolean existUid(String uid) {
        return (mEvent24Helper != null && mEvent24Helper.existEventUid(uid));
    }

    /**
     * Gets or creates the item for the day, giving new items type 0. Events are keyed by uid, so
     * adding the same event twice on one day stores it once.
     */
    private void addEventToAgenda(Event event, long timeDay, SortedMap<Long, AgendaItem> map) {
        AgendaItem agendaItem = map.get(timeDay);
        if (agendaItem == null) {
            agendaItem = new AgendaItem();
            agendaItem.setTime(timeDay);
            agendaItem.setType(0);
            map.put(timeDay, agendaItem);
        }

        Map<String, Event> eventMap;
        if (event.isFullday()) {
            eventMap = agendaItem.getEventsFulldayMap();
        } else if (event.isEventTakesMore24Hours()) {
            eventMap = agendaItem.getEventsFulldayMap();
        } else {
            eventMap = agendaItem.getEventsMap();
        }

        eventMap.put(event.getUid(), event);
    }

    /**
     * Fills map with the event's occurrences from startDate to the earlier of endDate and the
     * series end, stepping the caller's Calendar by the frequency. It returns the shared
     * mCloseEventTime: the last occurrence before startDate, or 0, and the next one after the
     * window, or 0 when the series ends first.
     */
    public long[] parseEvent(Event event, long startDate, long endDate, SortedMap<Long, AgendaItem> map, Calendar calendar) {
        Recurrence recurrence = event.getRecurrence();

        long recurrenceEnd = event.getRecurrenceEndMillis();
        // A recurrence end of 0 means the series does not end. Either way, the walk stops at
        // endDate.
        if (recurrenceEnd == 0 || recurrenceEnd > endDate) {
            recurrenceEnd = endDate;
        }

        // Cleared so that neighbours found in the previous call don't carry over.
        mCloseEventTime[0] = 0;
        mCloseEventTime[1] = 0;
        switch (recurrence.getFrequency()) {
            case DAILY: {
                calendar.setTimeInMillis( Math.max(startDate, event.getDayInMillis()) );
                while (calendar.getTimeInMillis() <= recurrenceEnd) {
                    addEventToAgenda(event, calendar.getTimeInMillis(), map);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                // The calendar now stands one day after the last day added, which is the next
                // daily occurrence.
                long nextDay = calendar.getTimeInMillis();
                if (event.getRecurrenceEndMillis() == 0 || nextDay <= event.getRecurrenceEndMillis()) {
                    mCloseEventTime[1] = nextDay;
                }
                // Every day is an occurrence, so when the window opens after the event started,
                // the day before startDate is the previous occurrence.
                if (startDate > event.getDayInMillis()) {
                    calendar.setTimeInMillis(startDate);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    mCloseEventTime[0] = calendar.getTimeInMillis();
                }
            } break;
            case WEEKLY: {
                // The scans below use >, so this array must be in ascending order of Calendar
                // DAY_OF_WEEK values (Sunday = 1).
                WeekDayRepeat[] daysOfWeek = recurrence.getDaysWeekRepeatCorrect();
                calendar.setTimeInMillis( Math.max(startDate, event.getDayInMillis()) );
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int currentDayIndex = 0;
                // Finds the first repeat day on or after the current weekday. With Mon(2), Wed(4),
                // Fri(6) and a Thursday (5), the scan stops at index 2, Friday.
                while (currentDayIndex < daysOfWeek.length && dayOfWeek > daysOfWeek[currentDayIndex].day) {
                    currentDayIndex++;
                }
                if (startDate > event.getDayInMillis()) {
                    // The previous occurrence is the last repeat day of the week before, when no
                    // repeat day precedes the index. Otherwise it is the repeat day just before
                    // the index in this week, which is Wednesday in the Thursday example.
                    if (currentDayIndex == 0) {
                        calendar.add(Calendar.WEEK_OF_YEAR, -1);
                        calendar.set(Calendar.DAY_OF_WEEK, daysOfWeek[daysOfWeek.length - 1].day);
                    } else if (currentDayIndex <= daysOfWeek.length) {
                        calendar.set(Calendar.DAY_OF_WEEK, daysOfWeek[currentDayIndex - 1].day);
                    }
                    mCloseEventTime[0] = calendar.getTimeInMillis();
                    calendar.setTimeInMillis( Math.max(startDate, event.getDayInMillis()) );
                }
                // No repeat day is left in this week, so the walk starts at the first repeat day
                // of the next week.
                if (currentDayIndex == daysOfWeek.length) {
                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDayIndex = 0;
                }
                int currentDay = daysOfWeek[currentDayIndex].day;
                calendar.set(Calendar.DAY_OF_WEEK, currentDay);
                // Setting DAY_OF_WEEK can move the date back before startDate, so it is pushed
                // forward a week.
                if (calendar.getTimeInMillis() < startDate) calendar.add(Calendar.WEEK_OF_YEAR, 1);
                while (calendar.getTimeInMillis() <= recurrenceEnd) {
                    addEventToAgenda(event, calendar.getTimeInMillis(), map);
                    // A single repeat day steps a whole week. Several repeat days advance through
                    // the array and wrap into the next week.
                    if (daysOfWeek.length == 1) {
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                    } else {
                        currentDayIndex++;
                        if (currentDayIndex == daysOfWeek.length) {
                            currentDayIndex = 0;
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }
                        int nextDay = daysOfWeek[currentDayIndex].day;
                        calendar.set(Calendar.DAY_OF_WEEK, nextDay);
                    }
                }
                long nextDay = calendar.getTimeInMillis();
                if (event.getRecurrenceEndMillis() == 0 || nextDay <= event.getRecurrenceEndMillis()) {
                    mCloseEventTime[1] = nextDay;
                }
            } break;
            case MONTHLY: {
                // Must also be in ascending order for the index scan and wrap-around to work.
                int[] daysOfMonth = recurrence.getDaysMonthRepeat(); //1..31
                calendar.setTimeInMillis( Math.max(startDate, event.getDayInMillis()) );
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                int currentDayIndex = 0;
                while (currentDayIndex < daysOfMonth.length && dayOfMonth > daysOfMonth[currentDayIndex] ) currentDayIndex++;
                // Same previous-occurrence logic per month: the highest repeat day of the previous
                // month, or the repeat day just before the index in this month.
                if (startDate > event.getDayInMillis()) {
                    if (currentDayIndex == 0) {
                        calendar.add(Calendar.MONTH, -1);
                        calendar.set(Calendar.DAY_OF_MONTH, daysOfMonth[daysOfMonth.length - 1]);  // max repeat day
                    } else if (currentDayIndex <= daysOfMonth.length) {
                        calendar.set(Calendar.DAY_OF_MONTH, daysOfMonth[currentDayIndex - 1]);
                    }
                    mCloseEventTime[0] = calendar.getTimeInMillis();
                    calendar.setTimeInMillis( Math.max(startDate, event.getDayInMillis()) );
                }
                // Every repeat day in this month is behind the start, so the walk moves to the
                // next month's first repeat day.
                if (currentDayIndex == daysOfMonth.length) {
                    calendar.add(Calendar.MONTH, 1);
                    currentDayIndex = 0;
                }
                currentDayIndex = setRepeatDay(calendar, daysOfMonth, currentDayIndex);
                while (calendar.getTimeInMillis() <= recurrenceEnd) {
                    addEventToAgenda(event, calendar.getTimeInMillis(), map);
                    if (daysOfMonth.length == 1) {
                        // Setting day 1 before adding the month avoids clamping from a late day.
                        // Then setRepeatDay can skip a short month. With only day 31, from day 31
                        // the walk goes to day 1 of the next month; if that month has 30 days, it
                        // moves one more month and sets day 31.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.add(Calendar.MONTH, 1);
                        setRepeatDay(calendar, daysOfMonth, 0);
                    } else {
                        // Several repeat days advance through the array, wrapping to the next
                        // month after the last one.
                        currentDayIndex++;
                        if (currentDayIndex == daysOfMonth.length) {
                            currentDayIndex = 0;
                            calendar.add(Calendar.MONTH, 1);
                        }
                        currentDayIndex = setRepeatDay(calendar, daysOfMonth, currentDayIndex);
                    }
                }
                long nextDay = calendar.getTimeInMillis();
                if (event.getRecurrenceEndMillis() == 0 || nextDay <= event.getRecurrenceEndMillis()) {
                    mCloseEventTime[1] = nextDay;
                }
            } break;
            case YEARLY: {
                // Yearly repeats use the first month and first weekday rule only when both lists
                // exist. Otherwise repeatDay stays null, the correction does nothing, and each
                // year repeats the start date.
                int repeatMonth = 0; // 1..12
                WeekDayRepeat repeatDay = null;
                if (recurrence.getMonthsRepeat() != null && recurrence.getDaysWeekRepeatCorrect() != null) {
                    repeatMonth = recurrence.getMonthsRepeat()[0];
                    repeatDay = recurrence.getDaysWeekRepeatCorrect()[0];
                }
                calendar.setTimeInMillis(event.getDayInMillis());
                correctYearRepeatDate(calendar, repeatMonth, repeatDay);
                // Steps year by year up to the window. The last year before startDate remains in
                // slot 0.
                while (calendar.getTimeInMillis() < startDate) {
                    mCloseEventTime[0] = calendar.getTimeInMillis();
                    calendar.add(Calendar.YEAR, 1);
                    correctYearRepeatDate(calendar, repeatMonth, repeatDay);
                }
                while (calendar.getTimeInMillis() <= recurrenceEnd) {
                    addEventToAgenda(event, calendar.getTimeInMillis(), map);
                    calendar.add(Calendar.YEAR, 1);
                    correctYearRepeatDate(calendar, repeatMonth, repeatDay);
                }
                long nextDay = calendar.getTimeInMillis();
                if (event.getRecurrenceEndMillis() == 0 || nextDay <= event.getRecurrenceEndMillis()) {
                    mCloseEventTime[1] = nextDay;
                }
            } break;
        }

        return mCloseEventTime;
    };

    /**
     * Sets the calendar to daysOfMonth[index] and returns the index used. getActualMaximum gives
     * the current month's length: when the month is too short for that day, the walk goes on at the
     * first repeat day of the next month, since with a lenient Calendar day 31 in April rolls to
     * May 1.
     */
    private static int setRepeatDay(Calendar calendar, int[] daysOfMonth, int index) {
        // Compares the repeat day with the length of the current month.
        if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < daysOfMonth[index]) {
            index = 0;
            calendar.add(Calendar.MONTH, 1);
        }
        calendar.set(Calendar.DAY_OF_MONTH, daysOfMonth[index]);
        return index;
    }

    /**
     * Moves the calendar to the repeat weekday in the given week of repeatMonth, and does nothing
     * when repeatDay is null. The Sunday test reads the first day of the month the calendar holds
     * on entry, before the month is changed. When that day is a Sunday and the week number is
     * above 1, the week number is raised by one.
     */
    private void correctYearRepeatDate(Calendar calendar, int repeatMonth, WeekDayRepeat repeatDay) {
        if (repeatDay != null) {
            boolean addRepeatWeek = false;
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            if (calendar.get(Calendar.DAY_OF_WEEK) == 1 && repeatDay.repeat > 1)
                addRepeatWeek = true;
            calendar.set(Calendar.MONTH, repeatMonth - 1); // 0-11
            calendar.set(Calendar.WEEK_OF_MONTH, repeatDay.repeat + (addRepeatWeek ? 1 : 0));
            calendar.set(Calendar.DAY_OF_WEEK, repeatDay.day);
        }
    }
}
