/*
 * Time-ordered store of agenda blocks keyed by block time in milliseconds. A ConcurrentSkipListMap
 * keeps keys ascending, so a block's list position equals its rank by time, and each position
 * lookup walks the map in that order. Every insertion passes a time-zone filter that silently
 * drops rejected keys. Notifications stay off until setNotifyChanges(true); merging and validation
 * switch them off while working, restore the earlier setting, and notify once. validateItems
 * checks blocks against the database and then sorts them, and both steps skip blocks already
 * marked processed.
 */
package ru.pelraro.calendar.utils.container;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.log.L;

public class DayAgendaContainer implements IContainer<AgendaItem> {

    private Map<Long, AgendaItem> mMap;
    private OnContainerUpdateListener mListener;
    private int mId;
    /**
     * Defaults to false, so the listener hears nothing until setNotifyChanges(true) is called.
     */
    private boolean mShouldNotify;

    public DayAgendaContainer() {
        // put is overridden so that putKeyValue, putNewMap, putEntryIfAbsence and mergeEntities
        // all drop keys that isFromCurrentTimeZone rejects, returning null as if no value had been
        // present.
        mMap = new ConcurrentSkipListMap<Long, AgendaItem>() {
            @Override
            public AgendaItem put(Long key, AgendaItem value) {
                if (DateTimeUtil.isFromCurrentTimeZone(key)) {
                    return super.put(key, value);
                } else {
                    return null;
                }
            }
        };
        // Id passed to the listener, distinct from the 0 that Container reports.
        mId = 2;
        L.verbose("Constructor. DayAgendaContainer");
    }

    @Override
    public void setOnContainerUpdateListener(OnContainerUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public void clear() {
        mMap.clear();
        notifyChanges();
    }

    @Override
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(mMap);
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public boolean containsTime(long time) {
        return !isEmpty() && mMap.containsKey(time);
    }

    @Override
    public boolean equalsBlockByTime(long time, int type) {
        // Precondition: time must be present, because a missing key makes get return null and
        // getType throw.
        return !isEmpty() && mMap.get(time).getType() == type;
    }

    @Override
    public long getTimeByPosition(int position) {
        // Copies all values on each call, so the cost is linear in block count. An out-of-range
        // position throws IndexOutOfBoundsException.
        List<AgendaItem> agendaList = new ArrayList<>(mMap.values());
        return agendaList.get(position).getTime();
    }

    @Override
    public void removeEntity(BaseEntity entity) {
        for (Map.Entry<Long, AgendaItem> entry : mMap.entrySet()) {
            entry.getValue().removeChangedEntityFromWrongPlace(entity instanceof Todo ? EntityType.TODO : EntityType.EVENT, entity.getUid());
            notifyChanges();
        }
    }

    @Override
    public void putNewMap(SortedMap<Long, AgendaItem> map) {
        // Entries are added on top of the current contents, overwriting equal keys; nothing is
        // cleared first.
        for (Map.Entry<Long, AgendaItem> entry : map.entrySet()) {
            mMap.put(entry.getKey(), entry.getValue());
        }
        // If the source map had entries but none passed the filter, the store stays empty.
        if (!map.isEmpty() && mMap.isEmpty()) {
            L.verbose("putNewMap. DayAgendaContainer: no entries passed the time-zone check");
        }
        notifyChanges();
    }

    @Override
    public void putKeyValue(long key, AgendaItem value) {
        mMap.put(key, value);
        notifyChanges();
    }

    @Override
    public AgendaItem getValue(long time) {
        return mMap.get(time);
    }

    @Override
    public void notifyChanges() {
        if(mShouldNotify && mListener != null) {
            mListener.onContainerUpdated(mId);
        }
    }

    @Override
    public List<AgendaItem> getListValues() {
        return new ArrayList<>(mMap.values());
    }

    @Override
    public void putEntryIfAbsence(Map.Entry<Long, AgendaItem> entry) {
        // Existing blocks are never overwritten, and a notification fires only when the key was
        // absent.
        if (entry != null && !mMap.containsKey(entry.getKey())) {
            mMap.put(entry.getKey(), entry.getValue());
            notifyChanges();
        }
    }

    /**
     * Сортировка в блоках производится только в тех блоках,
     * в которых ранее не была произведена сортировка (isProcessed() != true)<br>
     *
     * @see {@link IContainer#sortByPreview(Preview)}
     */
    @Override
    public void sortByPreview(Preview preview) {
        if(!isEmpty()) {
            for (AgendaItem item : mMap.values()) {
                boolean sorted = item.isProcessed();
                if(!sorted) {
                    item.sortByPreview(preview);
                    // The processed flag also makes the private validateItems skip this block
                    // later, until something resets the flag.
                    item.setProcessed(true);
                }
            }
        }
    }

    /**
     * Drops blocks whose key lies outside the inclusive range [first, second]: for 100..200, keys
     * 99 and 201 go while 100 and 200 stay. No notification is sent.
     */
    public void removeInvalidItems(Pair<Long, Long> times) {
        if (times == null || times.first == null || times.second == null) {
            throw new IllegalArgumentException("Invalid time argument! Null is not applicable!");
        }
        long from = times.first;
        long to = times.second;
        Iterator<Map.Entry<Long, AgendaItem>> iterator = mMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Long time = iterator.next().getKey();
            if (time == null) {
                throw new IllegalStateException("Time cannot be null!");
            } else if (time < from || time > to) {
                iterator.remove();
            }
        }
    }

    /**
     * Валидирует блоки данными из БД.
     *
     * @param preview {@link Preview#AGENDA} - режим агенды, в котором пустые блоки удаляются
     */
    @Override
    public void validateItems(Preview preview) {
        if(Preview.AGENDA.equals(preview)) {
            validateItems(true, false);
        } else {
            validateItems(false, false);
        }
        // Runs over a copied list, but that list holds the same AgendaItem objects as the map.
        EntityUtil.validateAgendaEvents(getListValues());
        // Must follow validation: sorting sets the processed flag, and validation skips processed
        // blocks.
        sortByPreview(preview);
    }

    @Override
    public int getNearDayPositionNextToToday() {
        // Searches for a day block (type 0) from today up to 89 days ahead, then, if none is
        // found, from today up to 89 days back. With only a block 5 days ago, the forward pass
        // fails and the backward pass returns its position at i = 5. Returns -1 when neither
        // window has one.
        int firstPointer = -1, secondPointer = -1;

        Calendar newDate = DateTimeUtil.getCalendar();
        long todayMillis = newDate.getTimeInMillis();
        for (int i = 0; i < 90; i++) {
            // Reset to today on every step so the offset is exactly i days from today rather than
            // accumulating.
            newDate.setTimeInMillis(todayMillis);
            newDate.add(Calendar.DAY_OF_MONTH, i);
            firstPointer = getBlockPositionAtTapeByTimeAndType(DateTimeUtil.getDayInMillis(newDate.getTimeInMillis()), 0);
            if (firstPointer != -1) {
                break;
            }
        }
        if (firstPointer == -1) {
            for (int i = 0; i < 90; i++) {
                newDate.setTimeInMillis(todayMillis);
                newDate.add(Calendar.DAY_OF_MONTH, -i);
                secondPointer = getBlockPositionAtTapeByTimeAndType(DateTimeUtil.getDayInMillis(newDate.getTimeInMillis()), 0);
                if (secondPointer != -1) {
                    return secondPointer;
                }
            }
        }
        return firstPointer;
    }

    @Override
    public int getBlockPositionAtTapeByTimeAndType(long time, int type) {
        int position = -1;
        // The containsTime guard also keeps equalsBlockByTime off missing keys. With blocks at 10,
        // 20 and 30, time 20 gives position 1.
        if (containsTime(time) && equalsBlockByTime(time, type)) {
            int indexInit = 0;
            for (Map.Entry<Long, AgendaItem> entry : mMap.entrySet()) {
                AgendaItem agendaItem = entry.getValue();
                if (agendaItem.getTime() == time && agendaItem.getType() == type) {
                    position = indexInit;
                    break;
                } else {
                    indexInit++;
                }
            }
        }
        return position;
    }

    /**
     * Производит обновление элементов по таймеру. Не валидирует расписание.
     * Использовать для мержа.
     */
    @Override
    public void mergeEntities(SortedMap<Long, AgendaItem> agendaItems) {
        boolean needNotify = false;
        // Saves the current setting so it can be restored after the loop; putKeyValue calls inside
        // the loop stay silent meanwhile.
        boolean makeSilent = mShouldNotify;
        setNotifyChanges(false);
        for (Map.Entry<Long, AgendaItem> entry : agendaItems.entrySet()) {
            AgendaItem tempAgendaItem = entry.getValue();

            long time = tempAgendaItem.getTime();
            int type = tempAgendaItem.getType();

            Map<String, Todo> todoMap = tempAgendaItem.getUnmodifiableTodoMap();
            Map<String, Event> eventMap = tempAgendaItem.getUnmodifiableEventsMap();
            Map<String, Event> eventDayMap = tempAgendaItem.getUnmodifiableEventsFulldayMap();

            switch (type) {
                case 0:
                    if (containsTime(time)) {
                        getValue(time).putTodoMap(todoMap);
                        getValue(time).putEventsMap(eventMap);
                        getValue(time).putFulldayEventsMap(eventDayMap);
                        needNotify = true;
                    } else {
                        putKeyValue(tempAgendaItem.getTime(), tempAgendaItem);
                        needNotify = true;
                    }
                    break;
                case 1:
                    long expiredTime = (1 + DateTimeUtil.getTodayInMillis());
                    if (containsTime(expiredTime)) {
                        getValue(expiredTime).putExpiredTodoMap(tempAgendaItem.getUnmodifiablExpiredMap());
                        needNotify = true;
                    } else {
                        putKeyValue(expiredTime, tempAgendaItem);
                        needNotify = true;
                    }
                    break;
            }
        }
        setNotifyChanges(makeSilent);
        // Any type 0 or 1 entry sets needNotify, so a merge containing one ends with a single
        // notification.
        if (needNotify) {
            notifyChanges();
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public int getItemPositionByDayInMillis(long dateDayInMillis) {
        // Matches by key only, ignoring block type, and returns -1 when no key equals
        // dateDayInMillis.
        int position = -1;
        int indexInit = 0;
        for (Map.Entry<Long, AgendaItem> entry : mMap.entrySet()) {
            if (entry.getKey() == dateDayInMillis) {
                position = indexInit;
                break;
            } else {
                indexInit++;
            }
        }
        return position;
    }

    /**
     * Validates only unprocessed blocks against the database. With needRemoveBlock, blocks left
     * empty are removed through the iterator, and one notification follows once the earlier
     * setting is restored.
     */
    private void validateItems(boolean needRemoveBlock, boolean shouldDeleteCompletedTodo) {
        if(!isEmpty()) {
            CalendarDatabase database = CalendarApplication.openDatabase();
            boolean needNotify = false;
            boolean makeSilent = mShouldNotify;
            setNotifyChanges(false);
            Iterator<Map.Entry<Long, AgendaItem>> iterator = mMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, AgendaItem> entry = iterator.next();
                AgendaItem agendaItem = entry.getValue();

                boolean checked = agendaItem.isProcessed();
                if(!checked) {
                    agendaItem.validateData(database, shouldDeleteCompletedTodo);
                    if(agendaItem.isEmpty() && needRemoveBlock) {
                        iterator.remove();
                        needNotify = true;
                    }
                }
            }
            setNotifyChanges(makeSilent);
            if(needNotify) {
                notifyChanges();
            }
        }
    }

    @Override
    public void setNotifyChanges(boolean shouldNotify) {
        mShouldNotify = shouldNotify;
    }

}
