/*
 * Static helpers: a checked cast for entities, list-to-string conversions, debug logging of a
 * Bundle, sorting of map values, and scheduling of a daily broadcast at local midnight.
 */
package ru.pelraro.calendar.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;

public final class CalendarUtil {

    private static final String STRING_DIVIDER = ";";

    private CalendarUtil() {
    }

    public static <T> T getCastEntityClass(BaseEntity mailItem, Class<T> clazz) {
        // Returns null instead of throwing when the entity is null or of another class.
        return clazz.isInstance(mailItem) ? clazz.cast(mailItem) : null;
    }

    /**
     * Null or empty input gives null, not an empty list. Null elements are skipped and the rest
     * become their toString.
     */
    public static List<String> getStringList(List<?> list) {
        List<String> result = null;

        if (!CollectionUtils.isEmpty(list)) {
            result = new LinkedList<String>();

            for (Object object : list) {
                if (object != null) {
                    result.add(object.toString());
                }
            }
        }

        return result;
    }

    /**
     * Each value is followed by the divider, so ["a","b"] gives "a;b;". Null or empty input gives
     * null.
     */
    public static String listToString(List<String> values) {
        String result = null;

        if (!CollectionUtils.isEmpty(values)) {
            StringBuilder builder = new StringBuilder();

            for (String value : values) {
                builder.append(value);
                builder.append(STRING_DIVIDER);
            }

            result = builder.toString();
        }

        return result;
    }

    public static void logBundle(Bundle bundle) {
        if (bundle == null) {
            L.verbose("CalendarUtil. Bundle is NULL");
        } else {
            Set<String> set = bundle.keySet();
            if (CollectionUtils.isEmpty(set)) {
                L.verbose("CalendarUtil. Bundle has no keys!");
            } else {
                for (String key : set) {
                    L.verbose("CalendarUtil. Bundle. Key : [%s], Value : [%s]", key, bundle.get(key));
                }
            }
        }
    }

    /**
     * Sorts a new list of the map's values, so the map is untouched. The raw comparator is not
     * checked against T.
     */
    public static <T extends BaseEntity> List<T> sortByComparator(Map<String, T> unsortMap, Comparator comparator) {
        List<T> list = new ArrayList<T>(unsortMap.values());
        Collections.sort(list, comparator);
        return list;
    }

    /**
     * Schedules a broadcast to clazz at the next local midnight and then once a day.
     */
    public static void registerDayChangingObserver(Context context, Class<?> clazz, int requestCode) {
        Calendar current = DateTimeUtil.getCalendar();
        Calendar nextDay = (Calendar) current.clone();
        nextDay.set(Calendar.HOUR_OF_DAY, 0);
        nextDay.set(Calendar.MINUTE, 0);
        nextDay.set(Calendar.SECOND, 0);

        // Clearing hours, minutes and seconds gives today's start with the milliseconds kept,
        // which is never after now, so one day is always added. At 14:30 the alarm goes to
        // tomorrow at 00:00.
        if (nextDay.compareTo(current) <= 0) {
            nextDay.add(Calendar.DATE, 1);
        }

        Intent intent = new Intent(context, clazz);
        // The same clazz and requestCode map to the same PendingIntent, so registering again
        // replaces the earlier alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. The repeating alarm starts at the same midnight with a
        // one-day interval.
        alarm.set(AlarmManager.RTC, nextDay.getTimeInMillis(), pIntent);
        alarm.setRepeating(AlarmManager.RTC, nextDay.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
    }

}
