package ru.pelraro.calendar.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.entities.Action;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.CalendarCategory;
import ru.pelraro.calendar.entities.Color;
import ru.pelraro.calendar.entities.Contact;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.OfflineEntity;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.Reminder;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.entities.WeekDayRepeat;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.TableAddressBook;
import ru.pelraro.calendar.enums.TableCalendar;
import ru.pelraro.calendar.enums.TableCalendarCategory;
import ru.pelraro.calendar.enums.TableColor;
import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.enums.TableInvitation;
import ru.pelraro.calendar.enums.TableOffline;
import ru.pelraro.calendar.enums.TableTodo;
import ru.pelraro.calendar.enums.TableUids;
import ru.pelraro.calendar.enums.TableUser;
import ru.pelraro.calendar.utils.JsonUtil;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;

public final class SqlInsertHelper {

    private SqlInsertHelper() {

    }

    public static void bindColor(Color c, SQLiteStatement insert) {
        bindValidString(TableColor.COLUMN_COLOR.getIndex(), c.getColor(), insert);
        insert.bindLong(TableColor.COLUMN_COLOR_ID.getIndex(), c.getId());
    }

    public static void bindCalendarCategory(CalendarCategory cc, SQLiteStatement insert) {
        bindValidString(TableCalendarCategory.COLUMN_NAME.getIndex(), cc.getName(), insert);
        bindValidString(TableCalendarCategory.COLUMN_TITLE.getIndex(), cc.getTitle(), insert);
    }

    /**
     * When the Container copy has a newer updated stamp, that copy is bound in place of the
     * argument. If its uid is numeric and the incoming uid is non-empty and non-numeric, the copy
     * first takes the incoming uid. For example, a cached uid "42" with updated 200 and an
     * incoming uid "abc" with updated 100 binds the cached fields under uid "abc". The cached
     * object itself is changed by setUid.
     */
    public static void bindCalendar(Calendar c, SQLiteStatement insert) {
        Calendar cacheCalendar = (Calendar) Container.getsInstance().getEntity(c.getUid());

        String cacheUid = null;
        boolean temp = false;

        if (cacheCalendar != null) {
            if (cacheCalendar.getUpdated() > c.getUpdated()) {
                temp = true;
                if (Validator.isNumber(cacheCalendar.getUid())) {
                    cacheUid = c.getUid();
                }
            }
        }

        if (temp) {
            c = cacheCalendar;
            if (!TextUtils.isEmpty(cacheUid) && !Validator.isNumber(cacheUid)) {
                c.setUid(cacheUid);
            }
        }
        bindValidString(TableCalendar.COLUMN_ACCESS.getIndex(), c.getAccess(),
                insert);
        // A null or empty attendee list is stored as SQL NULL rather than as an empty JSON array.
        if (!CollectionUtils.isEmpty(c.getAttendees())) {
            bindValidString(TableCalendar.COLUMN_ATTENDEES.getIndex(),
                    JsonUtil.DEFAULT_GSON.toJson(c.getAttendees()), insert);
        } else {
            insert.bindNull(TableCalendar.COLUMN_ATTENDEES.getIndex());
        }

        bindValidString(TableCalendar.COLUMN_CATEGORY.getIndex(),
                c.getCategory(), insert);
        insert.bindLong(TableCalendar.COLUMN_COLOR.getIndex(), c.getColor());
        bindValidString(TableCalendar.COLUMN_DESCRIPTION.getIndex(),
                c.getDescription(), insert);
        bindValidString(TableCalendar.COLUMN_OWNER.getIndex(), c.getOwner(),
                insert);
        bindValidString(TableCalendar.COLUMN_SUMMARY.getIndex(),
                c.getSummary(), insert);
        bindValidString(TableCalendar.COLUMN_TZ.getIndex(), c.getTz(), insert);
        bindValidString(TableCalendar.COLUMN_UID.getIndex(), c.getUid(), insert);
        insert.bindLong(TableCalendar.COLUMN_UPDATED.getIndex(),
                c.getUpdated());
        bindValidString(TableCalendar.COLUMN_VISIBILITY.getIndex(),
                c.getVisibility(), insert);
        insert.bindLong(TableCalendar.COLUMN_CREATED.getIndex(),
                c.getCreated());
    }

    /**
     * Binds the user row. The timezone and working-time objects are dereferenced without checks,
     * so both must be non-null. Reminders are stored as Gson JSON, or as NULL when absent.
     */
    public static void bindUser(User user, SQLiteStatement insert) {
        bindValidString(TableUser.COLUMN_EMAIL.getIndex(), user.getEmail(),
                insert);
        bindValidString(TableUser.COLUMN_NAME.getIndex(), user.getName(),
                insert);
        final List<Reminder> reminders = user.getReminders();
        if (reminders != null) {
            bindValidString(TableUser.COLUMN_REMINDERS.getIndex(),
                    JsonUtil.DEFAULT_GSON.toJson(reminders), insert);
        } else {
            bindValidString(TableUser.COLUMN_REMINDERS.getIndex(),
                    null, insert);
        }
        bindValidString(TableUser.COLUMN_TZ_NAME.getIndex(),
                user.getTimezone().getName(), insert);
        bindValidString(TableUser.COLUMN_TZ_DESCRIPTION.getIndex(),
                user.getTimezone().getDescription(), insert);
        // Arrays.toString gives text such as "[1, 2, 5]" for a three-element array. A null array
        // is stored as the text null, not as SQL NULL.
        bindValidString(TableUser.COLUMN_WORKING_DAYS.getIndex(),
                Arrays.toString(user.getWorkingDays()), insert);
        bindValidString(TableUser.COLUMN_WORKING_TIME_START.getIndex(),
                user.getWorkingTime().getStart(), insert);
        bindValidString(TableUser.COLUMN_WORKING_TIME_END.getIndex(),
                user.getWorkingTime().getEnd(), insert);
        bindValidString(TableUser.COLUMN_SECRET.getIndex(),
                user.getSecret(), insert);
        insert.bindLong(TableUser.COLUMN_SERVER_TIME.getIndex(),
                user.getServerTime());
        // The boolean flag is stored as an integer, 1 for true and 0 for false.
        insert.bindLong(TableUser.COLUMN_HAS_PHONE.getIndex(),
                user.isHasPhone() ? 1 : 0);
    }

    /**
     * The contact id is computed from the email with StringUtil.getMd5 and written back onto the
     * Contact before binding. The caller's object therefore carries the id after this returns, and
     * the email must be set first.
     */
    public static void bindAddressBook(Contact c, SQLiteStatement insert) {
        c.setId(StringUtil.getMd5(c.getEmail()));
        bindValidString(TableAddressBook.COLUMN_EMAIL.getIndex(), c.getEmail(),
                insert);
        bindValidString(TableAddressBook.COLUMN_NAME.getIndex(), c.getName(),
                insert);
        bindValidString(TableAddressBook.COLUMN_CONTACT_ID.getIndex(),
                c.getId(), insert);
        bindValidString(TableAddressBook.COLUMN_NICK.getIndex(),
                c.getNick(), insert);
    }

    /**
     * Binds an invitation row. Its list, answer, data and sender columns become SQL NULL when
     * empty or absent, and the nested objects are serialized with JsonUtil.generateJson.
     */
    public static void bindInvitation(Invitation i, SQLiteStatement insert) {
        final String action = i.getAction();
        final List<Action> actions = i.getActions();
        bindValidString(TableInvitation.COLUMN_ACTION.getIndex(), action, insert);
        // A null or empty actions list both map to NULL, so readers never see an empty JSON list
        // here.
        if (!CollectionUtils.isEmpty(actions)) {
            bindValidString(TableInvitation.COLUMN_ACTIONS.getIndex(), JsonUtil.generateJson(i.getActions()), insert);
        } else {
            insert.bindNull(TableInvitation.COLUMN_ACTIONS.getIndex());
        }

        insert.bindLong(TableInvitation.COLUMN_UPDATED.getIndex(),
                i.getUpdated());
        bindValidString(TableInvitation.COLUMN_CATEGORY.getIndex(),
                i.getCategory(), insert);
        // An empty answer string is turned into NULL here, whereas bindValidString alone would
        // store it as an empty string.
        if (!TextUtils.isEmpty(i.getAnswer())) {
            bindValidString(TableInvitation.COLUMN_ANSWER.getIndex(),
                    i.getAnswer(), insert);
        } else {
            insert.bindNull(TableInvitation.COLUMN_ANSWER.getIndex());
        }
        bindValidString(TableInvitation.COLUMN_MESSAGE.getIndex(),
                i.getMessage(), insert);
        bindValidString(TableInvitation.COLUMN_UID.getIndex(), i.getUid(),
                insert);
        // The object uid and the full data JSON are set or nulled together, so the two columns
        // stay consistent.
        if (i.getData() != null) {
            bindValidString(TableInvitation.COLUMN_OBJECT_UID.getIndex(),
                    i.getData().getUid(), insert);
            bindValidString(TableInvitation.COLUMN_DATA.getIndex(),
                    JsonUtil.generateJson(i.getData()), insert);
        } else {
            insert.bindNull(TableInvitation.COLUMN_OBJECT_UID.getIndex());
            insert.bindNull(TableInvitation.COLUMN_DATA.getIndex());
        }
        if (i.getSender() != null) {
            bindValidString(TableInvitation.COLUMN_SENDER.getIndex(),
                    JsonUtil.generateJson(i.getSender()), insert);
        } else {
            insert.bindNull(TableInvitation.COLUMN_SENDER.getIndex());
        }
        bindValidString(TableInvitation.COLUMN_MESSAGE_PLAIN.getIndex(),
                i.getMessagePlain(), insert);
    }

    /**
     * Applies the same newer-cache substitution as bindCalendar, then derives the day millis from
     * dtend and stamps updated with the current time. Both values are written back onto the bound
     * object, which may be the cached one.
     */
    public static void bindTodo(Todo t, SQLiteStatement insert) {
        Todo cacheTodo = (Todo) Container.getsInstance().getEntity(
                t.getUid());

        String cacheUid = null;
        boolean temp = false;

        if (cacheTodo != null) {
            if (cacheTodo.getUpdated() > t.getUpdated()) {
                temp = true;
                if (Validator.isNumber(cacheTodo.getUid())) {
                    cacheUid = t.getUid();
                }
            }
        }

        if (temp) {
            t = cacheTodo;
            if (!TextUtils.isEmpty(cacheUid) && !Validator.isNumber(cacheUid)) {
                t.setUid(cacheUid);
            }
        }

        bindValidString(TableTodo.COLUMN_DESCRIPTION.getIndex(),
                t.getDescription(), insert);
        bindValidString(TableTodo.COLUMN_UID.getIndex(), t.getUid(), insert);
        bindValidString(TableTodo.COLUMN_DTEND.getIndex(), t.getDtend(), insert);

        long dayInMillis = 0;
        if (!TextUtils.isEmpty(t.getDtend())) {
            dayInMillis = DateTimeUtil.getJodaSimpleDayInMillis(t.getDtend());
        }
        t.setDayInMillis(dayInMillis);
        insert.bindLong(TableTodo.COLUMN_DAY_IN_MILLIS.getIndex(), dayInMillis);
        bindValidString(TableTodo.COLUMN_LOCATION.getIndex(), t.getLocation(),
                insert);
        bindValidString(TableTodo.COLUMN_STATUS.getIndex(), t.getStatus(),
                insert);
        bindValidString(TableTodo.COLUMN_SUMMARY.getIndex(), t.getSummary(),
                insert);
        bindValidString(TableTodo.COLUMN_TZ.getIndex(), t.getTz(), insert);

        // Milliseconds are divided by 1000, so 1700000000999 ms becomes 1700000000 seconds. This
        // overwrites the stamp that the cache comparison above used, so the stored value is the
        // bind time, not the incoming one.
        long nowTimestampInSeconds = System.currentTimeMillis() / 1000;
        t.setUpdated(nowTimestampInSeconds);

        insert.bindLong(TableTodo.COLUMN_UPDATED.getIndex(),
                t.getUpdated());
        insert.bindLong(TableTodo.COLUMN_CREATED.getIndex(),
                t.getCreated());
        insert.bindLong(TableTodo.COLUMN_DELETED.getIndex(),
                t.isDeleted() ? 1 : 0);
    }

    /**
     * Binds an event after choosing between it and a newer, non-deleted cached copy. It then
     * recomputes start, end and day millis, the recurrence end, the updated time, the offsets
     * within the day and the duration. All of these are written back onto the chosen object before
     * or while being bound.
     */
    public static void bindEvent(Event event, SQLiteStatement insert) {

        final Event cacheEvent = (Event) Container.getsInstance()
                .getEntity(event.getUid());

        String cacheUid = null;
        boolean replaceFromCache = false;

        if (cacheEvent != null) {
            // A cached copy marked deleted is never preferred, even when it is newer, so an
            // incoming event can restore the row.
            if (cacheEvent.getUpdated() > event.getUpdated() && !cacheEvent.isDeleted()) {
                replaceFromCache = true;
                if (Validator.isNumber(cacheEvent.getUid())) {
                    cacheUid = event.getUid();
                }
            }
        }

        if (replaceFromCache) {
            event = cacheEvent;
            if (!TextUtils.isEmpty(cacheUid) && !Validator.isNumber(cacheUid)) {
                event.setUid(cacheUid);
            }
        }
        Long dayInMillis;
        // Full-day events take both dates through getJodaSimpleDayInMillis, and the day key is the
        // start value. Timed events parse both dates in the event's own tz, and the day key is
        // derived from the start millis. The tz default applied further down affects only the
        // bound column, not this parsing.
        if (event.isFullday()) {
            event.setDateEndLong(DateTimeUtil.getJodaSimpleDayInMillis(event.getDateEndString()));
            event.setDateStartLong(DateTimeUtil.getJodaSimpleDayInMillis(event.getDateStartString()));
            dayInMillis = event.getDateStartLong();
        } else {
            event.setDateEndLong(DateTimeUtil.getMillisByFormat(event.getDateEndString(), event.getTz()));
            event.setDateStartLong(DateTimeUtil.getMillisByFormat(event.getDateStartString(), event.getTz()));
            dayInMillis = DateTimeUtil.getDayInMillis(event.getDateStartLong());
        }
        // A zero day key means the start date produced no usable day, so the bind aborts with an
        // exception before any further column is filled.
        if (dayInMillis == 0) {
            throw new IllegalStateException("DayInMillis cannot be empty!");
        }
        insert.bindLong(TableEvents.COLUMN_DAY_IN_MILLIS.getIndex(), dayInMillis);
        // The day key must be stored on the event before calculateRecurrenceEnd runs, because
        // every frequency branch there reads event.getDayInMillis().
        event.setDayInMillis(dayInMillis);
        bindValidString(TableEvents.COLUMN_ACTION.getIndex(),
                event.getAction(), insert);
        final List<Attendee> attendees = event.getAttendees();
        if (attendees != null) {
            bindValidString(TableEvents.COLUMN_ATTENDEES.getIndex(),
                    JsonUtil.DEFAULT_GSON.toJson(attendees),
                    insert);
        } else {
            insert.bindNull(TableEvents.COLUMN_ATTENDEES.getIndex());
        }
        bindValidString(TableEvents.COLUMN_ATTENDEES_STATUS.getIndex(),
                event.getAttendeeStatus(), insert);
        bindValidString(TableEvents.COLUMN_CALENDAR.getIndex(),
                event.getCalendar(), insert);
        bindValidString(TableEvents.COLUMN_DESCRIPTION.getIndex(),
                event.getDescription(), insert);
        bindValidString(TableEvents.COLUMN_DTEND.getIndex(),
                event.getDateEndString(), insert);
        insert.bindLong(TableEvents.COLUMN_DTEND_MILLIS.getIndex(),
                event.getDateEndLong());
        bindValidString(TableEvents.COLUMN_DTSTART.getIndex(),
                event.getDateStartString(), insert);
        insert.bindLong(TableEvents.COLUMN_DTSTART_MILLIS.getIndex(),
                event.getDateStartLong());
        insert.bindLong(TableEvents.COLUMN_FULLDAY.getIndex(),
                event.isFullday() ? 1 : 0);
        // A null temporary flag is treated as false and stored as 0.
        insert.bindLong(TableEvents.COLUMN_TEMPORARY.getIndex(),
                event.getTemporary() != null && event.getTemporary() ? 1 : 0);
        bindValidString(TableEvents.COLUMN_LOCATION.getIndex(),
                event.getLocation(), insert);
        // Organizer and owner are always serialized, so a null value is stored as the JSON text
        // null, not as SQL NULL.
        bindValidString(TableEvents.COLUMN_ORGANIZER.getIndex(),
                JsonUtil.DEFAULT_GSON.toJson(event.getOrganizer()), insert
        );
        bindValidString(TableEvents.COLUMN_OWNER.getIndex(),
                JsonUtil.DEFAULT_GSON.toJson(event.getOwner()), insert);
        // calculateRecurrenceEnd may fill in missing month days or week days on the recurrence.
        // Because it runs before the recurrence is turned into JSON, the stored JSON includes
        // those filled-in days.
        if (event.getRecurrence() != null) {
            long calculatedRecurrenceEnd = calculateRecurrenceEnd(event);
            insert.bindLong(TableEvents.COLUMN_RECURRENCE_END.getIndex(),
                    calculatedRecurrenceEnd);

            bindValidString(TableEvents.COLUMN_RECURRENCE.getIndex(),
                    JsonUtil.DEFAULT_GSON.toJson(event.getRecurrence()),
                    insert);
        } else {
            insert.bindNull(TableEvents.COLUMN_RECURRENCE.getIndex());
            // A recurrence end of 0 marks a non-recurring event. calculateRecurrenceEnd also
            // returns 0 for a recurrence that has neither until nor count.
            insert.bindLong(TableEvents.COLUMN_RECURRENCE_END.getIndex(), 0);
        }
        final List<Reminder> reminders = event.getReminders();
        if (reminders != null) {
            bindValidString(TableEvents.COLUMN_REMINDERS.getIndex(),
                    JsonUtil.DEFAULT_GSON.toJson(reminders),
                    insert);
        } else {
            insert.bindNull(TableEvents.COLUMN_REMINDERS.getIndex());
        }
        bindValidString(TableEvents.COLUMN_STATUS.getIndex(),
                event.getStatus(), insert);
        bindValidString(TableEvents.COLUMN_SUMMARY.getIndex(),
                event.getSummary(), insert);
        bindValidString(TableEvents.COLUMN_TRANSP.getIndex(),
                event.getTransp(), insert);
        // An empty tz column falls back to DateTimeUtil.getLocaleTimezoneId(); the event object
        // keeps its empty tz.
        if (TextUtils.isEmpty(event.getTz())) {
            bindValidString(TableEvents.COLUMN_TZ.getIndex(),
                    DateTimeUtil.getLocaleTimezoneId(), insert);
        } else {
            bindValidString(TableEvents.COLUMN_TZ.getIndex(), event.getTz(),
                    insert);
        }

        // Like bindTodo, the updated column always gets the bind time in seconds, replacing the
        // value the cache comparison used.
        final long nowTimestampInSeconds = System.currentTimeMillis() / 1000;
        event.setUpdated(nowTimestampInSeconds);

        insert.bindLong(TableEvents.COLUMN_UPDATED.getIndex(),
                event.getUpdated());
        insert.bindLong(TableEvents.COLUMN_CREATED.getIndex(),
                event.getCreated());
        bindValidString(TableEvents.COLUMN_UID.getIndex(), event.getUid(),
                insert);
        // Offsets from the start of the day are set only for timed events, before the duration is
        // processed. Full-day events keep whatever offsets they already carried.
        if (!event.isFullday()) {
            event.setMillisFromStartDay(DateTimeUtil.getStartInMillisFromStartDay(event.getDateStartString(), event.getTz()));
            event.setMillisFromDayDateEnd(DateTimeUtil.getStartInMillisFromStartDay(event.getDateEndString(), event.getTz()));
        }
        // processDuration runs only after the start and end fields above have been recomputed, and
        // its result feeds the duration and more-than-24-hours columns.
        EntityUtil.processDuration(event);
        insert.bindLong(TableEvents.COLUMN_DURATION.getIndex(), event.getDuration());
        insert.bindLong(TableEvents.COLUMN_MORE24.getIndex(),
                event.isEventTakesMore24Hours() ? 1 : 0);
        insert.bindLong(TableEvents.COLUMN_DELETED.getIndex(),
                event.isDeleted() ? 1 : 0);
    }

    /**
     * Routes an entity to its binder by task. The cast must match the task, or a
     * ClassCastException is thrown. A null task throws on the switch, and a task with no case
     * leaves the statement unbound.
     */
    public static <T extends BaseEntity> void bindInsertEntity(final SQLiteStatement insert, final T baseEntity, final SqliteTask task) {
        switch (task) {
            case INSERT_COLOR:
                bindColor((Color) baseEntity, insert);
                break;
            case INSERT_CALENDAR_CATEGORY:
                bindCalendarCategory((CalendarCategory) baseEntity, insert);
                break;
            case INSERT_CALENDAR:
                bindCalendar((Calendar) baseEntity, insert);
                break;
            case INSERT_USER:
                bindUser((User) baseEntity, insert);
                break;
            case INSERT_ADDRESS_BOOK:
                bindAddressBook((Contact) baseEntity, insert);
                break;
            case INSERT_INVITATION:
                bindInvitation((Invitation) baseEntity, insert);
                break;
            case INSERT_TODO:
                bindTodo((Todo) baseEntity, insert);
                break;
            case INSERT_EVENT:
                bindEvent((Event) baseEntity, insert);
                break;
            case INSERT_OFFLINE:
                bindOffline((OfflineEntity) baseEntity, insert);
                break;
        }
    }


    /**
     * The task enum is stored by its toString text, so getTask() must be non-null.
     */
    public static void bindOffline(OfflineEntity e, SQLiteStatement insert) {
        bindValidString(TableOffline.COLUMN_UID.getIndex(), e.getUid(), insert);
        bindValidString(TableOffline.COLUMN_TABLE.getIndex(), e.getTable(), insert);
        bindValidString(TableOffline.COLUMN_TASK.getIndex(), e.getTask().toString(), insert);
    }

    /**
     * Builds a two-column row pairing a temporary uid with a uid, for use with ContentValues-based
     * inserts rather than a prepared statement.
     */
    public static ContentValues getTempUidValues(final String tempUid, final String uid) {
        final ContentValues cv = new ContentValues();
        cv.put(TableUids.COLUMN_TEMP_UID.getColumnName(), tempUid);
        cv.put(TableUids.COLUMN_UID.getColumnName(), uid);
        return cv;
    }

    /**
     * SQLiteStatement.bindString rejects a null argument, so every string binding passes through
     * here to turn null into bindNull. An empty string is still bound as an empty string.
     */
    private static void bindValidString(int index, String value,
                                        SQLiteStatement insert) {
        if (value == null) {
            insert.bindNull(index);
        } else {
            insert.bindString(index, value);
        }
    }

    /**
     * Returns the millis of the last occurrence's day, or the until day when until is set. Until
     * takes precedence over count. With neither, or with an unhandled frequency, it returns 0. A
     * non-numeric count throws NumberFormatException. The method reads event.getDayInMillis() as
     * its starting point.
     */
    private static long calculateRecurrenceEnd(Event event) {
        long result = 0;

        final java.util.Calendar recurrenceCalendar = DateTimeUtil.getCalendar();
        final Recurrence recurrence = event.getRecurrence();
        long eventStartDayMillis;
        long recurrenceStartDayMillis;
        switch (recurrence.getFrequency()) {
            case YEARLY:
                final String yearUntil = recurrence.getUntil();
                if (yearUntil != null) {
                    result = DateTimeUtil.getDayInMillis(yearUntil, DateTimeUtil.getTzId());
                } else if (recurrence.getCount() != null) {
                    int repeatCount = Integer.parseInt(recurrence.getCount());
                    recurrenceCalendar.setTimeInMillis(event.getDayInMillis());
                    recurrenceCalendar.add(java.util.Calendar.YEAR, repeatCount - 1);
                    result = recurrenceCalendar.getTimeInMillis();
                }
                break;
            case MONTHLY:
                // When no month days are given, the start's day-of-month becomes the only repeat
                // day and is saved on the recurrence. This change is then serialized by bindEvent.
                int[] intervalMonth = recurrence.getDaysMonthRepeat();
                if (intervalMonth == null) { //repeat monthly by same day
                    recurrenceCalendar.setTimeInMillis(event.getDayInMillis());
                    final int dateMonth = recurrenceCalendar.get(java.util.Calendar.DAY_OF_MONTH);
                    intervalMonth = new int[]{dateMonth};
                    recurrence.setDaysMonthRepeat(intervalMonth);
                }
                recurrenceCalendar.setTimeInMillis(event.getDayInMillis());
                final int todayDayMonth = recurrenceCalendar.get(java.util.Calendar.DAY_OF_MONTH);
                int nearestMonthDay = 0;
                int lastIndex = 0;
                boolean found = false;
                // Picks the first listed day that is not before the start's day-of-month. For
                // example, with days {5, 20} and a start on the 10th, it takes 20 at index 1.
                for (lastIndex = 0; lastIndex < intervalMonth.length; lastIndex++) {
                    int myDay = intervalMonth[lastIndex];
                    if (todayDayMonth <= myDay) {
                        nearestMonthDay = myDay;
                        found = true;
                        break;
                    }
                }
                // When every listed day is earlier than the start day, the first listed day of the
                // following month is used instead.
                if (!found) {
                    recurrenceCalendar.add(java.util.Calendar.MONTH, 1);
                    lastIndex = 0;
                    nearestMonthDay = intervalMonth[lastIndex];
                }
                // If this month has fewer days than the target day, it moves one more month
                // before setting the day, as the count loop below does.
                if (recurrenceCalendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) < nearestMonthDay) {
                    recurrenceCalendar.add(java.util.Calendar.MONTH, 1);
                }
                recurrenceCalendar.set(java.util.Calendar.DAY_OF_MONTH, nearestMonthDay);
                recurrenceStartDayMillis = recurrenceCalendar.getTimeInMillis();
                eventStartDayMillis = recurrenceStartDayMillis;
                final String until = recurrence.getUntil();
                if (until != null) {
                    result = DateTimeUtil.getDayInMillis(until, DateTimeUtil.getTzId());
                } else if (recurrence.getCount() != null) {
                    int repeatCount = Integer.parseInt(recurrence.getCount());
                    // Each pass records the current date as the latest occurrence, then moves to
                    // the next listed day, wrapping to the next month after the last one. With
                    // days {5, 20}, a start on the 10th and a count of 3, it records the 20th,
                    // then the 5th and the 20th of the next month, and returns that last 20th.
                    for (int month = repeatCount; month > 0; --month) {
                        eventStartDayMillis = recurrenceCalendar.getTimeInMillis();
                        lastIndex++;
                        if (lastIndex == intervalMonth.length) {
                            lastIndex = 0;
                            recurrenceCalendar.add(java.util.Calendar.MONTH, 1);
                        }
                        int thisMonthMaximum = recurrenceCalendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
                        if (thisMonthMaximum < intervalMonth[lastIndex]) {
                            recurrenceCalendar.add(java.util.Calendar.MONTH, 1);
                        }
                        recurrenceCalendar.set(java.util.Calendar.DAY_OF_MONTH, intervalMonth[lastIndex]);
                    }
                    result = eventStartDayMillis;
                }
                break;
            case WEEKLY:
                WeekDayRepeat[] weekDayRepeats;
                // When no week days are given, the start's day of week is mapped through
                // Event.androidToCalendar into a Recurrence.Days name and saved on the recurrence.
                String[] intervalWeek = recurrence.getDaysWeekRepeat();
                if (intervalWeek == null) { //repeat weekly by same day
                    recurrenceCalendar.setTimeInMillis(event.getDayInMillis());
                    final int dayOfWeek = recurrenceCalendar.get(java.util.Calendar.DAY_OF_WEEK);
                    int day = Event.androidToCalendar(dayOfWeek);
                    final Recurrence.Days other = Recurrence.Days.values()[day];
                    intervalWeek = new String[]{other.name()};
                    recurrence.setDaysWeekRepeat(intervalWeek);
                }
                final String weekUntil = recurrence.getUntil();
                if (weekUntil != null) {
                    result = DateTimeUtil.getDayInMillis(weekUntil, DateTimeUtil.getTzId());
                } else if (recurrence.getCount() != null) {
                    int repeatCount = Integer.parseInt(recurrence.getCount());
                    recurrenceCalendar.setTimeInMillis(event.getDayInMillis());
                    weekDayRepeats = recurrence.getDaysWeekRepeatCorrect();
                    recurrenceStartDayMillis = recurrenceCalendar.getTimeInMillis();
                    eventStartDayMillis = recurrenceStartDayMillis;
                    lastIndex = 0;
                    // Counts the repeat days that fall before the start's weekday, stopping at an
                    // exact match, to find the index of the first occurrence. For example, with
                    // Monday and Wednesday and a start on Tuesday, Monday counts and Wednesday
                    // does not, so the index is 1, which is Wednesday.
                    int todayDay = recurrenceCalendar.get(java.util.Calendar.DAY_OF_WEEK);
                    for (WeekDayRepeat dayRepeat : weekDayRepeats) {
                        if (dayRepeat.day < todayDay) {
                            lastIndex++;
                        } else if (dayRepeat.day == todayDay) {
                            break;
                        } else if (dayRepeat.day == java.util.Calendar.SUNDAY) { //next week
                            lastIndex++;
                        }
                    }
                    // When every repeat day falls before the start's weekday, the first occurrence
                    // is the first repeat day of the next week.
                    if (lastIndex == weekDayRepeats.length) {
                        recurrenceCalendar.add(java.util.Calendar.WEEK_OF_YEAR, 1);
                        lastIndex = 0;
                    }
                    recurrenceCalendar.set(java.util.Calendar.DAY_OF_WEEK, weekDayRepeats[lastIndex].day);
                    // Works like the monthly count loop. It records the current date, then
                    // advances to the next repeat day and moves a week ahead on wrap-around.
                    // Continuing the Monday and Wednesday example with a count of 2, it records
                    // Wednesday, then the next Monday, which becomes the result.
                    for (int i = repeatCount; i > 0; --i) {
                        recurrenceStartDayMillis = recurrenceCalendar.getTimeInMillis();
                        eventStartDayMillis = recurrenceStartDayMillis;
                        lastIndex++;
                        if (lastIndex == intervalWeek.length) {
                            lastIndex = 0;
                            recurrenceCalendar.add(java.util.Calendar.WEEK_OF_YEAR, 1);
                        }
                        recurrenceCalendar.set(java.util.Calendar.DAY_OF_WEEK, weekDayRepeats[lastIndex].day);
                    }
                    result = eventStartDayMillis;
                }
                break;
            case DAILY:
                final String dailyUntil = recurrence.getUntil();
                if (dailyUntil != null) {
                    result = DateTimeUtil.getDayInMillis(dailyUntil, DateTimeUtil.getTzId());
                } else if (recurrence.getCount() != null) {
                    int count;
                    count = Integer.parseInt(recurrence.getCount());
                    recurrenceCalendar.setTimeInMillis(event.getDayInMillis());
                    // A count of 5 adds 4 days to the start day, since the start itself is the
                    // first occurrence.
                    recurrenceCalendar.add(java.util.Calendar.DATE, count - 1);
                    result = recurrenceCalendar.getTimeInMillis();
                }
                break;
        }
        return result;
    }

}
