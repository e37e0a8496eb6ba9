/*
 * Works out the day-millisecond windows that a paged event loader fetches around a selected day,
 * and decides whether more pages remain. Each page reaches out from the selected day by the
 * LoaderPart day counts multiplied by a level counter, which getLoadedTimePair advances and
 * resetLevels sets back to zero. The can-load checks compare page edges with the earliest and
 * latest event days read from the database. Paging forward also considers the last day any
 * recurring event can reach, taken from its until date or its count. Every page request sets the
 * isLoading flag, and only unlockLoading clears it.
 */
package ru.pelraro.calendar.utils;

import android.text.TextUtils;
import android.util.Pair;

import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.LoaderPart;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.RecurrenceHelper;
import ru.pelraro.calendar.utils.log.L;

public class TimeLoaderHelper {

    private static final String TAG = TimeLoaderHelper.class.getSimpleName();
    private static final String ERR_MEESAGE_EVENT_UNDEFINED = "isReccurenceEventAllowLoading. I cannot read the recurrenced event with uid : [%s]";

    /**
     * Caches the first window; it is rebuilt while the current timezone id differs from
     * mCurrentTimezone.
     */
    private Pair<Long, Long> mFirstTimePair;

    /**
     * Holds the earliest and latest event day from the database, where both zero means there are
     * no events. It stays null until loadRigorousTimeLimitations or a can-load check runs.
     */
    private Pair<Long, Long> mRigorousLimitation;

    private CalendarDatabase mDatabase;

    /**
     * Page day counts; both are null in the widget constructor, which getCurrentTimeLimitations
     * answers with the today-to-tomorrow window.
     */
    private final LoaderPart mNextPart;
    private final LoaderPart mPrevPart;
    private final CalendarApplication mApp;
    private final long mSelectedDayInMillis;
    private volatile boolean isLoading = true;

    /**
     * Page counters: at level n the far edge lies countDaysAtFirst + countDays * n days from the
     * selected day.
     */
    private volatile int mNextLevel;
    private volatile int mPreviousLevel;
    /**
     * Assigned only in the constructors, so once the timezone changes, getTodayFirstTimePair
     * rebuilds its cache on every call.
     */
    private String mCurrentTimezone;

    /**
     * The widget constructor leaves the database, parts and app null, so only getTodayTomorrowPair
     * and getCurrentTimeLimitations, which relies on it, work without them.
     */
    private TimeLoaderHelper(long dayInMillis) {
        mSelectedDayInMillis = dayInMillis;
        mNextPart = null;
        mPrevPart = null;
        mApp = null;
        mCurrentTimezone = DateTimeUtil.getTzId();
    }

    public TimeLoaderHelper(CalendarApplication app, long dayInMillis, LoaderPart nextPart, LoaderPart prevPart) {
        mApp = app;
        mDatabase = CalendarApplication.openDatabase();
        // A zero or negative selected day is reported through the crash reporter before the fields
        // are assigned.
        if (dayInMillis <= 0) {
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("DayInMillis cannot be less or equals zero!"));
        }
        mSelectedDayInMillis = dayInMillis;
        mNextPart = nextPart;
        mPrevPart = prevPart;
        mCurrentTimezone = DateTimeUtil.getTzId();
    }

    public static TimeLoaderHelper newInstanceForWidget() {
        return new TimeLoaderHelper(DateTimeUtil.getTodayInMillis());
    }

    /**
     * FIRST returns the cached first window and leaves the levels alone, while NEXT and PREV each
     * advance their own level by one; every call then sets isLoading.
     */
    public Pair<Long, Long> getLoadedTimePair(LoaderPart.Parts part) {
        Pair<Long, Long> timePair = null;
        switch (part) {
            case FIRST:
                timePair = getTodayFirstTimePair();
                break;
            case NEXT:
                timePair = getNextTimePair();
                break;
            case PREV:
                timePair = getPrevTimePair();
                break;
            default:
                break;
        }
        lockLoading();
        return timePair;
    }

    public void unlockLoading() {
        isLoading = false;
    }

    public void lockLoading() {
        isLoading = true;
    }

    public void loadRigorousTimeLimitations() {
        mRigorousLimitation = new Pair<Long, Long>(CursorParser.getMinDayInMillisOfEvents(mDatabase), CursorParser.getMaxDayInMillisOfEvents(mDatabase));
    }

    public Pair<Long, Long> getRigorousTimeLimitation() {
        return mRigorousLimitation;
    }

    public Pair<Long, Long> getTodayTomorrowPair() {
        Calendar calendarToday = DateTimeUtil.getCalendar();
        Calendar calendarTomorrow = DateTimeUtil.getCalendar();
        // A lenient Calendar, the default, carries DATE + 1 over month ends, so 31 January becomes
        // 1 February.
        calendarTomorrow.set(Calendar.DATE, calendarToday.get(Calendar.DATE) + 1);
        Pair<Long, Long> mTodayTomorrowPair = new Pair<Long, Long>(DateTimeUtil.getTodayInMillis(), DateTimeUtil.getDayInMillis(calendarTomorrow.getTimeInMillis()));
        return mTodayTomorrowPair;
    }

    public Pair<Long, Long> getCurrentTimeLimitations() {
        long first;
        long second;
        if (mPrevPart == null && mNextPart == null) {
            Pair<Long, Long> pair = getTodayTomorrowPair();
            first = pair.first;
            second = pair.second;
        } else {
            first = getPrevTimeByLevel(mPreviousLevel);
            second = getNextTimeByLevel(mNextLevel);
        }
        // Equal edges count as an error only when both levels are non-zero.
        if (first == second && mNextLevel != 0 && mPreviousLevel != 0) {
            String err = StringUtil.getFormattedString(TAG + " getCurrentTimeLimitations.StartDate and EndDate cannot be identically! : [%d]", first);
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException(err));
        }
        return new Pair<Long, Long>(first, second);
    }

    /**
     * Loads the bounds if they are missing and returns false when there are no events. Otherwise
     * it refuses only when the next edge is at or after the latest event day and no recurring
     * event reaches past it. For example, with the latest day D and an edge at D + 7, loading goes
     * on only if some recurring event ends after D + 7 or has no end.
     */
    public boolean canILoadNextData() {
        if (mRigorousLimitation == null) {
            loadRigorousTimeLimitations();
        }
        boolean canLoad;
        if (mRigorousLimitation.first.longValue() == 0 && mRigorousLimitation.second.longValue() == 0) {
            canLoad = false;
        } else {
            long time = getNextTimeByLevel(mNextLevel);
            if (mRigorousLimitation.second.longValue() <= time && !isReccurenceEventAllowLoading(time)) {
                L.verbose("TimeLoaderHelper. canILoadNextData. FALSE");
                canLoad = false;
            } else {
                L.verbose("TimeLoaderHelper. canILoadNextData. TRUE");
                canLoad = true;
            }
        }
        return canLoad;
    }
    
    public boolean isReccurencedEventsAllowGoOn() {
    	return isReccurenceEventAllowLoading(getNextTimeByLevel(mNextLevel));
    }


    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Needs the bounds already loaded by loadRigorousTimeLimitations or a can-load check.
     */
    public boolean isUserInRigorousField(long millis) {
        return millis <= mRigorousLimitation.second.longValue();
    }

    public boolean canILoadPreviousData() {
        if (mRigorousLimitation == null) {
            loadRigorousTimeLimitations();
        }
        boolean canLoad;
        if (mRigorousLimitation.first.longValue() == 0 && mRigorousLimitation.second.longValue() == 0) {
            canLoad = false;
        } else {
            // True while the previous edge at the current level is still later than the earliest
            // event day.
            canLoad = !(mRigorousLimitation.first.longValue() >= getPrevTimeByLevel(mPreviousLevel));
        }
        return canLoad;
    }

    /**
     * Uses mNextPart's first-page count on both sides, ordered earlier then later. With 7 days and
     * a selected day of 10 March, the window is (3 March, 17 March).
     */
    private Pair<Long, Long> getTodayFirstTimePair() {
        if (mFirstTimePair == null || !mCurrentTimezone.equals(DateTimeUtil.getTzId())) {
            Calendar firstCalendar = DateTimeUtil.getCalendar();
            firstCalendar.setTimeInMillis(mSelectedDayInMillis);
            firstCalendar.set(Calendar.DATE, firstCalendar.get(Calendar.DATE) + mNextPart.getCountDaysAtFirst());
            long first = DateTimeUtil.getDayInMillis(firstCalendar.getTimeInMillis());
            Calendar secondCalendar = DateTimeUtil.getCalendar();
            secondCalendar.setTimeInMillis(mSelectedDayInMillis);
            secondCalendar.set(Calendar.DATE, secondCalendar.get(Calendar.DATE) - mNextPart.getCountDaysAtFirst());
            long second = DateTimeUtil.getDayInMillis(secondCalendar.getTimeInMillis());
            mFirstTimePair = new Pair<Long, Long>(second, first);
        }
        return mFirstTimePair;
    }

    /**
     * Covers the current level's edge to the next level's edge: with countDaysAtFirst 7 and
     * countDays 14, level 0 yields days +7 to +21.
     */
    private Pair<Long, Long> getNextTimePair() {
        long first = getNextTimeByLevel(mNextLevel);
        turnUpNextLevel();
        long second = getNextTimeByLevel(mNextLevel);
        return new Pair<Long, Long>(first, second);
    }

    /**
     * The pair is swapped so it stays ascending: with the same counts, level 0 yields days −21 to
     * −7.
     */
    private Pair<Long, Long> getPrevTimePair() {
        long first = getPrevTimeByLevel(mPreviousLevel);
        turnUpPrevLevel();
        long second = getPrevTimeByLevel(mPreviousLevel);
        return new Pair<Long, Long>(second, first);
    }

    private long getPrevTimeByLevel(int level) {
        int countDays = mPrevPart.getCountDaysAtFirst() + (mPrevPart.getCountDays() * level);
        Calendar calendar = DateTimeUtil.getCalendar();
        calendar.setTimeInMillis(mSelectedDayInMillis);
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - countDays);
        long prev = DateTimeUtil.getDayInMillis(calendar.getTimeInMillis());
        return prev;
    }

    private long getNextTimeByLevel(int level) {
        int countDays = mNextPart.getCountDaysAtFirst() + (mNextPart.getCountDays() * level);
        Calendar calendar = DateTimeUtil.getCalendar();
        calendar.setTimeInMillis(mSelectedDayInMillis);
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + countDays);
        long next = DateTimeUtil.getDayInMillis(calendar.getTimeInMillis());
        return next;
    }

    /**
     * The query takes non-temporary, non-deleted recurring events whose calendar uid is not in
     * enabled_calendars, and only their uids are used. An event with neither count nor until makes
     * the method return true at once. Otherwise the latest end day across all the events decides,
     * and with no such events the answer is false.
     */
    private boolean isReccurenceEventAllowLoading(long dayInMillisLimitation) {
        List<String> uids = CursorParser.getListUids(mDatabase.query("SELECT events.day_in_millis, events.uid, events.dtstart_millis, events.dtend_millis, events.calendar, events.summary, events.dtstart, events.dtend, events.duration, events.fullday, events.recurrence, events.recurrence_end, colors.color AS color_value FROM events, calendars, colors WHERE events.calendar = calendars.uid AND calendars.color=colors.id AND calendars.uid not in (select uid from enabled_calendars) AND events.temporary = '0' AND events.recurrence NOT NULL AND events.deleted='0'"), false);

        if (!CollectionUtils.isEmpty(uids)) {
            boolean allowed = false;
            SortedSet<Long> listDays = null;
            for (String uid : uids) {
                Event e = getEventByUid(uid);
                if (e != null) {
                    Recurrence recurrence = e.getRecurrence();
                    if (recurrence != null) {
                        String count = recurrence.getCount();
                        String until = recurrence.getUntil();
                        if (TextUtils.isEmpty(count) && TextUtils.isEmpty(until)) {
                            return true;
                        } else {
                            if (listDays == null) {
                                listDays = new TreeSet<Long>();
                            }

                            if (!TextUtils.isEmpty(until)) {
                                // Until is resolved in the event's own timezone.
                                long dayInMillisUntil = DateTimeUtil.getDayInMillis(until, e.getTz());
                                listDays.add(dayInMillisUntil);
                            }
                            if (!TextUtils.isEmpty(count)) {
                                // RecurrenceHelper derives the day of the last occurrence from the
                                // count and the event's start.
                                long dayInMillisCount = RecurrenceHelper.getLastDayInMillisByRecurrenceCount(recurrence, e.getDateStartLong());
                                listDays.add(dayInMillisCount);
                            }
                        }
                    }
                }
            }
            if (!CollectionUtils.isEmpty(listDays)) {
                // The set is sorted, so last() is the latest end day among all the events.
                long lastDayInMillis = listDays.last();
                // дата окна, находится левее предела рекуррентного события
                allowed = dayInMillisLimitation < lastDayInMillis;
            }
            return allowed;
        }
        return false;

    }

    /**
     * Returns the largest repeat count among the same recurring events, or -1 when none has a
     * count; a count that is not an integer makes parseInt throw.
     */
    public int getMaxCountRepeats() {
        List<String> uids = CursorParser.getListUids(mDatabase.query("SELECT events.day_in_millis, events.uid, events.dtstart_millis, events.dtend_millis, events.calendar, events.summary, events.dtstart, events.dtend, events.duration, events.fullday, events.recurrence, events.recurrence_end, colors.color AS color_value FROM events, calendars, colors WHERE events.calendar = calendars.uid AND calendars.color=colors.id AND calendars.uid not in (select uid from enabled_calendars) AND events.temporary = '0' AND events.recurrence NOT NULL AND events.deleted='0'"), false);
        SortedSet<Integer> listCount = null;
        if (!CollectionUtils.isEmpty(uids)) {
            for (String uid : uids) {
                Event e = getEventByUid(uid);
                if (e != null) {
                    Recurrence recurrence = e.getRecurrence();
                    if (recurrence != null) {
                        String count = recurrence.getCount();
                        if (!TextUtils.isEmpty(count)) {
                            if (listCount == null) {
                                listCount = new TreeSet<Integer>();
                            }
                            int countInt = Integer.parseInt(count);
                            listCount.add(countInt);
                        }
                    }
                }
            }
        }
        return !CollectionUtils.isEmpty(listCount) ? listCount.last() : -1;
    }

    /**
     * Also reloads the bounds, so it needs the database that only the full constructor opens.
     */
    public void resetLevels() {
        mNextLevel = 0;
        mPreviousLevel = 0;
        loadRigorousTimeLimitations();
    }

    /**
     * A uid with no stored entity is reported through sendException, and null is returned so that
     * callers skip it.
     */
    private Event getEventByUid(String uid) {
        Event event = null;
        BaseEntity entity = EntityUtil.getBaseEntityByUid(uid, Entities.EVENT, false);
        if (entity == null) {
            generateException(uid);
        } else {
            event = (Event) entity;
        }
        return event;
    }

    private void generateException(String uid) {
        CalendarApplication.CrashReporter.sendException(new IllegalStateException(StringUtil.getFormattedString(ERR_MEESAGE_EVENT_UNDEFINED, uid)));
    }

    private void turnUpNextLevel() {
        ++mNextLevel;
    }

    private void turnUpPrevLevel() {
        ++mPreviousLevel;
    }

}
