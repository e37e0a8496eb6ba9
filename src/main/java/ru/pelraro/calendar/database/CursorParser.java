/*
 * Turns SQLite query results into calendar objects, lists, maps and single values. Some methods
 * take a cursor the caller opened; others take a CalendarDatabase and run the SQL themselves.
 * Every method closes its cursor in a finally block, so a cursor passed in is consumed and must
 * not be read again. Several list methods return null when the query has no rows, while getColors,
 * getContacts and both invitation methods return an empty collection. Callers must check for the
 * null case.
 */
package ru.pelraro.calendar.database;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Color;
import ru.pelraro.calendar.entities.Contact;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.OfflineEntity;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.enums.TableCalendar;
import ru.pelraro.calendar.enums.TableColor;
import ru.pelraro.calendar.enums.TableDisabledCalendars;
import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.enums.TableInvitation;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.UidContainer;

public class CursorParser
{
    /**
     * Alias that count queries must give their counted value: getCountOfflineTasks, getCountBySql
     * and getCountInvitations look the column up by this exact name and throw if it is missing.
     */
    private static final String COLUMN_COUNT = "count";
    private static final String COLUMN_NUMBER_OF_DAYS = "numberOfDays";
    private static final String COLUMN_NUMBER_OF_UIDS = "numberOfUids";

    /**
     * Formatted with a column name to rebuild the result column name SQLite gives an unaliased
     * aggregate, so the MAX value can be read by name.
     */
    private static final String PATTERN_MAX = "MAX(%s)";
    private static final String PATTERN_MIN = "MIN(%s)";

    /**
     * Unlike most list readers here, an empty cursor yields an empty list, not null. Column
     * indexes are resolved once before the loop.
     */
    public static List<Color> getColors(final Cursor cursor)
    {
        List<Color> colors = new ArrayList<>();

        try
        {
            if (cursor.moveToFirst())
            {
                final int colorColumnIndex = cursor.getColumnIndexOrThrow(TableColor.COLUMN_COLOR.getColumnName());
                final int colorIdColumnIndex = cursor.getColumnIndexOrThrow(TableColor.COLUMN_COLOR_ID.getColumnName());
                do
                {
                    Color color = new Color();
                    color.setColor(cursor.getString(colorColumnIndex));
                    color.setId(cursor.getInt(colorIdColumnIndex));

                    colors.add(color);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return colors;
    }

    /**
     * Returns null, not an empty list, when the cursor has no rows. Each row is mapped by the
     * Calendar constructor, which reads the current cursor position.
     */
    public static List<Calendar> getListCalendars(final Cursor cursor)
    {
        List<Calendar> listAccounts = null;

        try
        {
            if (cursor.moveToFirst())
            {
                listAccounts = new ArrayList<>();

                do
                {
                    Calendar calendar = new Calendar(cursor);
                    listAccounts.add(calendar);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return listAccounts;
    }


    /**
     * Returns null for an empty result. Any exception thrown while an Event is built from a row
     * still closes the cursor before it propagates.
     */
    public static List<Event> getListEvents(final Cursor cursor) throws IllegalArgumentException
    {
        List<Event> listEvent = null;

        try
        {
            if (cursor.moveToFirst())
            {
                listEvent = new ArrayList<>();

                do
                {
                    Event event = new Event(cursor);
                    listEvent.add(event);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return listEvent;
    }

    /**
     * Builds an Event from the first row only and ignores any later rows. Returns null if there
     * are none.
     */
    public static Event getEvent(final Cursor cursor)
    {
        Event event = null;

        try
        {
            if (cursor.moveToFirst())
            {
                event = new Event(cursor);
            }
        }
        finally
        {
            cursor.close();
        }

        return event;
    }

    /**
     * Reads only the first row, so a cursor holding several users yields the first in query order.
     * Returns null when empty.
     */
    public static User getCurrentUser(final Cursor cursor)
    {
        User user = null;

        try
        {
            if (cursor.moveToFirst())
            {
                user = new User(cursor);
            }
        }
        finally
        {
            cursor.close();
        }

        return user;
    }

    public static List<Todo> getListTodo(final Cursor cursor) throws IllegalArgumentException
    {
        List<Todo> listTodo = null;

        try
        {
            if (cursor.moveToFirst())
            {
                listTodo = new ArrayList<>();

                do
                {
                    Todo todo = new Todo(cursor);
                    listTodo.add(todo);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return listTodo;
    }

    /**
     * Values are read as longs in cursor order with no sorting or de-duplication. A NULL cell
     * would be read as 0 by the standard SQLite cursor.
     */
    public static List<Long> getListDayInMillis(final Cursor cursor)
    {
        List<Long> listDayInMillis = null;

        try
        {
            if (cursor.moveToFirst())
            {
                listDayInMillis = new ArrayList<>();

                final int columnIndex = cursor.getColumnIndexOrThrow(TableEvents.COLUMN_DAY_IN_MILLIS.getName());
                do
                {
                    listDayInMillis.add(cursor.getLong(columnIndex));
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return listDayInMillis;
    }

    /**
     * When isThreadSafety is true the list is a CopyOnWriteArrayList, so other threads can iterate
     * it while it is changed. Otherwise a plain ArrayList is used. Both cases return null for an
     * empty cursor.
     */
    public static List<String> getListUids(final Cursor cursor, final boolean isThreadSafety)
    {

        List<String> uidHashList = null;

        try
        {
            if (cursor.moveToFirst())
            {
                uidHashList = isThreadSafety ? new CopyOnWriteArrayList<String>() : new ArrayList<String>();

                final int uidHashColumnIndex = cursor.getColumnIndexOrThrow(TableEvents.COLUMN_UID.getName());
                do
                {
                    uidHashList.add(cursor.getString(uidHashColumnIndex));
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return uidHashList;
    }

    /**
     * This is the only cursor-taking method that rejects a null cursor up front. The query must
     * return its count under the alias held in COLUMN_COUNT, and 0 is returned if there is no row.
     */
    public static int getCountOfflineTasks(Cursor cursor)
    {
        if (cursor == null)
        {
            throw new IllegalArgumentException("Cursor cannot be null!");
        }

        int countOfflineTasks = 0;
        try
        {
            if (cursor.moveToFirst())
            {
                countOfflineTasks = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_COUNT));
            }
        }
        finally
        {
            cursor.close();
        }

        return countOfflineTasks;
    }

    /**
     * An empty cursor yields an empty list.
     */
    public static List<Contact> getContacts(final Cursor cursor)
    {
        List<Contact> listContacts = new ArrayList<>();

        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Contact contact = new Contact(cursor);
                    listContacts.add(contact);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return listContacts;
    }

    /**
     * The result is ordered by day because the map is a skip-list map. The count is taken from the
     * second column by position, whatever its name. A day that appears twice keeps the count from
     * the later row. For example, rows (1000, 3) and (1000, 5) leave {1000=5}.
     */
    public static Map<Long, Integer> getBusyMap(final Cursor cursor)
    {
        Map<Long, Integer> daysNumberMapFromTime = new ConcurrentSkipListMap<>();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    long time = cursor.getLong(cursor.getColumnIndexOrThrow(TableEvents.COLUMN_DAY_IN_MILLIS.getName()));
                    int eventsNumber = cursor.getInt(cursor.getColumnIndexOrThrow(cursor.getColumnNames()[1]));
                    daysNumberMapFromTime.put(time, eventsNumber);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return daysNumberMapFromTime;
    }

    /**
     * Runs the query itself and returns null when it matches nothing.
     */
    public static List<OfflineEntity> getOfflineEntities(CalendarDatabase db, String query)
    {
        List<OfflineEntity> listTasks = null;
        Cursor cursor = db.query(query);
        try
        {

            if (cursor.moveToFirst())
            {
                listTasks = new ArrayList<>();
                do
                {
                    OfflineEntity task = new OfflineEntity(cursor);
                    listTasks.add(task);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return listTasks;
    }

    /**
     * A null or empty query, or a null cursor, counts as empty. Otherwise the result is empty only
     * when there is no first row and the row count is not positive.
     */
    public static boolean isQueryEmpty(String cql, CalendarDatabase db)
    {
        boolean isEmpty = true;
        if (!TextUtils.isEmpty(cql))
        {
            Cursor cursor = db.query(cql);
            if (cursor != null)
            {
                try
                {
                    isEmpty = !cursor.moveToFirst() && !(cursor.getCount() > 0);
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        return isEmpty;
    }

    /**
     * Counts result rows, not a value inside them. A query returning three rows gives 3, and a
     * null or empty query gives 0.
     */
    public static int getCountRowsBySql(String cql, CalendarDatabase db)
    {
        int count = 0;
        if (!TextUtils.isEmpty(cql))
        {
            Cursor cursor = db.query(cql);
            if (cursor != null)
            {
                try
                {
                    count = cursor.moveToFirst() || cursor.getCount() > 0 ? cursor.getCount() : 0;
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        }
        return count;
    }

    /**
     * Unlike getCountRowsBySql, this reads the value of the "count" column in the first row. The
     * SQL must alias its count with that name.
     */
    public static int getCountBySql(String cql, CalendarDatabase db)
    {
        int count = 0;
        if (!TextUtils.isEmpty(cql))
        {
            Cursor cursor = db.query(cql);
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        count = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_COUNT));
                    }
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        }
        return count;
    }

    public static long getMaxDayInMillisOfEvents(CalendarDatabase db)
    {
        long max = 0;
        Cursor cursor = db.query("SELECT MAX(day_in_millis) FROM " +
                "(SELECT events.day_in_millis FROM events INNER JOIN calendars ON events.calendar = calendars.uid " +
                "WHERE calendars.uid not in (select uid from enabled_calendars) AND " +
                "events.temporary='0' UNION SELECT day_in_millis FROM todo) " +
                "WHERE day_in_millis > 0");
        if (cursor != null)
        {
            try
            {
                // The aggregate always returns one row. When nothing qualifies its value is NULL,
                // which getLong reads as 0, the same as the initial value.
                if (cursor.moveToFirst())
                {
                    // The lookup works only while the formatted name matches the MAX expression
                    // text written in the query above. Changing either side breaks it with an
                    // exception.
                    max = cursor.getLong(cursor.getColumnIndexOrThrow(StringUtil.getFormattedString(PATTERN_MAX, TableEvents.COLUMN_DAY_IN_MILLIS.getName())));
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return max;
    }

    /**
     * Mirrors getMaxDayInMillisOfEvents with MIN. Non-positive days are filtered out, so the
     * result is the earliest positive day, or 0 when none qualifies.
     */
    public static long getMinDayInMillisOfEvents(CalendarDatabase db)
    {
        long min = 0;
        Cursor cursor = db.query("SELECT MIN(day_in_millis) FROM " +
                "(SELECT events.day_in_millis FROM events INNER JOIN calendars ON events.calendar = calendars.uid " +
                "WHERE calendars.uid not in (select uid from enabled_calendars) AND " +
                "events.temporary='0' UNION SELECT day_in_millis FROM todo) " +
                "WHERE day_in_millis > 0");
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    // As with MAX, the column name built from PATTERN_MIN must match the
                    // expression text in the query.
                    min = cursor.getLong(cursor.getColumnIndexOrThrow(StringUtil.getFormattedString(PATTERN_MIN, TableEvents.COLUMN_DAY_IN_MILLIS.getName())));
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return min;
    }

    /**
     * In SQLite, a bare column selected next to MIN() takes its value from the row holding the
     * minimum. The uid returned is therefore that of the calendar with the smallest created value.
     */
    public static String getDefaultCalendarUid(CalendarDatabase db)
    {
        String uid = null;
        Cursor cursor = db.query("SELECT uid, MIN(created) FROM (SELECT uid, created FROM calendars)");
        if (cursor != null)
        {
            try
            {
                // On an empty calendars table the aggregate still returns one row whose uid is
                // NULL, so null is returned.
                if (cursor.moveToFirst())
                {
                    uid = cursor.getString(cursor.getColumnIndexOrThrow(TableCalendar.COLUMN_UID.getName()));
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return uid;
    }

    /**
     * An empty uid throws. A numeric uid is first swapped for the uid UidContainer maps it to, if
     * any; otherwise the given uid is used as is.
     */
    public static boolean isCalendarEnabled(final String uid, final CalendarDatabase db)
    {
        if (TextUtils.isEmpty(uid))
        {
            throw new IllegalArgumentException("Uid cannot be empty!");
        }

        String calendarUid = uid;
        if (Validator.isNumber(uid))
        {
            String replacedUid = UidContainer.getInstance(db).getReplacedUid(uid);
            if (!TextUtils.isEmpty(replacedUid))
            {
                calendarUid = replacedUid;
            }
        }

        boolean isEnabled = false;
        // enabled_calendars holds the hidden calendars, so an enabled calendar is one not listed there
        Cursor c = db.query("SELECT c.uid FROM calendars as c WHERE c.uid = ? AND c.uid NOT IN (SELECT uid FROM enabled_calendars) and c.access != 'read-only'", new String[]{calendarUid});
        try
        {
            // A calendar counts as enabled only if a row matches and the column read from it is
            // not NULL. No row means false.
            if (c.moveToFirst())
            {
                isEnabled = !c.isNull(c.getColumnIndexOrThrow(TableDisabledCalendars.COLUMN_UID.getName()));
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return isEnabled;
    }

    /**
     * Rows with an empty category are skipped. Only calendar-sharing and event-sharing invitations
     * are kept, so other categories never reach the list. The result is empty, never null, when
     * nothing matches.
     */
    public static List<Invitation> getInvitationList(final String cql, final CalendarDatabase db)
    {
        Cursor c = db.query(cql);
        List<Invitation> invitationList;
        try
        {
            invitationList = new ArrayList<>();
            if (c.moveToFirst())
            {
                do
                {
                    String categoryString = c.getString(c.getColumnIndex(TableInvitation.COLUMN_CATEGORY.getString()));
                    if (!TextUtils.isEmpty(categoryString))
                    {
                        Invitation.Category category = Invitation.Category.fromString(categoryString);
                        if (Invitation.Category.CALENDAR_SHARING.equals(category) || Invitation.Category.EVENT_SHARING.equals(category))
                        {
                            Invitation invitation = new Invitation(c);
                            invitationList.add(invitation);
                        }
                    }
                }
                while (c.moveToNext());
            }
        }
        finally
        {
            c.close();
        }

        return invitationList;
    }

    /**
     * Same filtering as getInvitationList, keyed by object uid. When two kept rows share an object
     * uid, the later row in query order replaces the earlier one.
     */
    public static Map<String, Invitation> getInvitationMapKeyObjectUid(final String cql, final CalendarDatabase db)
    {
        Cursor cursor = db.query(cql);
        Map<String, Invitation> invitationList;
        try
        {
            invitationList = new HashMap<>();
            if (cursor.moveToFirst())
            {
                do
                {
                    String categoryString = cursor.getString(cursor.getColumnIndex(TableInvitation.COLUMN_CATEGORY.getString()));
                    if (!TextUtils.isEmpty(categoryString))
                    {
                        Invitation.Category category = Invitation.Category.fromString(categoryString);
                        if (Invitation.Category.CALENDAR_SHARING.equals(category) || Invitation.Category.EVENT_SHARING.equals(category))
                        {
                            Invitation invitation = new Invitation(cursor);
                            invitationList.put(invitation.getObjectUid(), invitation);
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return invitationList;
    }

    /**
     * The uid is embedded in the SQL text instead of being bound, so the quote doubling above is
     * what keeps it inside the literal. Returns the first matching invitation, or null.
     */
    public static Invitation getInvitation(final CalendarDatabase db, final String uid)
    {
        Invitation invitation = null;
        // Quotes are doubled so the uid stays inside the SQL string literal
        String safeUid = uid == null ? null : uid.replace("'", "''");
        String cql = StringUtil.getFormattedString("SELECT * FROM %s WHERE uid = '%s'", TableInvitation.TABLE_NAME, safeUid);
        Cursor cursor = db.query(cql);

        try
        {
            if (cursor.moveToFirst())
            {
                invitation = new Invitation(cursor);
            }
        }
        finally
        {
            cursor.close();
        }

        return invitation;
    }

    /**
     * The query must alias its count as "count". If no row comes back the result is 0, and unlike
     * getCountBySql the query string is not checked for emptiness first.
     */
    public static int getCountInvitations(String cql, CalendarDatabase db)
    {
        int count = 0;
        Cursor cursor = db.query(cql);
        try
        {
            if (cursor.moveToFirst())
            {
                count = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_COUNT));
            }
        }
        finally
        {
            cursor.close();
        }

        return count;
    }
}
