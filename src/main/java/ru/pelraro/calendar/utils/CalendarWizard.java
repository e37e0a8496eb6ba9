package ru.pelraro.calendar.utils;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.enums.TableUser;
import ru.pelraro.calendar.enums.Task;

public class CalendarWizard {

    private static final String ERR = "Database is not initialized!";

    private CalendarDatabase mDatabase;

    private static final Task[] TASKS_REQUIRED = { Task.GET_USER };

    private static final Task[] TASKS_FIRST = { Task.GET_EVENT_FIRST,
                                                Task.GET_TODO,
                                                Task.GET_COLORS,
                                                Task.GET_NOTIFICATIONS,
                                                Task.GET_CALENDARS};

    private static final Task[] TASKS_SECOND = { Task.GET_EVENT_SECOND,
                                                 Task.GET_EVENT_THIRD,
                                                 Task.GET_EVENT_FOURTH,
                                                 Task.GET_EVENT_FIFTH,
                                                 Task.GET_EVENT_SIXTH,
                                                 Task.GET_EVENT_SEVENTH,
                                                 Task.GET_CALENDAR_CATEGORY,
                                                 Task.GET_ADDRESS_BOOK };

    private static final Task[] TASKS_ALL = { Task.GET_UPDATED_CALENDARS,
                                              Task.GET_EVENT_SECOND,
                                              Task.GET_EVENT_THIRD,
                                              Task.GET_EVENT_FOURTH,
                                              Task.GET_EVENT_FIFTH,
                                              Task.GET_EVENT_SIXTH,
                                              Task.GET_EVENT_SEVENTH,
                                              Task.GET_CALENDAR_CATEGORY,
                                              Task.GET_ADDRESS_BOOK };

    public CalendarWizard(CalendarDatabase database) {
        // A null database fails here rather than on the first query.
        if (database == null) {
            throw new IllegalArgumentException(ERR);
        }
        mDatabase = database;
    }

    public boolean isCalendarReadyToWork() {
        // Short-circuits, so the calendars table is read only when a user exists.
        return isUserExist() && isCalendarsExists();
    }

    public static List<Task> getDefaultTasks() {
        return new CopyOnWriteArrayList<Task>(Arrays.asList(TASKS_FIRST));
    }
    
    public static List<Task> getRequiredTasks() {
        return new CopyOnWriteArrayList<Task>(Arrays.asList(TASKS_REQUIRED));
    }

    public static List<Task> getDefaultSecondaryTasks() {
        return new CopyOnWriteArrayList<Task>(Arrays.asList(TASKS_SECOND));
    }
    
    public static List<Task> getDefaultAllTasks() {
        return new CopyOnWriteArrayList<Task>(Arrays.asList(TASKS_ALL));
    }

    private boolean isUserExist() {
        User user = null;
        // Only the first row is read, and the cursor is closed in finally even if building the
        // User throws.
        Cursor cursor = mDatabase.getCursorByTable(TableUser.TABLE_NAME);

        try {
            if (cursor.moveToFirst()) {
                user = new User(cursor);
            }
        } finally {
            cursor.close();
        }

        return user != null;
    }

    /**
     * Any non-zero row count means calendars exist, and an empty cursor leaves the count at 0.
     */
    private boolean isCalendarsExists() {
        int count = 0;
        Cursor cursor = mDatabase.getCursorByTable("calendars");

        try {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } finally {
            cursor.close();
        }

        return count != 0;
    }

}
