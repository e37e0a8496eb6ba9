/*
 * Checks that the client's parsers and local database agree with each other, using JSON shaped
 * like the server's sync bodies. Each body is parsed into response objects, written with
 * bulkInsert for a given SqliteTask, and read back through CursorParser, so a field lost or
 * changed at either end fails a check. A new database is opened before each test, the way the
 * application opens it. The last test skips the database and checks only how the end of an event
 * is worked out.
 */
package ru.pelraro.calendar.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.server.response.CalendarResponse;
import ru.pelraro.calendar.server.response.EventResponse;
import ru.pelraro.calendar.server.response.InviteResponse;
import ru.pelraro.calendar.server.response.TodoResponse;
import ru.pelraro.calendar.utils.JsonUtil;
import ru.pelraro.calendar.utils.Validator;

/**
 * Server bodies as the sync receives them, parsed by the client's parsers, stored through the
 * app's insert path and read back through CursorParser.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Two calendars that differ only in uid, color and summary, so the enabled-state test can tell
     * them apart.
     */
    private static final String CALENDARS = "{\"status\":200,\"errors\":[],\"data\":["
            + "{\"uid\":\"cal-work\",\"updated\":1765870000,\"created\":1765860000,\"deleted\":false,\"access\":\"full-access\","
            + "\"category\":\"private\",\"color\":1,\"summary\":\"Work\",\"tz\":\"Europe/Moscow\",\"visibility\":\"owner\",\"owner\":\"anna@example.org\"},"
            + "{\"uid\":\"cal-home\",\"updated\":1765870000,\"created\":1765860000,\"deleted\":false,\"access\":\"full-access\","
            + "\"category\":\"private\",\"color\":2,\"summary\":\"Home\",\"tz\":\"Europe/Moscow\",\"visibility\":\"owner\",\"owner\":\"anna@example.org\"}]}";

    /**
     * One event with attendees, organizer, a weekly recurrence and a reminder, the fields the
     * database stores as JSON text.
     */
    private static final String EVENTS = "{\"status\":200,\"errors\":[],\"server_version\":\"2\",\"data\":[{"
            + "\"uid\":\"ev-1\",\"updated\":1765870000,\"created\":1765860000,\"deleted\":false,\"calendar\":\"cal-work\","
            + "\"summary\":\"Planning\",\"description\":\"Q1\",\"location\":\"Room 5\",\"dtstart\":\"2026-12-16T10:00:00Z\","
            + "\"dtend\":\"2026-12-16T11:30:00Z\",\"fullday\":false,\"tz\":\"Europe/Moscow\",\"status\":\"confirmed\","
            + "\"transp\":\"opaque\",\"attendee_status\":\"accepted\",\"temporary\":false,\"priority\":5,"
            + "\"attendees\":[{\"email\":\"anna@example.org\",\"name\":\"Anna\",\"role\":\"required\",\"status\":\"accepted\",\"is_organizer\":true},"
            + "{\"email\":\"boris@example.org\",\"name\":\"Boris\",\"role\":\"optional\",\"status\":\"needs-action\",\"is_organizer\":false}],"
            + "\"organizer\":{\"email\":\"anna@example.org\",\"name\":\"Anna\"},"
            + "\"recurrence\":{\"freq\":\"WEEKLY\",\"interval\":1,\"byday\":[\"MO\",\"WE\"],\"until\":\"2027-03-01T00:00:00Z\"},"
            + "\"reminders\":[{\"unit\":\"minutes\",\"interval\":15,\"type\":\"notify\"}]}]}";

    private static final String TODOS = "{\"status\":200,\"data\":[{\"uid\":\"td-1\",\"updated\":1765870000,\"created\":1765860000,"
            + "\"deleted\":false,\"summary\":\"Buy milk\",\"dtend\":\"2026-12-20\",\"status\":\"needs-action\",\"tz\":\"Europe/Moscow\"}]}";

    /**
     * One sharing notification whose actions and object_data become an Invitation with nested
     * event data.
     */
    private static final String NOTIFICATIONS = "{\"status\":200,\"email\":\"anna@example.org\",\"data\":[{"
            + "\"category\":\"event-sharing\",\"updated\":1765870000,\"uid\":\"inv-1\",\"message_plain\":\"Boris invites you\","
            + "\"sender\":{\"name\":\"Boris\",\"email\":\"boris@example.org\"},"
            + "\"actions\":[{\"link\":\"https://calendar.example/api/v1/notification/inv-1/accept/\",\"title\":\"Accept\",\"type\":\"accept\"},"
            + "{\"link\":\"https://calendar.example/api/v1/notification/inv-1/decline/\",\"title\":\"Decline\",\"type\":\"decline\"}],"
            + "\"object_data\":{\"uid\":\"ev-2\",\"tz\":\"Europe/Moscow\",\"summary\":\"Demo\",\"dtstart\":\"2026-12-18T12:00:00Z\","
            + "\"dtend\":\"2026-12-18T13:00:00Z\",\"type\":\"event\",\"fullday\":false,\"color\":3,"
            + "\"attendees\":[{\"email\":\"anna@example.org\",\"status\":\"needs-action\"}]}}]}";

    /**
     * Set up fresh before each test by openDatabase().
     */
    private CalendarDatabase mDb;

    @Before
    public void openDatabase() {
        // As CalendarApplication.openDatabase does.
        mDb = new CalendarDatabase(RuntimeEnvironment.getApplication());
        // Must run before any query or insert below.
        mDb.openDatabase();
        // Switches on the newer database features the app enables after opening, so the schema
        // matches the app's.
        mDb.useAllFeaturesApi11();
    }

    @Test
    public void eventsAndTodosFromTheServerAreStoredAndReadBack() throws Exception {
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table the open call created.
        Cursor c = mDb.query("SELECT name FROM sqlite_master WHERE type='table'");
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        // containsAll allows extra tables. The message prints the tables actually found, so a
        // missing name is easy to spot.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("colors", "calendar_category", "calendars", "events",
                "user", "todo", "invitations", "offline", "addressBook", "uids", "enabled_calendars")));

        EventResponse events = JsonUtil.convertObject(EVENTS, EventResponse.class);
        TodoResponse todos = JsonUtil.convertObject(TODOS, TodoResponse.class);
        assertEquals(200, events.getStatus());
        // The SqliteTask picks which table and column mapping bulkInsert uses.
        mDb.bulkInsert(events.getData(), SqliteTask.INSERT_EVENT);
        mDb.bulkInsert(todos.getData(), SqliteTask.INSERT_TODO);

        // A null list means no row could be read back.
        List<Event> storedEvents = CursorParser.getListEvents(mDb.query("SELECT * FROM events"));
        assertNotNull("the event was not stored", storedEvents);
        Event event = storedEvents.get(0);
        assertEquals("ev-1", event.getUid());
        assertEquals("cal-work", event.getCalendar());
        assertEquals("Planning", event.getSummary());
        // dtstart carries a Z, so the stored start must be 10:00 UTC in milliseconds, whatever the
        // device zone is.
        assertEquals(new DateTime(2026, 12, 16, 10, 0, DateTimeZone.UTC).getMillis(), event.getDateStartLong());
        // Duration is in minutes: a start of 10:00 and an end of 11:30 give 90.
        assertEquals(90, event.getDuration());
        // JSON columns: written with Gson, read back with Jackson.
        List<Attendee> attendees = event.getAttendees();
        assertEquals(2, attendees.size());
        assertEquals("anna@example.org", attendees.get(0).getEmail());
        assertTrue(attendees.get(0).isOrganizer());
        assertEquals("needs-action", attendees.get(1).getStatus());
        assertEquals("anna@example.org", event.getOrganizer().getEmail());
        assertEquals(Recurrence.Freq.WEEKLY, event.getRecurrence().getFrequency());
        // byday comes back as an array in its original order.
        assertEquals(Arrays.asList("MO", "WE"), Arrays.asList(event.getRecurrence().getDaysWeekRepeat()));
        assertEquals(15, event.getReminders().get(0).getInterval());

        List<Todo> storedTodos = CursorParser.getListTodo(mDb.query("SELECT * FROM todo"));
        assertNotNull("the todo was not stored", storedTodos);
        Todo todo = storedTodos.get(0);
        assertEquals("td-1", todo.getUid());
        assertEquals("Buy milk", todo.getSummary());
        assertEquals("needs-action", todo.getStatus());
        // dtend is kept as the same bare date text the server sent.
        assertEquals("2026-12-20", todo.getDtend());
        // created stays in seconds, as the server sent it; it is not turned into milliseconds.
        assertEquals(1765860000L, todo.getCreated());
        // The day in milliseconds is worked out from dtend at insert or read time, so only a
        // positive value is checked.
        assertTrue(todo.getDayInMillis() > 0);
    }

    @Test
    public void invitationsFromTheServerAreStoredAndReadBack() {
        // Invitations go through their own parser rather than the generic converter.
        InviteResponse response = JsonUtil.getInvitationResponse(NOTIFICATIONS);
        assertEquals(200, response.getStatus());
        Invitation parsed = response.getData().get(0);
        assertEquals("Boris", parsed.getSender().getName());
        // Both actions survive parsing, before anything is stored.
        assertEquals(2, parsed.getActions().size());
        assertEquals("Demo", parsed.getData().getSummary());

        mDb.bulkInsert(response.getData(), SqliteTask.INSERT_INVITATION);
        // This reader takes the SQL text and the database, not a cursor.
        List<Invitation> stored = CursorParser.getInvitationList("SELECT * FROM invitations", mDb);
        assertEquals(1, stored.size());
        Invitation invitation = stored.get(0);
        assertEquals("inv-1", invitation.getUid());
        assertEquals("boris@example.org", invitation.getSender().getEmail());
        // Actions keep their order through storage: index 1 is the second one in the JSON.
        assertEquals("decline", invitation.getActions().get(1).getType());
        assertEquals("ev-2", invitation.getData().getUid());
        // The color nested in object_data survives storage.
        assertEquals(3, invitation.getData().getColor());
        assertEquals("anna@example.org", invitation.getData().getAttendees().get(0).getEmail());
    }

    @Test
    public void hiddenCalendarIsNotEnabledAndVisibleOneIs() {
        CalendarResponse calendars = JsonUtil.convertObject(CALENDARS, CalendarResponse.class);
        mDb.bulkInsert(calendars.getData(), SqliteTask.INSERT_CALENDAR);
        // Only the second calendar is switched off; the first keeps its enabled state from the
        // insert.
        mDb.setCalendarEnabled("cal-home", false);

        assertFalse(CursorParser.isCalendarEnabled("cal-home", mDb));
        assertTrue(CursorParser.isCalendarEnabled("cal-work", mDb));
        // Taken from the parsed response, not from the database, so this checks only that access
        // parsed.
        Calendar work = calendars.getData().get(0);
        assertEquals("full-access", work.getAccess());
    }

    @Test
    public void eventIsFinishedOnlyAfterItsDurationInMinutes() {
        long now = System.currentTimeMillis();
        Event event = new Event();
        // The event began ten minutes ago: day start ten minutes back, plus zero milliseconds into
        // the day.
        event.setDayInMillis(now - 10 * 60000L);
        event.setMillisFromStartDay(0);
        event.setDuration(60);
        // With 60 minutes the event ends 50 minutes from now, so it is not finished.
        assertFalse(Validator.isEventFinished(event, 0));
        event.setDuration(5);
        // With 5 minutes the event ended five minutes ago, so it is finished.
        assertTrue(Validator.isEventFinished(event, 0));
    }
}
