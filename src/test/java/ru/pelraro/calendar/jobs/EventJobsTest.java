package ru.pelraro.calendar.jobs;

import static ru.pelraro.calendar.SignedIn.ANNA;
import static ru.pelraro.calendar.SignedIn.ANNA_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.AddEntityActivity;
import ru.pelraro.calendar.activity.AddressBookActivity;
import ru.pelraro.calendar.activity.PreviewEntityActivity;
import ru.pelraro.calendar.activity.RecurrenceActivity;
import ru.pelraro.calendar.activity.RemindersActivity;
import ru.pelraro.calendar.ui.views.TimeLayout;

/** Jobs 7, 8 and 10: events made, changed and removed from Home's screens reach the server. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    @Rule
    public final SignedIn app = new SignedIn();

    /**
     * Each call is a fresh request for the kind's data array, so it can be polled inside until.
     */
    private JsonArray stored(String kind) throws Exception {
        return app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/" + kind + "/", null).getAsJsonArray("data");
    }

    /**
     * Depth-first search in child order that checks v itself first. Returns the first view of the
     * given type, or null when none is found.
     */
    private static View first(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void quickAddFromTheDayPageGoesToTheChosenCalendar() throws Exception {
        // A second calendar makes the choice in the dialog observable; its uid is kept for the
        // check on the stored event.
        String work = app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/calendar/", "{\"summary\":\"Work\",\"color\":2,"
                + "\"access\":\"full-access\",\"category\":\"private\",\"visibility\":\"owner\",\"tz\":\"UTC\"}")
                .getAsJsonObject("data").get("uid").getAsString();
        app.signIn(ANNA, ANNA_PASSWORD);
        View pager = app.home.findViewById(R.id.view_pager);
        SignedIn.text(app.home.findViewById(R.id.tabs), "Day").performClick();
        SignedIn.idle(200);
        View grid = first(pager, TimeLayout.class);
        // A down and an up at the same time and spot form a tap at x 200 and half the grid's
        // height. That point is expected to map to 12:00.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, grid.getHeight() / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, grid.getHeight() / 2, 0));
        SignedIn.idle(100);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.add_event_name)).setText("Lunch");
        add.findViewById(R.id.rl__calendar_selector).performClick();
        SignedIn.idle(100);
        ListView calendars = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv__calendars);
        // The row is the label's parent; its index among the list's visible children is passed as
        // the position.
        View row = (View) SignedIn.text(calendars, "Work").getParent();
        calendars.performItemClick(row, calendars.indexOfChild(row), 0);
        add.findViewById(R.id.add_event_submit).performClick();
        SignedIn.until(() -> stored("event").size() > 0);

        JsonObject event = stored("event").get(0).getAsJsonObject();
        assertEquals("Lunch", event.get("summary").getAsString());
        assertEquals(work, event.get("calendar").getAsString());
        // Characters 11 to 15 of a stamp shaped yyyy-MM-ddTHH:mm:ss are HH:mm, so this checks that
        // the half-height tap picked noon.
        assertEquals("12:00", event.get("dtstart").getAsString().substring(11, 16));
        SignedIn.until(() -> SignedIn.text(pager, "Lunch") != null);
        assertNotNull(SignedIn.text(pager, "Lunch"));
    }

    @Test
    public void eventWithRepeatRemindersAndAttendeesIsAddedEditedAndDeleted() throws Exception {
        app.signIn(ANNA, ANNA_PASSWORD);
        app.home.findViewById(R.id.ib__actionbar_main_right).performClick();
        AddEntityActivity add = SignedIn.follow(app.home, AddEntityActivity.class);
        ((EditText) add.findViewById(R.id.et__event_name)).setText("Planning");
        ((EditText) add.findViewById(R.id.autocomplete__email_attendee)).setText("dan@example.com");
        // One address is typed before the address book opens, so the contact picked there is
        // expected as a second attendee after it.
        add.findViewById(R.id.fl__add_contact).performClick();
        AddressBookActivity book = SignedIn.follow(add, AddressBookActivity.class);
        ((View) SignedIn.text(book.findViewById(R.id.lv__attendees), "Boris Ivanov").getParent().getParent()).performClick();
        book.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(book, add);
        View repeat = add.findViewById(R.id.chtv__event_repeat);
        // The repeat and reminder rows are marked pressed before the click, as a real touch would
        // leave them.
        repeat.setPressed(true);
        repeat.performClick();
        RecurrenceActivity recurrence = SignedIn.follow(add, RecurrenceActivity.class);
        recurrence.findViewById(R.id.rb__every_week).performClick();
        recurrence.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(recurrence, add);
        View reminders = add.findViewById(R.id.chtv__event_reminders);
        reminders.setPressed(true);
        reminders.performClick();
        RemindersActivity reminder = SignedIn.follow(add, RemindersActivity.class);
        // Adds one reminder with the screen's default interval, which the server check below
        // expects to be 15.
        reminder.findViewById(R.id.btn__add_reminder).performClick();
        reminder.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(reminder, add);
        add.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(add, app.home);
        SignedIn.until(() -> stored("event").size() > 0);

        JsonObject event = stored("event").get(0).getAsJsonObject();
        assertEquals("Planning", event.get("summary").getAsString());
        assertEquals("WEEKLY", event.getAsJsonObject("recurrence").get("freq").getAsString());
        assertEquals(15, event.getAsJsonArray("reminders").get(0).getAsJsonObject().get("interval").getAsInt());
        // Compares the attendee order as well: the typed address first, then the one picked in the
        // address book.
        assertEquals("[\"dan@example.com\",\"boris@pelraro.ru\"]", emails(event.getAsJsonArray("attendees")));

        SignedIn.text(app.home.findViewById(R.id.view_pager), "Planning").performClick();
        PreviewEntityActivity preview = SignedIn.follow(app.home, PreviewEntityActivity.class);
        preview.findViewById(R.id.ib__actionbar_edit).performClick();
        AddEntityActivity edit = SignedIn.follow(preview, AddEntityActivity.class);
        ((EditText) edit.findViewById(R.id.et__event_name)).setText("Planning 2");
        edit.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(edit, preview);
        // get(0) assumes the edited event is still the only one stored.
        SignedIn.until(() -> stored("event").get(0).getAsJsonObject().get("summary").getAsString().equals("Planning 2"));
        assertEquals("Planning 2", stored("event").get(0).getAsJsonObject().get("summary").getAsString());

        preview.findViewById(R.id.ib__actionbar_edit).performClick();
        edit = SignedIn.follow(preview, AddEntityActivity.class);
        edit.findViewById(R.id.btn__remove_event).performClick();
        // Confirms the dialog opened by the remove button.
        SignedIn.press("Delete");
        SignedIn.back(edit, preview);
        SignedIn.back(preview, app.home);
        SignedIn.until(() -> stored("event").size() == 0);
        assertEquals(0, stored("event").size());
    }

    @Test
    public void previewShowsAnEventAndATodoAndRemovesThem() throws Exception {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // The event runs from 23:00 to 23:30 UTC today, with a location and an accepted attendee,
        // so the preview has a place, a time and an attendee row to show.
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"Dentist\",\"location\":\"Tverskaya 7\","
                + "\"dtstart\":\"" + today + "T23:00:00+00:00\",\"dtend\":\"" + today + "T23:30:00+00:00\",\"tz\":\"UTC\","
                + "\"fullday\":false,\"calendar\":\"" + stored("calendar").get(0).getAsJsonObject().get("uid").getAsString()
                + "\",\"attendees\":[{\"email\":\"boris@pelraro.ru\",\"name\":\"Boris Ivanov\",\"status\":\"accepted\"}]}");
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/todo/", "{\"summary\":\"Buy milk\",\"status\":\"needs-action\",\"tz\":\"UTC\"}");
        app.signIn(ANNA, ANNA_PASSWORD);
        View pager = app.home.findViewById(R.id.view_pager);

        SignedIn.text(pager, "Dentist").performClick();
        PreviewEntityActivity preview = SignedIn.follow(app.home, PreviewEntityActivity.class);
        // The preview header shows the place in capitals.
        assertEquals("TVERSKAYA 7", ((TextView) preview.findViewById(R.id.tv__header_preview_entity_place)).getText().toString());
        // Only the tail is compared, because the text before the comma holds the date.
        assertTrue(((TextView) preview.findViewById(R.id.tv__header_preview_entity_time)).getText().toString().endsWith(", 23:00 - 23:30"));
        assertNotNull(SignedIn.text(preview.findViewById(R.id.lv__attendees_preview_entity), "Boris Ivanov"));
        preview.findViewById(R.id.ib__actionbar_remove).performClick();
        SignedIn.press("OK");
        SignedIn.back(preview, app.home);
        SignedIn.until(() -> stored("event").size() == 0);
        assertEquals(0, stored("event").size());
        // The last analytics event logged must be the deletion.
        assertEquals("Event_deleted", FlurryAgent.getLoggedEvents().get(FlurryAgent.getLoggedEvents().size() - 1).name);

        SignedIn.text(app.home.findViewById(R.id.tabs), "Tasks").performClick();
        SignedIn.idle(200);
        SignedIn.text(pager, "Buy milk").performClick();
        preview = SignedIn.follow(app.home, PreviewEntityActivity.class);
        assertEquals("BUY MILK", ((TextView) preview.findViewById(R.id.tv__header_preview_entity_name)).getText().toString());
        preview.findViewById(R.id.ib__actionbar_remove).performClick();
        SignedIn.press("OK");
        SignedIn.back(preview, app.home);
        SignedIn.until(() -> stored("todo").size() == 0);
        assertEquals(0, stored("todo").size());
    }

    @Test
    public void deleteConfirmedAfterTheEditorIsRecreatedClosesIt() throws Exception {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"Dentist\",\"dtstart\":\"" + today
                + "T23:00:00+00:00\",\"dtend\":\"" + today + "T23:30:00+00:00\",\"tz\":\"UTC\",\"fullday\":false,"
                + "\"calendar\":\"" + stored("calendar").get(0).getAsJsonObject().get("uid").getAsString() + "\"}");
        app.signIn(ANNA, ANNA_PASSWORD);
        SignedIn.text(app.home.findViewById(R.id.view_pager), "Dentist").performClick();
        PreviewEntityActivity preview = SignedIn.follow(app.home, PreviewEntityActivity.class);
        preview.findViewById(R.id.ib__actionbar_edit).performClick();
        AddEntityActivity edit = SignedIn.follow(preview, AddEntityActivity.class);
        // Opens the delete confirmation and recreates the editor while it is up. Pressing Delete
        // afterwards must finish the new instance with RESULT_OK.
        edit.findViewById(R.id.btn__remove_event).performClick();
        SignedIn.idle(100);
        AddEntityActivity turned = (AddEntityActivity) SignedIn.controller(edit).recreate().get();
        SignedIn.press("Delete");
        assertTrue(turned.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
    }

    /**
     * Collects only each attendee's email into a JSON array and returns its text, e.g.
     * ["a@x","b@y"], so both values and order are compared as one string.
     */
    private static String emails(JsonArray attendees) {
        JsonArray emails = new JsonArray();
        for (int i = 0; i < attendees.size(); i++) {
            emails.add(attendees.get(i).getAsJsonObject().get("email"));
        }
        return emails.toString();
    }
}
