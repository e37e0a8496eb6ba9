/*
 * Decides how the recurring events of calendars absent from enabled_calendars should be expanded.
 * getResult loads every non-temporary, non-deleted event with a recurrence from those calendars
 * and passes the events to process. In process, the first daily or weekly event stops the scan and
 * decides the frequency; otherwise the monthly and yearly events are collected as (day, frequency)
 * pairs and the result is marked as a specific case with fixed extension counts. mRepeats is
 * recreated at the start of each getResult call and filled through addRepeat, so process relies on
 * getResult having created it.
 */
package ru.pelraro.calendar.utils;

import android.database.Cursor;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.CrossResult;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.Recurrence.Freq;

public class RecurrenceCrossHelper {
    /** минимальное количество повторов события, проходящих месяц */
    private static final int MIN_COUNT_REPEATS_IN_MONTH_SPECIFIC_CASE = 2;
    /** число для продления специфичных повторяющихся событий(на сколько продлевать) */
    private final static int COUNT_ITEMS_FOR_SPECIFIC_CASE = 24;
    /** минимальное количество оставшихся до конца повторов, для продления */
    private final static int UPDATE_AFTER_SPECIFIC_CASE = 12;

    //повторы, по которым необходимо произвести выборку
    private List<Pair<Long, Freq>> mRepeats;

    /**
     * Returns null when no matching recurring event exists, so callers must check for null.
     */
    public CrossResult getResult() {
        // A fresh list per call keeps pairs from an earlier call out of the new result, since the
        // result holds this list itself.
        mRepeats = new CopyOnWriteArrayList<Pair<Long, Freq>>();
        List<Event> events = new LinkedList<Event>();
        Cursor cursor = CalendarApplication
                .openDatabase()
                  .query("SELECT events.day_in_millis, events.uid, events.dtstart_millis, events.dtend_millis, events.calendar, events.summary, events.dtstart, events.dtend, events.duration, events.fullday, events.recurrence, events.recurrence_end, colors.color AS color_value FROM events, calendars, colors "
                           + " WHERE events.calendar = calendars.uid  "
                           + " AND calendars.color=colors.id AND calendars.uid not in (select uid from enabled_calendars)"
                           + " AND events.temporary = '0' AND events.recurrence NOT NULL AND events.deleted='0'");
        // The finally block closes the cursor even if building an Event throws.
        try {
            if (cursor.moveToFirst()) {
                do {
                    events.add(new Event(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
           cursor.close();
        }

        CrossResult result = null;
        if (!events.isEmpty()) {
            result = process(events);
        }
        return result;
    }

    private CrossResult process(List<Event> events) {
        final CrossResult result = new CrossResult();
        // check marks a daily or weekly event, which overrides any monthly or yearly ones.
        boolean check = false, isMonth = false, isYear = false;
        int countRepeatsInMonth = 0;
        for (Event event : events) {
            final Recurrence recurrence = event.getRecurrence();
            if (recurrence != null) {
                final Freq freq = recurrence.getFrequency();
                if (freq != null) {
                    switch (freq) {
                        case DAILY:
                            result.setFreq(freq);
                            check = true;
                            break;
                        case WEEKLY:
                            result.setFreq(freq);
                            check = true;
                            break;
                        case MONTHLY:
                            addRepeat(event.getDayInMillis(), freq);
                            isMonth = true;
                            // Keeps the smallest count seen, treating 0 as unset: counts 3 then 1
                            // give 1, while a 0 is replaced by the next count.
                            int monthCount = recurrence.getDaysMonthRepeatCount();
                            if (countRepeatsInMonth == 0 || monthCount < countRepeatsInMonth) {
                                countRepeatsInMonth = monthCount;
                            }
                            break;
                        case YEARLY:
                            addRepeat(event.getDayInMillis(), freq);
                            isYear = true;
                            break;
                        default:
                            break;
                    }
                }
                // Stops at the first daily or weekly event; any monthly or yearly pairs already
                // collected are not attached to the result.
                if (check) {
                    break;
                }
            }
        }
        if (!check) {
            result.setRepeats(mRepeats);
            if (isMonth) {
                result.setFreq(Freq.MONTHLY);
                // Two or fewer repeats in a month count as a specific case: a count of 2 gives 24
                // items to add and a refresh once 12 remain, while 3 leaves the case off; a count
                // of 0 also qualifies.
                if (countRepeatsInMonth <= MIN_COUNT_REPEATS_IN_MONTH_SPECIFIC_CASE) {
                    result.setSpecificCase(true);
                    result.setAddCountRepeatsInSpecificCase(COUNT_ITEMS_FOR_SPECIFIC_CASE);
                    result.setUpdateAfterRepeatsSpecificCase(UPDATE_AFTER_SPECIFIC_CASE);
                }
            } else if (isYear) {
                result.setSpecificCase(true);
                result.setFreq(Freq.YEARLY);
                result.setAddCountRepeatsInSpecificCase(COUNT_ITEMS_FOR_SPECIFIC_CASE);
                result.setUpdateAfterRepeatsSpecificCase(UPDATE_AFTER_SPECIFIC_CASE);
            }
        }
        // If no event had a frequency handled above, the result carries an empty repeat list and
        // no frequency.
        return result;
    }

    /**
     * Records the event's day together with its frequency in the list that process hands to the
     * result.
     */
    private void addRepeat(Long item, Freq freq) {
        mRepeats.add(new Pair<Long, Recurrence.Freq>(item, freq));
    }
}
