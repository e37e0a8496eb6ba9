/*
 * Contract for a store of preview items keyed by time in milliseconds. It covers lookups by time
 * and by list position, bulk insertion and merging, validation and sorting by Preview, and a
 * listener whose notifications can be switched off through setNotifyChanges. DayAgendaContainer
 * implements it for AgendaItem blocks, and Container holds two such instances.
 */
package ru.pelraro.calendar.utils.container;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import ru.pelraro.calendar.entities.AbstractPreviewItem;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.enums.Preview;

public interface IContainer<T extends AbstractPreviewItem> {

    void clear();
    boolean isEmpty();
    int size();
    boolean containsTime(long time);
    boolean equalsBlockByTime(long time, int type);
    long getTimeByPosition(int position);
    void removeEntity(BaseEntity entity);
    void putNewMap(SortedMap<Long, T> agendaItemMap);
    void putKeyValue(long key, T value);
    T getValue(long time);
    void setOnContainerUpdateListener(OnContainerUpdateListener listener);
    void notifyChanges();
    List<T> getListValues();
    void putEntryIfAbsence(Map.Entry<Long, T> entry);
    void sortByPreview(Preview preview);
    void validateItems(Preview preview);
    int getNearDayPositionNextToToday();
    int getBlockPositionAtTapeByTimeAndType(long time, int type);
    void mergeEntities(SortedMap<Long, T> agendaItemMap);
    int getItemPositionByDayInMillis(long dateDayInMillis);
    void setNotifyChanges(boolean shouldNotify);
}
