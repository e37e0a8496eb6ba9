package ru.pelraro.calendar.utils.container;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.BusinessItem;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.tasks.BusinessDataLoader;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;

public class TaskContainer implements IContainer<BusinessItem> {

    /**
     * Keys are block times. Because a TreeMap keeps them ascending, a "position" anywhere in this
     * class means an index in this key order.
     */
    private final TreeMap<Long, BusinessItem> mMap;
    private OnContainerUpdateListener mListener;
    private int mId;
    /**
     * This is false by default, so notifyChanges stays silent until setNotifyChanges(true) is
     * called.
     */
    private boolean mShouldNotify;
    private static TaskContainer sInstance;

    private TaskContainer() {
        mMap = new TreeMap<Long, BusinessItem>();
        mId = OnContainerUpdateListener.ID_TASK_CONTAINER;
    }

    public static TaskContainer getInstance() {
        synchronized (DayAgendaContainer.class) {
            if (sInstance == null) {
                sInstance = new TaskContainer();
            }
        }
        return sInstance;
    }

    @Override
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(mMap);
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public void setOnContainerUpdateListener(OnContainerUpdateListener onContainerUpdateListener) {
        mListener = onContainerUpdateListener;
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public boolean containsTime(final long pTime) {
        return !isEmpty() && mMap.containsKey(pTime);
    }

    @Override
    public void putNewMap(final SortedMap<Long, BusinessItem> businessItems) {
        mMap.putAll(businessItems);
        notifyChanges();
    }

    @Override
    public void putKeyValue(final long pTime, final BusinessItem businessItem) {
        mMap.put(pTime, businessItem);
        notifyChanges();
    }

    @Override
    public BusinessItem getValue(final long pTime) {
        return mMap.get(pTime);
    }

    @Override
    public void notifyChanges() {
        if (mShouldNotify) {
            if (mListener != null) {
                mListener.onContainerUpdated(mId);
            }
        }
    }

    @Override
    public List<BusinessItem> getListValues() {
        // Returns a snapshot copy in key order, so adding or removing list elements leaves the map
        // untouched, although the item objects are shared.
        return new CopyOnWriteArrayList<BusinessItem>(mMap.values());
    }

    @Override
    public void putEntryIfAbsence(Map.Entry<Long, BusinessItem> eventEntry) {
        // An existing key keeps its current item, and no listener is notified here.
        if (eventEntry != null && !mMap.containsKey(eventEntry.getKey())) {
            mMap.put(eventEntry.getKey(), eventEntry.getValue());
        }
    }

    @Override
    public void sortByPreview(final Preview viewType) {
        long startTime = System.currentTimeMillis();
        if (!isEmpty()) {
            for (BusinessItem businessItem : mMap.values()) {
                businessItem.sort();
            }
        }

        long endTime = System.currentTimeMillis();
        L.verbose("Performance. Sort All Task Container : [%d]", (endTime - startTime));
    }

    @Override
    public void validateItems(final Preview viewType) {
    }

    @Override
    public int getNearDayPositionNextToToday() {
        Calendar calendar = DateTimeUtil.getCalendar();
        final long todayMillis = calendar.getTimeInMillis();
        final int DAY_OF_MONTH = Calendar.DAY_OF_MONTH;
        int blockPositionAtTapeByTimeAndType = -1;
        int day = 0;
        final int maxRadius = 90;
        for (int i = 0; i < maxRadius; i++) {
            // Resetting to todayMillis on each pass makes the offset absolute rather than
            // cumulative. With a lenient Calendar, a day-of-month past the month's end carries
            // into the next month.
            calendar.setTimeInMillis(todayMillis);
            calendar.set(DAY_OF_MONTH, calendar.get(DAY_OF_MONTH) + day);
            // Keys must match exactly, so the shifted time is passed through
            // DateTimeUtil.getDayInMillis before the lookup.
            blockPositionAtTapeByTimeAndType = getBlockPositionAtTapeByTimeAndType(DateTimeUtil.getDayInMillis(calendar.getTimeInMillis()), 0);
            if (blockPositionAtTapeByTimeAndType != -1) {
                break;
            }
            day++;
        }
        if (blockPositionAtTapeByTimeAndType == -1) {
            //firstly try search near next day. If not - search previous day
            day = 0;
            for (int i = 0; i < maxRadius; i++) {
                calendar.setTimeInMillis(todayMillis);
                calendar.set(DAY_OF_MONTH, calendar.get(DAY_OF_MONTH) - day);
                blockPositionAtTapeByTimeAndType = getBlockPositionAtTapeByTimeAndType(DateTimeUtil.getDayInMillis(calendar.getTimeInMillis()), 0);
                if (blockPositionAtTapeByTimeAndType != -1) {
                    break;
                }
                day++;
            }
        }
        return blockPositionAtTapeByTimeAndType;
    }

    @Override
    public int getBlockPositionAtTapeByTimeAndType(long nextDayInMillis, int blockType) {
        int blockPositionAtHeader = -1;
        if (containsTime(nextDayInMillis)) {
            if (!equalsBlockByTime(nextDayInMillis, blockType)) {
                return blockPositionAtHeader;
            }
            int counterPosition = 0;
            Set<Map.Entry<Long, BusinessItem>> entries = mMap.entrySet();
            for (Map.Entry<Long, BusinessItem> entry : entries) {
                BusinessItem businessItem = entry.getValue();
                if (businessItem.getTime() == nextDayInMillis && businessItem.getType() == blockType) {
                    blockPositionAtHeader = counterPosition;
                    break;
                }
                counterPosition++;
            }
        }
        return blockPositionAtHeader;
    }

    @Override
    public int getItemPositionByDayInMillis(long time) {
        int position = -1;
        Set<Map.Entry<Long, BusinessItem>> entries = mMap.entrySet();
        int index = 0;
        for (Map.Entry<Long, BusinessItem> entry : entries) {
            long key = entry.getKey();
            if (key == time) {
                position = index;
                break;
            }
            index++;
        }
        return position;
    }

    @Override
    public long getTimeByPosition(int position) {
        List<BusinessItem> businessItems = new ArrayList<>(mMap.values());
        BusinessItem dayItem = businessItems.get(position);
        return dayItem.getTime();
    }

    @Override
    public void removeEntity(BaseEntity event) {
        removeOldTodoFromWrongPlace(event.getUid());
    }

    @Override
    public void setNotifyChanges(final boolean b) {
        this.mShouldNotify = b;
    }

    @Override
    public void mergeEntities(SortedMap<Long, BusinessItem> rangedBusinessItems) {
        Set<Map.Entry<Long, BusinessItem>> businessItems = rangedBusinessItems.entrySet();
        for (Map.Entry<Long, BusinessItem> businessItem : businessItems) {
            BusinessItem type = businessItem.getValue();
            switch (type.getType()) {
                case 0:
                    putItem(type);
                    break;
                case 1:
                    putItemByType(type, BusinessDataLoader.TIME_EXPIRED);
                    break;
                case 2:
                    putItemByType(type, BusinessDataLoader.TIME_UNSORTED);
                    break;
                case 3:
                    putItemByType(type, BusinessDataLoader.TIME_COMPLETED);
                    break;
            }
        }
    }

    /**
     * Merging into an existing block sends no notification; only the new-key path goes through
     * putKeyValue and notifies.
     */
    private void putItem(BusinessItem businessItem) {
        long businessItemTime = businessItem.getTime();
        if (containsTime(businessItemTime)) {
            BusinessItem containerItem = getValue(businessItemTime);
            containerItem.getTodoMap().putAll(businessItem.getTodoMap());
        } else {
            putKeyValue(businessItemTime, businessItem);
        }
    }

    private void putItemByType(final BusinessItem businessItem, final long pTime) {
        // Same as putItem, but the block is filed under the fixed key pTime instead of its own
        // time.
        if (containsTime(pTime)) {
            BusinessItem containerItem = getValue(pTime);
            containerItem.getTodoMap().putAll(businessItem.getTodoMap());
        } else {
            putKeyValue(pTime, businessItem);
        }
    }

    public void removeOldTodoFromWrongPlace(String newTodoUid) {
        Iterator<Map.Entry<Long, BusinessItem>> mapIterator;
        BusinessItem businessItem;
        Map<String, Todo> todoMap;
        if (!isEmpty()) {
            mapIterator = mMap.entrySet().iterator();
            Map.Entry<Long, BusinessItem> next;
            while (mapIterator.hasNext()) {
                next = mapIterator.next();
                businessItem = next.getValue();
                todoMap = businessItem.getTodoMap();
                if (CollectionUtils.isEmpty(todoMap)) {
                    mapIterator.remove();
                } else {
                    //remove todo from wrong place
                    if (todoMap.containsKey(newTodoUid)) {
                        todoMap.remove(newTodoUid);
                        if (CollectionUtils.isEmpty(todoMap)) {
                            mapIterator.remove();
                        }
                    }
                }
            }
        }
        notifyChanges();
    }

    @Override
    public boolean equalsBlockByTime(long time, int blockType) {
        // Callers must ensure the key exists: on a non-empty map, a missing time makes get return
        // null and getType throw NullPointerException.
        return !isEmpty() && mMap.get(time).getType() == blockType;
    }

    /**
     * Applies the same type routing as mergeEntities to a ConcurrentSkipListMap source.
     */
    public void mergeTodoMap(ConcurrentSkipListMap<Long, BusinessItem> rangedBusinessItems) {
        Set<Map.Entry<Long, BusinessItem>> businessItems = rangedBusinessItems.entrySet();
        for (Map.Entry<Long, BusinessItem> businessItem : businessItems) {
            BusinessItem type = businessItem.getValue();
            switch (type.getType()) {
                case 0:
                    putItem(type);
                    break;
                case 1:
                    putItemByType(type, BusinessDataLoader.TIME_EXPIRED);
                    break;
                case 2:
                    putItemByType(type, BusinessDataLoader.TIME_UNSORTED);
                    break;
                case 3:
                    putItemByType(type, BusinessDataLoader.TIME_COMPLETED);
                    break;
            }
        }
    }

}
