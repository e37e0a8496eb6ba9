/*
 * Orders events ascending by a single time key chosen per event.
 */
package ru.pelraro.calendar.comparator;

import java.io.Serializable;
import java.util.Comparator;

import ru.pelraro.calendar.entities.Event;

public class EventComparator implements Comparator<Event>, Serializable {

    private static final long serialVersionUID = 3895869449198930791L;

    @Override
    public int compare(Event o1, Event o2) {
        // A null event keeps the key 0.
        Long time1 = 0L;
        Long time2 = 0L;
        if (o1 != null) {
            // Timed events that do not run past 24 hours use their offset from the start of their
            // day. Full-day or longer events use their end date instead. A null
            // isEventTakesMore24Hours counts as not longer.
            if (!o1.isFullday() && (o1.isEventTakesMore24Hours() == null || !o1.isEventTakesMore24Hours())) {
                time1 = o1.getMillisFromStartDay();
            } else {
                time1 = o1.getDateEndLong();
            }
        }

        if (o2 != null) {
            if (!o2.isFullday() && (o2.isEventTakesMore24Hours() == null || !o2.isEventTakesMore24Hours())) {
                time2 = o2.getMillisFromStartDay();
            } else {
                time2 = o2.getDateEndLong();
            }
        }

        return time1.compareTo(time2);
    }
}
