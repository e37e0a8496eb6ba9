package ru.pelraro.calendar.tasks;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.BusinessItem;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class BusinessDataLoader {

    /**
     * The fixed section keys are computed once, at class load: unsorted is today's value plus 11,
     * expired is today's value plus 22, and completed is MAX_VALUE_MILLIS so it sorts last. Being
     * static, they stay tied to the day the class was loaded.
     */
    public static final long TIME_UNSORTED = DateTimeUtil.getTodayInMillis() + 11;
    public static final long TIME_EXPIRED = DateTimeUtil.getTodayInMillis() + 22;
    public static final long TIME_COMPLETED = DateTimeUtil.MAX_VALUE_MILLIS;

    private CalendarDatabase mDatabase;

    /**
     * A skip-list map keeps sections ordered by key, so values() in load comes out sorted.
     */
    private ConcurrentSkipListMap<Long, BusinessItem> mItems;

    public BusinessDataLoader() {
        mDatabase = CalendarApplication.openDatabase();
    }

    /**
     * Day sections are filled first, and the fixed sections use put, which would replace a day
     * section that had the same key. The key order puts today's section (key today) before
     * unsorted (today+11) and expired (today+22).
     */
    public List<BusinessItem> load(final long updatedAt) {
        mItems = new ConcurrentSkipListMap<>();

        populateTodoByDay(updatedAt);
        populateExpiredTodo(updatedAt);
        populateUnsortedTodo(updatedAt);
        populateFinishedTodo(TIME_COMPLETED, updatedAt);

        return new ArrayList<>(mItems.values());
    }

    private void populateExpiredTodo(final long updated) {
        final long today = DateTimeUtil.getTodayInMillis();

        final String query = StringUtil.getFormattedString(
                "SELECT * FROM todo WHERE day_in_millis < '%d' " +
                        "AND status = 'needs-action' AND day_in_millis > '0' " +
                        "AND updated >= '%d' AND deleted='0'",
                today, updated);

        populateOtherTodo(query, TIME_EXPIRED, 1);
    }

    private void populateUnsortedTodo(final long updated) {
        final String query;

        if (updated > 0) {
            query = StringUtil.getFormattedString(
                    "SELECT * FROM todo WHERE day_in_millis='0' " +
                            "AND updated >= '%d' AND status = 'needs-action' AND deleted='0'",
                    updated);
        } else {
            query = "SELECT * FROM todo WHERE status = 'needs-action' AND day_in_millis='0' " +
                    "AND deleted='0'";
        }

        populateOtherTodo(query, TIME_UNSORTED, 2);
    }

    private void populateFinishedTodo(final long time, final long updated) {
        final String query = String.format(
                "SELECT * FROM todo WHERE status = 'completed' AND deleted='0' AND updated >= '%d'",
                updated);

        populateOtherTodo(query, time, 3);
    }

    private void populateTodoByDay(final long updated) {
        final String query;
        final long today = DateTimeUtil.getTodayInMillis();

        if (updated > 0) {
            query = StringUtil.getFormattedString(
                    "SELECT * FROM todo WHERE " +
                            "updated >= '%d' AND day_in_millis >='%d' " +
                            "AND status = 'needs-action' AND deleted='0' ORDER BY day_in_millis",
                    updated, today);
        } else {
            query = StringUtil.getFormattedString(
                    "SELECT * FROM todo WHERE " +
                            "status = 'needs-action' AND day_in_millis >='%d' " +
                            "AND deleted='0' ORDER BY day_in_millis", today);
        }

        final Cursor cursor = mDatabase.query(query);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final Todo todo = new Todo(cursor);

                    final long dayInMillis = todo.getDayInMillis();

                    BusinessItem item = mItems.get(dayInMillis);

                    if (item == null) {
                        item = new BusinessItem();
                        item.setTime(dayInMillis);
                        item.setType(0);
                        mItems.put(dayInMillis, item);
                    }

                    Map<String, Todo> todoMap = item.getTodoMap();

                    if (todoMap == null) {
                        todoMap = new TreeMap<>();
                        item.setTodoMap(todoMap);
                    }

                    todoMap.put(todo.getUid(), todo);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Collects all rows of the query into a single section at the fixed key with the given type: 1
     * for expired, 2 for unsorted, 3 for completed. A query with no rows adds no section.
     */
    private void populateOtherTodo(final String query, final long time, final int type) {
        final Cursor cursor = mDatabase.query(query);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The uid column index is looked up once, before the loop. getColumnIndexOrThrow
                // throws IllegalArgumentException if the column is missing.
                final int uidIndex = cursor.getColumnIndexOrThrow(TableEvents.COLUMN_UID.getName());
                final Map<String, Todo> todoMap = new TreeMap<>();

                do {
                    final String uid = cursor.getString(uidIndex);
                    final Todo todo = new Todo(cursor);

                    todoMap.put(uid, todo);

                } while (cursor.moveToNext());

                if (!todoMap.isEmpty()) {
                    final BusinessItem item = new BusinessItem();
                    item.setTime(time);
                    item.setTodoMap(todoMap);
                    item.setType(type);
                    mItems.put(time, item);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an empty list when the cursor is null or has no rows. The cursor is closed on every
     * path.
     */
    public List<String> loadDeletedTodo(final long updatedAt) {
        final List<String> results = new LinkedList<>();
        final String query = String.format(
                "SELECT uid FROM todo WHERE updated >='%d' AND deleted='1'",
                updatedAt);

        final Cursor cursor = mDatabase.query(query);
        try {
            if (cursor != null) {
                final int columnUid = cursor.getColumnIndexOrThrow(
                        TableEvents.COLUMN_UID.getName());

                if (cursor.moveToFirst()) {
                    do {
                        results.add(cursor.getString(columnUid));
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

}
