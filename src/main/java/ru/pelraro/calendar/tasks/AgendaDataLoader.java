package ru.pelraro.calendar.tasks;

import android.database.Cursor;
import android.util.Pair;

import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.ui.views.AbstractPreview;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.RecurrenceHelper;
import ru.pelraro.calendar.utils.log.L;

public class AgendaDataLoader {
    /**
     * Opened once per instance through the application and used by every query below.
     */
    private final CalendarDatabase mDatabase;
    /**
     * Keyed by day_in_millis, so iteration runs in ascending day order whatever order items are
     * inserted in; parseDays replaces it with a fresh map, while the four-argument load and its
     * helpers add to the existing one.
     */
    private SortedMap<Long, AgendaItem> mItems;
    private long mNextEventDate;
    /**
     * Set only by the four-argument load; the latest candidate date before the range, or 0 when
     * none.
     */
    private long mPreviousEventDate;
    /**
     * Reused by every loadRecurrence call and returned by reference: index 0 feeds the
     * previous-date and index 1 the next-date computation, 0 meaning no value.
     */
    private long[] mRecurrenceCloseTime = new long[2];
    /**
     * Fixed at construction; only getDaysQuery reads it, to decide whether the day list is limited
     * to updated rows.
     */
    private final AbstractPreview.LoadMode mLoadMode;

    public AgendaDataLoader(AbstractPreview.LoadMode loadMode) {
        mDatabase = CalendarApplication.openDatabase();
        mLoadMode = loadMode;
        // Starts empty so the four-argument load can add to it without a null check.
        mItems = new ConcurrentSkipListMap<>();
    }

    public static String getDaysQuery(long updatedTime, Pair<Long, Long> dateRange, AbstractPreview.LoadMode loadMode,
                                      boolean loadExpiredTodo) {
        String query;
        if (AbstractPreview.LoadMode.UPDATE.equals(loadMode)) {
            query = StringUtil.getFormattedString("SELECT _id, day_in_millis FROM (SELECT events._id, " +
                            "events.day_in_millis FROM events INNER JOIN calendars ON events.calendar = " +
                            "calendars.uid WHERE day_in_millis>='%d' AND day_in_millis<='%d' AND " +
                            "events.updated >='%d' AND calendars.uid not in (select uid from enabled_calendars) " +
                            "AND events.temporary = '0'  UNION SELECT _id, day_in_millis FROM todo WHERE day_in_millis >= '%d'" +
                            "  AND day_in_millis <='%d' AND updated >='%d') WHERE day_in_millis > '0' GROUP BY day_in_millis " +
                            "ORDER BY day_in_millis ASC",
                    dateRange.first, dateRange.second, updatedTime, dateRange.first, dateRange.second, updatedTime);
        } else if (loadExpiredTodo) {
            query = StringUtil.getFormattedString("SELECT _id, day_in_millis FROM (SELECT events._id, events.day_in_millis " +
                            "FROM events INNER JOIN calendars ON events.calendar = calendars.uid WHERE day_in_millis>='%d' AND " +
                            "day_in_millis<='%d' AND calendars.uid not in (select uid from enabled_calendars) AND events.temporary ='0' " +
                            "UNION SELECT _id, day_in_millis FROM todo WHERE day_in_millis >= '%d'  " +
                            "AND day_in_millis <='%d') WHERE day_in_millis > '0' GROUP BY day_in_millis ORDER BY day_in_millis ASC",
                    dateRange.first, dateRange.second, dateRange.first, dateRange.second);
        } else {
            query = StringUtil.getFormattedString("SELECT _id, day_in_millis FROM (SELECT events._id, events.day_in_millis " +
                            "FROM events INNER JOIN calendars ON events.calendar = calendars.uid WHERE day_in_millis>='%d' AND " +
                            "day_in_millis<='%d' AND calendars.uid not in (select uid from enabled_calendars) AND events.temporary ='0' " +
                            "UNION SELECT _id, day_in_millis FROM todo WHERE day_in_millis >= '%d'  " +
                            "AND day_in_millis <='%d') WHERE day_in_millis > '0' GROUP BY day_in_millis ORDER BY day_in_millis ASC",
                    dateRange.first, dateRange.second, dateRange.first, dateRange.second);
        }
        return query;
    }

    /**
     * Gathers candidate days, then builds one AgendaItem per day. parseDays replaces mItems, so
     * earlier contents are dropped, but when no day is found the map is left as it was.
     * addExpiredTodo must run after parseDays or its entry would be lost in the reset.
     */
    public SortedMap<Long, AgendaItem> load(long updatedTime, Pair<Long, Long> dateRange, boolean additionalExpired,
                                            boolean isUpdating, boolean loadExpiredTodo) {
        final long startTime = System.currentTimeMillis();
        // Taken once so parseDays and addExpiredTodo compare against the same value of today.
        final long dateToday = DateTimeUtil.getTodayInMillis();

        String dayQuery = getDaysQuery(updatedTime, dateRange, mLoadMode, loadExpiredTodo);

        Cursor cursor = mDatabase.query(dayQuery);
        List<Long> lstDays = CursorParser.getListDayInMillis(cursor);

        // This query always filters on updated >= updatedTime whatever the mode, so days changed
        // since then are included even when the first query had no such filter.
        dayQuery = StringUtil.getFormattedString("SELECT _id, day_in_millis FROM (SELECT events._id, events.day_in_millis FROM events" +
                        " INNER JOIN calendars ON events.calendar = calendars.uid WHERE day_in_millis>='%d' AND day_in_millis<='%d' AND events.updated >='%d' " +
                        "AND calendars.uid not in (select uid from enabled_calendars) AND events.temporary = '0'  UNION SELECT _id, day_in_millis FROM todo" +
                        " WHERE day_in_millis >= '%d'  AND day_in_millis <='%d' AND updated >='%d') WHERE day_in_millis > '0' GROUP BY day_in_millis " +
                        "ORDER BY day_in_millis ASC", dateRange.first, dateRange.second, updatedTime, dateRange.first,
                dateRange.second, updatedTime);
        cursor = mDatabase.query(dayQuery);

        List<Long> lstUpdatedDays = CursorParser.getListDayInMillis(cursor);
        // When the first list is empty the updated list is used as is; otherwise it is appended,
        // which can repeat a day, e.g. [D1, D2] plus [D2] gives [D1, D2, D2].
        if (!CollectionUtils.isEmpty(lstUpdatedDays)) {
            if (CollectionUtils.isEmpty(lstDays)) {
                lstDays = lstUpdatedDays;
            } else {
                lstDays.addAll(lstUpdatedDays);
            }
        }

        if (!CollectionUtils.isEmpty(lstDays)) {
            // The HashSet drops repeats, turning [D1, D2, D2] into {D1, D2}; its iteration order
            // is arbitrary, which does not matter because mItems sorts by key.
            parseDays(new HashSet<>(lstDays), updatedTime, dateToday, isUpdating, loadExpiredTodo);
        }

        if (additionalExpired) {
            addExpiredTodo(updatedTime, dateToday);
        }

        L.verbose("Performance. {AgendaDataLoader}. Time : [%d]", (System.currentTimeMillis() - startTime));
        return mItems;
    }

    private void parseDays(final Set<Long> lstTimeMillis, long dateUpdated, long dateToday, boolean isUpdating, boolean loadExpiredTodo) {
        String eventQuery;
        String todoQuery;
        mItems = new ConcurrentSkipListMap<>();

        for (Long timeInMillis : lstTimeMillis) {
            AgendaItem dayItem = new AgendaItem();
            dayItem.setTime(timeInMillis);

            // Timed events need fullday 0, duration below 1440 and more24 0; the next query
            // negates each test, so an event with these columns set lands in one group only. Both
            // exclude deleted and temporary rows and calendars listed in enabled_calendars.
            eventQuery = StringUtil.getFormattedString("SELECT events.day_in_millis, events.uid, events.dtstart_millis, events.dtend_millis, " +
                    "events.calendar, events.summary, events.dtstart, events.dtend, events.duration, events.deleted, " +
                    "colors.color AS color_value FROM events, calendars, colors WHERE events.calendar = calendars.uid AND calendars.color=colors.id " +
                    "AND day_in_millis='%d' AND fullday='0' AND duration < '1440' AND more24 ='0' AND calendars.uid not in (select uid from enabled_calendars) " +
                    "AND events.temporary = '0' AND events.deleted='0'", timeInMillis);
            Cursor dayCursor = mDatabase.query(eventQuery);
            // A null cursor just leaves the day without timed events; the finally closes the
            // cursor even if an Event constructor throws.
            if (dayCursor != null) {
                try {
                    if (dayCursor.moveToFirst()) {
                        do {
                            final Event event = new Event(dayCursor);
                            Map<String, Event> events = dayItem.getEventsMap();
                            // Keyed by uid, so a repeated uid overwrites the earlier row.
                            events.put(event.getUid(), event);
                        } while (dayCursor.moveToNext());
                    }
                } finally {
                    dayCursor.close();
                }
            }

            eventQuery = StringUtil.getFormattedString("SELECT events.uid FROM events INNER JOIN calendars ON events.calendar = calendars.uid " +
                    "WHERE day_in_millis='%d' AND (fullday='1' OR duration >= '1440' OR more24='1') AND calendars.uid not in (select uid from enabled_calendars) " +
                    "AND events.temporary = '0' AND events.deleted='0'", timeInMillis);
            // getEntityMap returns null when no uid matched; CollectionUtils.isEmpty treats null
            // as empty, so nothing is put then.
            final Map<String, Event> mapFullday = getEntityMap(eventQuery, Event.class, Entities.EVENT);
            if (!CollectionUtils.isEmpty(mapFullday)) {
                dayItem.putFulldayEventsMap(mapFullday);
            }

            if (isUpdating) {
                todoQuery = StringUtil.getFormattedString("SELECT uid FROM todo WHERE updated >= '%d' AND day_in_millis ='%d' AND deleted='0'", dateUpdated, timeInMillis);
            } else if (loadExpiredTodo) {
                todoQuery = StringUtil.getFormattedString("SELECT uid FROM todo WHERE day_in_millis ='%d' AND status = 'needs-action' AND day_in_millis >='%d' " +
                        " AND deleted='0'", timeInMillis, dateToday);
            } else {
                todoQuery = StringUtil.getFormattedString("SELECT uid FROM todo WHERE day_in_millis ='%d' AND deleted='0'", timeInMillis);
            }

            Map<String, Todo> mapTodo = getEntityMap(todoQuery, Todo.class, Entities.TODO);
            if (!CollectionUtils.isEmpty(mapTodo)) {
                dayItem.putTodoMap(mapTodo);
            }

            dayItem.setType(0);
            mItems.put(dayItem.getTime(), dayItem);
        }
    }

    private void addExpiredTodo(long updateTime, long dateToday) {
        String todoQuery = StringUtil.getFormattedString("SELECT * FROM todo WHERE day_in_millis < '%d' AND status = 'needs-action' AND " +
                "day_in_millis > '0' UNION SELECT * FROM todo WHERE day_in_millis < '%d' AND day_in_millis > '0' AND updated >= '%d'", dateToday, dateToday, updateTime);
        Map<String, Todo> todoExpired = getEntityMap(todoQuery, Todo.class, Entities.TODO);
        if (!CollectionUtils.isEmpty(todoExpired)) {
            AgendaItem dayItem = new AgendaItem();
            dayItem.setType(1);
            dayItem.setTime(DateTimeUtil.getTodayInMillis() + 1);
            dayItem.putExpiredTodoMap(todoExpired);
            putExpiredItem(dayItem, dateToday);
        }
    }

    // The expired item is keyed one millisecond after today so it sorts right after today's entry.
    private void putExpiredItem(AgendaItem expiredItem, long dateToday) {
        if (mItems == null) {
            mItems = new ConcurrentSkipListMap<>();
        }
        mItems.put(dateToday + 1, expiredItem);
    }

    /**
     * Runs the query only for its uids, then loads each full entity through EntityUtil and casts
     * it to entityClass. Returns null, not an empty map, when no uid is found; uids whose lookup
     * returns null are skipped, so a non-null result can still be empty. Entries are sorted by
     * uid.
     */
    private <T extends BaseEntity> Map<String, T> getEntityMap(String query, Class<T> entityClass, Entities type) {
        final List<String> listUids = CursorParser.getListUids(mDatabase.query(query), false);
        Map<String, T> entityMap = null;
        if (!CollectionUtils.isEmpty(listUids)) {
            entityMap = new ConcurrentSkipListMap<>();
            for (String uid : listUids) {
                BaseEntity entity = EntityUtil.getBaseEntityByUid(uid, type, false);
                if (entity != null) {
                    entityMap.put(uid, CalendarUtil.getCastEntityClass(entity, entityClass));
                }
            }
        }
        return entityMap;
    }

    /**
     * Adds timed events in the inclusive range that were updated since updatedTime. recurrence IS
     * NULL leaves recurring events to loadRecurrence. Existing day items are extended rather than
     * replaced.
     */
    private void loadEvents(long updatedTime, long dateStart, long dateEnd) {
        final String query = String.format(" SELECT events.day_in_millis, events.uid, events.dtstart_millis, " +
                "events.dtend_millis, events.calendar, events.summary, events.dtstart, events.dtend, events.duration, events.deleted," +
                " colors.color AS color_value FROM events, calendars, colors \n WHERE events.calendar = calendars.uid " +
                "AND calendars.color=colors.id AND day_in_millis>='%d' AND day_in_millis<='%d' AND day_in_millis > '0' " +
                "AND calendars.uid not in (select uid from enabled_calendars) \n" +
                " AND fullday='0' AND duration < '1440' AND more24 ='0' AND recurrence IS NULL AND events.temporary ='0'" +
                " AND events.deleted='0' AND events.updated >='%d' ORDER BY day_in_millis ASC", dateStart, dateEnd, updatedTime);
        final Cursor cursor = mDatabase.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        final Event event = new Event(cursor);
                        final long dayInMillis = event.getDayInMillis();
                        // Get-or-create per day: the day may already hold an item from an earlier
                        // call on this instance, so the map is checked before a new type 0 item is
                        // made.
                        AgendaItem item = mItems.get(dayInMillis);
                        if (item == null) {
                            item = new AgendaItem();
                            item.setTime(dayInMillis);
                            item.setType(0);
                            mItems.put(dayInMillis, item);
                        }
                        final Map<String, Event> events = item.getEventsMap();
                        events.put(event.getUid(), event);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void loadTodo(long updatedTime, long dateStart, long dateEnd) {
        final String query = String.format("SELECT * FROM todo WHERE day_in_millis >='%d' AND " +
                "day_in_millis <='%d' AND updated >='%d' AND status='needs-action' AND deleted='0'", dateStart, dateEnd, updatedTime);
        final Cursor cursor = mDatabase.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        final Todo todo = new Todo(cursor);
                        final long dayInMillis = todo.getDayInMillis();
                        AgendaItem item = mItems.get(dayInMillis);
                        if (item == null) {
                            item = new AgendaItem();
                            item.setTime(dayInMillis);
                            item.setType(0);
                            mItems.put(dayInMillis, item);
                        }
                        final Map<String, Todo> mapTodo = item.getTodoMap();
                        mapTodo.put(todo.getUid(), todo);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Same get-or-create pattern as loadEvents, but for non-recurring events flagged fullday or
     * more24 or with duration exactly 1440; they are stored in the item's full-day map and no
     * colour column is selected.
     */
    private void loadFullday(long updatedTime, long dateStart, long dateEnd) {
        final String query = String.format("SELECT events.day_in_millis, events.uid, events.dtstart_millis, events.dtend_millis, " +
                "events.calendar, events.summary, events.dtstart, events.dtend, events.duration, events.fullday FROM events, calendars\n " +
                "WHERE events.calendar = calendars.uid AND (fullday='1' OR duration='1440' OR more24='1') AND " +
                " day_in_millis>='%d' AND day_in_millis<='%d' AND recurrence IS NULL AND events.temporary = '0' AND events.deleted='0' " +
                "AND events.updated >='%d' AND calendars.uid not in (select uid from enabled_calendars)", dateStart, dateEnd, updatedTime);
        final Cursor cursor = mDatabase.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        final Event event = new Event(cursor);
                        final long dayInMillis = event.getDayInMillis();
                        AgendaItem item = mItems.get(dayInMillis);
                        if (item == null) {
                            item = new AgendaItem();
                            item.setTime(dayInMillis);
                            item.setType(0);
                            mItems.put(dayInMillis, item);
                        }
                        final Map<String, Event> events = item.getEventsFulldayMap();
                        events.put(event.getUid(), event);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void loadExpiredTodo(long updatedTime) {
        final long dateToday = DateTimeUtil.getTodayInMillis();
        final String query = String.format("SELECT * FROM todo WHERE day_in_millis < '%d' \n" +
                " AND status = 'needs-action' AND updated >= '%d' AND day_in_millis > '0' AND deleted='0'", dateToday, updatedTime);
        final Cursor cursor = mDatabase.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    AgendaItem item = new AgendaItem();
                    item.setType(1);
                    item.setTime(DateTimeUtil.getTodayInMillis() + 1);
                    putExpiredItem(item, dateToday);
                    do {
                        final Todo todo = new Todo(cursor);
                        final Map<String, Todo> mapTodo = item.getExpiredMap();
                        mapTodo.put(todo.getUid(), todo);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    public SortedMap<Long, AgendaItem> load(long dateStart, long dateEnd, long updatedTime,
                                            boolean additionalExpired) {
        if (additionalExpired) {
            loadExpiredTodo(updatedTime);
        }
        loadEvents(updatedTime, dateStart, dateEnd);
        loadTodo(updatedTime, dateStart, dateEnd);
        loadFullday(updatedTime, dateStart, dateEnd);

        long[] closeRecurrence = loadRecurrence(dateStart, dateEnd, updatedTime);
        // Earliest event day after dateEnd; the limit placeholder is filled with 1 by
        // findNextEventDate.
        long eventNextDate = findNextEventDate("SELECT events.day_in_millis FROM events  INNER JOIN calendars ON " +
                        "events.calendar = calendars.uid WHERE events.day_in_millis>'%d' AND calendars.uid not in (select uid from enabled_calendars) " +
                        "AND events.temporary ='0' GROUP BY day_in_millis ORDER BY day_in_millis ASC limit %d",
                dateEnd);
        long todoNextDate = findNextEventDate("SELECT day_in_millis FROM todo  WHERE day_in_millis>'%d' " +
                "AND status = 'needs-action' GROUP BY day_in_millis ORDER BY day_in_millis ASC limit %d", dateEnd);

        // Combines two candidates where 0 means none: if both are positive the earlier wins;
        // otherwise max picks the single positive one or stays 0. E.g. 150 and 200 give 150, while
        // 0 and 200 give 200.
        if (eventNextDate > 0 && todoNextDate > 0) {
            mNextEventDate = Math.min(eventNextDate, todoNextDate);
        } else {
            mNextEventDate = Math.max(eventNextDate, todoNextDate);
        }

        // Same rule applied with the earliest recurrence date after the range from loadRecurrence.
        if (mNextEventDate > 0 && closeRecurrence[1] > 0) {
            mNextEventDate = Math.min(mNextEventDate, closeRecurrence[1]);
        } else {
            mNextEventDate = Math.max(mNextEventDate, closeRecurrence[1]);
        }

        // Backward search: the latest event day before dateStart, found by ordering descending;
        // eventNextDate is reused for it.
        eventNextDate = findNextEventDate("SELECT events.day_in_millis FROM events  INNER " +
                "JOIN calendars ON events.calendar = calendars.uid WHERE events.day_in_millis<'%d' " +
                "AND calendars.uid not in (select uid from enabled_calendars) AND events.temporary ='0' " +
                "AND events.day_in_millis>'0' GROUP BY day_in_millis ORDER BY day_in_millis DESC limit %d", dateStart);
        todoNextDate = findNextEventDate("SELECT day_in_millis FROM todo  WHERE day_in_millis<'%d' " +
                "AND status = 'needs-action' GROUP BY day_in_millis ORDER BY day_in_millis DESC limit %d", dateStart);

        // The latest candidate is wanted here, and max already ignores zeros, e.g. 90, 0 and a
        // recurrence date of 120 give 120.
        mPreviousEventDate = Math.max(eventNextDate, todoNextDate);
        mPreviousEventDate = Math.max(mPreviousEventDate, closeRecurrence[0]);

        // Returns the same map instance that later calls on this loader keep adding to.
        return mItems;
    }

    /**
     * Returns uids of non-temporary events marked deleted and updated since updatedTime, with no
     * date limit; the list is empty when there are none or the cursor is null.
     * getColumnIndexOrThrow throws IllegalArgumentException if the uid column is absent.
     */
    public List<String> loadDeletedEvents(long updatedTime) {
        List<String> forDelete = new LinkedList<>();
        final String query = String.format(" SELECT events.uid FROM events \n WHERE events.temporary ='0' " +
                "AND events.deleted='1' AND events.updated >='%d' ORDER BY day_in_millis ASC", updatedTime);
        Cursor cursor = mDatabase.query(query);
        if (cursor != null) {
            try {
                int colUid = cursor.getColumnIndexOrThrow(TableEvents.COLUMN_UID.getName());
                if (cursor.moveToFirst()) {
                    do {
                        forDelete.add(cursor.getString(colUid));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return forDelete;
    }

    public List<String> loadDeletedTodo(long dateStart, long dateEnd, long updaterTime) {
        List<String> forDelete = new LinkedList<>();
        final String query = String.format("SELECT uid FROM todo WHERE day_in_millis >='%d' AND " +
                "day_in_millis <='%d' AND updated >='%d' AND deleted='1'", dateStart, dateEnd, updaterTime);
        Cursor cursor = mDatabase.query(query);
        if (cursor != null) {
            try {
                int colUid = cursor.getColumnIndexOrThrow(TableEvents.COLUMN_UID.getName());
                if (cursor.moveToFirst()) {
                    do {
                        forDelete.add(cursor.getString(colUid));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return forDelete;
    }

    public List<String> loadCompletedTodo(long dateStart, long dateEnd, long updaterTime) {
        List<String> forDelete = new LinkedList<>();
        final String query = String.format("SELECT uid FROM todo WHERE day_in_millis >='%d' AND " +
                "day_in_millis <='%d' AND updated >='%d' AND deleted='0' AND status='completed'", dateStart, dateEnd, updaterTime);
        Cursor cursor = mDatabase.query(query);
        if (cursor != null) {
            try {
                int colUid = cursor.getColumnIndexOrThrow(TableEvents.COLUMN_UID.getName());
                if (cursor.moveToFirst()) {
                    do {
                        forDelete.add(cursor.getString(colUid));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return forDelete;
    }

    /**
     * Reads recurring events starting on or before dateEnd whose recurrence_end is 0 or at least
     * dateStart, newest first. It passes each to RecurrenceHelper.parseEvent together with the
     * range and mItems. Index 0 of the result keeps the largest returned first value and index 1
     * the smallest second value.
     */
    private long[] loadRecurrence(long dateStart, long dateEnd, long updateTime) {
        // Reset so values from an earlier call on this instance do not carry over.
        mRecurrenceCloseTime[0] = 0;
        mRecurrenceCloseTime[1] = 0;
        final String query = String.format("SELECT events.day_in_millis, events.uid, events.dtstart_millis," +
                        " events.dtend_millis, events.calendar, events.summary, events.dtstart, events.dtend, " +
                        "events.duration, events.fullday, events.recurrence, events.recurrence_end, " +
                        "colors.color AS color_value  FROM events, calendars, colors" +
                        "\n WHERE events.calendar = calendars.uid AND calendars.color=colors.id AND " +
                        "recurrence NOT NULL AND day_in_millis<='%d' AND day_in_millis > '0' and " +
                        "(recurrence_end == 0 OR recurrence_end>='%d') AND calendars.uid not in " +
                        "(select uid from enabled_calendars)\n AND events.temporary ='0' AND " +
                        "events.deleted='0' AND events.updated >='%d' ORDER BY day_in_millis DESC\n",
                dateEnd, dateStart, updateTime);
        final Cursor cursor = mDatabase.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    RecurrenceHelper recurrenceHelper = new RecurrenceHelper();

                    // One Calendar with its time cleared is created per call and shared by every
                    // parseEvent call in the loop.
                    Calendar calendar = DateTimeUtil.getCalendar();
                    DateTimeUtil.resetTime(calendar);
                    do {
                        final Event event = new Event(cursor);
                        long[] time = recurrenceHelper.parseEvent(event, dateStart, dateEnd, mItems, calendar);
                        // 0 means no value yet, so the first result is taken as is, even 0, and
                        // later zeros are ignored: second values 500, 0, 300 give 500, then 500,
                        // then 300.
                        if (mRecurrenceCloseTime[0] == 0) {
                            mRecurrenceCloseTime[0] = time[0];
                        } else if (time[0] > 0) {
                            mRecurrenceCloseTime[0] = Math.max(mRecurrenceCloseTime[0], time[0]);
                        }
                        if (mRecurrenceCloseTime[1] == 0) {
                            mRecurrenceCloseTime[1] = time[1];
                        } else if (time[1] > 0){
                            mRecurrenceCloseTime[1] = Math.min(mRecurrenceCloseTime[1], time[1]);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return mRecurrenceCloseTime;
    }

    /**
     * Fills the template's two placeholders with timeInMillis and a limit of 1, then returns
     * day_in_millis from the first row, or 0 when the cursor is null or empty. Whether it finds
     * the next or the previous date depends only on the template's comparison and ORDER BY.
     */
    private long findNextEventDate(String template, long timeInMillis) {
        String query = String.format(template, timeInMillis, 1);
        long result = 0;

        Cursor cursor = mDatabase.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int colDayMillis = cursor.getColumnIndexOrThrow(TableEvents.COLUMN_DAY_IN_MILLIS.getName());
                    result = cursor.getLong(colDayMillis);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Meaningful only after the four-argument load; 0 before that or when no later date exists.
     */
    public long getNextEventDate() {
        return mNextEventDate;
    }

    /**
     * Meaningful only after the four-argument load; 0 before that or when no earlier date exists.
     */
    public long getPreviousEventDate() {
        return mPreviousEventDate;
    }
}
