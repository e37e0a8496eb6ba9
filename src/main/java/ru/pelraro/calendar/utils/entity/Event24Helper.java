/*
 * Collects events lasting at least 1440 minutes, or flagged more24, and spreads each over the
 * agenda container, one AgendaItem per day it covers. loadEvents fills the uid list that process
 * walks and the uid set that existEventUid checks. setAgendaItems must supply the container before
 * process or processEvent run, since both read and write it. For each covered day, processEvent
 * adds the event to an existing type-0 block or creates one, stepping a Calendar forward one day
 * at a time.
 */
package ru.pelraro.calendar.utils.entity;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.IContainer;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class Event24Helper {
    private final CalendarDatabase mDatabase = CalendarApplication.openDatabase();
    private final Container mContainer = Container.getsInstance();
    private IContainer<AgendaItem> mDataContainer;
    private List<String> mLoadedUids;
    /**
     * Month names used by getEventEndDateString when formatting the end date.
     */
    private String[] months;
    /**
     * Uids from the second, unwindowed query in loadEvents; existEventUid reads them.
     */
    private Set<String> mAllUids;

    /**
     * @param res Resources used to load month names
     */
    public Event24Helper(Resources res) {
        months = res.getStringArray(R.array.months_case);
    }

    /**
     * setAgendaItems(IContainer<AgendaItem> dataContainer) sets given values as a dataContainer
     * @param dataContainer data container
     */
    public void setAgendaItems(IContainer<AgendaItem> dataContainer) {
        this.mDataContainer = dataContainer;
    }

    public void loadEvents(Pair<Long, Long> timePair, boolean needJoinAllAndLoadedEvents) {
        // First query: events of at least 1440 minutes whose day_in_millis lies within timePair,
        // both ends inclusive. Temporary events and calendars whose uid appears in
        // enabled_calendars are excluded.
        String sql = StringUtil.getFormattedString("SELECT events.uid FROM events INNER JOIN calendars ON events.calendar = calendars.uid WHERE duration >= '%d' AND day_in_millis >='%d' AND day_in_millis <='%d' AND events.temporary = '0' AND calendars.uid not in (select uid from enabled_calendars)",
                1440, timePair.first, timePair.second);
        Cursor cursor = mDatabase.query(sql);
        this.mLoadedUids = CursorParser.getListUids(cursor, true);
        // The second query has no time window and also takes more24 rows, but drops fullday
        // events.
        sql = "SELECT events.uid FROM events INNER JOIN calendars ON events.calendar = calendars.uid WHERE (duration >= '1440' OR more24='1')AND events.temporary = '0' AND events.fullday != '1' AND calendars.uid not in (select uid from enabled_calendars)";
        cursor = mDatabase.query(sql);
        List<String> uids = CursorParser.getListUids(cursor, false);
        // Merging goes through a HashSet, so duplicate uids are dropped and the earlier list order
        // is lost.
        if (needJoinAllAndLoadedEvents && !CollectionUtils.isEmpty(uids)) {
            if (mLoadedUids == null) {
                mLoadedUids = new ArrayList<String>();
                mLoadedUids.addAll(uids);
            } else {
                Set<String> uniqueUids = new HashSet<String>(mLoadedUids);
                uniqueUids.addAll(uids);
                mLoadedUids = new ArrayList<String>(uniqueUids);
            }
        }
        // An empty second result leaves mAllUids as it was, so existEventUid may still answer from
        // an earlier load.
        if (!CollectionUtils.isEmpty(uids)) {
            mAllUids = new HashSet<String>(uids);
        }
    }

    public boolean isListEmpty() {
        return CollectionUtils.isEmpty(mLoadedUids);
    }

    /**
     * Empties the list in place; mAllUids is left untouched.
     */
    public void clean() {
        if (!CollectionUtils.isEmpty(mLoadedUids)) {
            mLoadedUids.clear();
        }
    }

    public boolean existEventUid(String uid) {
        return !TextUtils.isEmpty(uid) && !CollectionUtils.isEmpty(mAllUids) && mAllUids.contains(uid);
    }

    public void process(boolean createNew) {
        if (!CollectionUtils.isEmpty(mLoadedUids)) {
            for (String uid: mLoadedUids) {
                Event event = mDatabase.getEventByUid(uid);
                if (event != null) {
                    Long blockDayInMillis = event.getDayInMillis();
                    // Each event starts from its own day_in_millis; uids whose event no longer
                    // loads are skipped.
                    processEvent(event, blockDayInMillis, createNew);
                }
            }
        }
    }

    /**
     * processEvent inserts the Event into mDataContainer (IContainer<AgendaItem>) for every day it covers,
     * creating AgendaItems for days that have no block yet if necessary
     * @param event Event
     * @param blockDayInMillis long
     * @param createNew if true, creates a new item for the first day when no block exists, else stops
     */
    public void processEvent(Event event, Long blockDayInMillis, boolean createNew) {
        Calendar calendar = DateTimeUtil.getCalendar();
        int countDays = event.getCountDays();
        // Removing first keeps a reprocessed event from being added twice; with countDays of zero
        // the event is only removed.
        mDataContainer.removeEntity(event);
        for (int currentDay = 0; currentDay < countDays; currentDay++) {
            // The end values are set once, and currentDay is 0 here, so the end string carries no
            // day offset.
            if (currentDay == 0) {
                long endDayInMillis = EntityUtil.getEndDayInMillis(blockDayInMillis, event.getDuration());
                event.setEndDayInMillis(endDayInMillis);
                String endDateString = getEventEndDateString(blockDayInMillis + event.getMillisFromStartDay(), event.getDuration(), currentDay, event.isFullday());
                event.setEndDateSummary(endDateString);
            }
            if (existBlock(blockDayInMillis)) {
                AgendaItem agendaItem = mDataContainer.getValue(blockDayInMillis);
                agendaItem.putFulldayEvent(event);
            } else {
                // Without createNew, a first day with no block stops the whole event, so it
                // appears nowhere. Once the first day has matched, later days still get new
                // blocks.
                if (!createNew && currentDay <= 0) {
                    return;
                }
                mDataContainer.putKeyValue(blockDayInMillis, createItem(blockDayInMillis, event));
            }
            // Calendar.add keeps the same local time across daylight-saving shifts, unlike adding
            // 86400000 ms.
            calendar.setTimeInMillis(blockDayInMillis);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            blockDayInMillis = calendar.getTimeInMillis();
        }
    }

    /**
     * Builds a type-0 item holding only this event, keyed by uid in a sorted map, and stamps the
     * event with this block day.
     */
    private AgendaItem createItem(long blockDayInMillis, Event event) {
        event.setBlockDayInMillis(blockDayInMillis);

        AgendaItem agendaItem = new AgendaItem();
        agendaItem.setTime(blockDayInMillis);
        agendaItem.setType(0);

        Map<String, Event> eventList = new ConcurrentSkipListMap<String, Event>();
        eventList.put(event.getUid(), event);
        agendaItem.putFulldayEventsMap(eventList);
        return agendaItem;
    }

    /**
     * Type 0 is the block type createItem sets, so only those blocks take further events.
     */
    private boolean existBlock(long timeInMillis) {
        return mDataContainer.containsTime(timeInMillis) && mDataContainer.equalsBlockByTime(timeInMillis, 0);
    }

    /**
     * getEventEndDateString(long startMillis, int duration, int currentDay, boolean fullDay) creates the string for the event end day
     * @param startMillis long -- event start date in millis
     * @param duration int -- event duration in minutes
     * @param currentDay int -- event day in event duration
     * @param fullDay is fullday event
     * @return end day string, empty string for a one-day fullday event
     */
    private String getEventEndDateString(long startMillis, int duration, int currentDay, boolean fullDay) {
        // Only a one-day fullday event gets an empty string; a fullday event of 2880 minutes still
        // gets a date.
        if (fullDay && duration == 1440) {
            return "";
        }
        // Duration is in minutes: a start at 10:00 with duration 1500 gives 10:00 plus 25 h, which
        // is 11:00 the next day, and each currentDay subtracts 24 h. The L suffixes keep both
        // products in long arithmetic.
        long dateTime = startMillis + (duration * 60000L) - (currentDay * 86400000L);
        return DateTimeUtil.getDay(dateTime, months);
    }

}
