/*
 * Checks sharing between two server accounts. Data for the other account is set up through the
 * API, then the signed-in account acts in the UI and the server is polled for the outcome. The
 * first test answers an event invitation: the badge and button show one invitation, accepting it
 * into a chosen calendar marks the attendee accepted on the owner's event, and both indicators
 * then hide. The second test creates a calendar shared for editing, renames it and makes it
 * view-only, leaves a calendar shared by the other account, and hides and shows an own calendar in
 * the agenda.
 */
package ru.pelraro.calendar.jobs;

import static ru.pelraro.calendar.SignedIn.ANNA;
import static ru.pelraro.calendar.SignedIn.ANNA_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.AddressBookActivity;
import ru.pelraro.calendar.activity.CalendarActivity;
import ru.pelraro.calendar.activity.InvitationsListActivity;
import ru.pelraro.calendar.ui.sidebar.SideBarLayout;

/** Jobs 11 and 12: invitations between accounts of the server, and calendars made and shared. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    private static final String BORIS = "boris@pelraro.ru";
    private static final String BORIS_PASSWORD = "boris-secret";

    @Rule
    public final SignedIn app = new SignedIn();

    /**
     * Returns the first item of a listing; on an empty listing Gson's get throws instead of
     * returning null.
     */
    private JsonObject first(String email, String password, String kind) throws Exception {
        return app.call(email, password, "GET", "/api/v1/" + kind + "/", null).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    @Test
    public void invitationFromAnotherAccountIsAnsweredAndTheCountFollows() throws Exception {
        // The event belongs to the other account's first calendar and invites the signed-in
        // account as its only attendee.
        app.call(BORIS, BORIS_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"Review\",\"dtstart\":\"2030-01-17T10:00:00+00:00\","
                + "\"dtend\":\"2030-01-17T11:00:00+00:00\",\"tz\":\"UTC\",\"fullday\":false,\"calendar\":\""
                + first(BORIS, BORIS_PASSWORD, "calendar").get("uid").getAsString()
                + "\",\"attendees\":[{\"email\":\"anna@pelraro.ru\",\"name\":\"Anna Petrova\"}]}");
        app.signIn("anna@pelraro.ru", "anna-secret");
        View count = app.home.findViewById(R.id.tv__actionbar_count_invitations);
        // The badge becomes visible only once the invitations have loaded from the server.
        SignedIn.until(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", ((android.widget.TextView) count).getText().toString());
        assertEquals("1 invitation", ((android.widget.TextView) app.home.findViewById(R.id.btn__notifications)).getText().toString());

        count.performClick();
        InvitationsListActivity invitations = SignedIn.follow(app.home, InvitationsListActivity.class);
        SignedIn.until(() -> SignedIn.text(invitations.findViewById(R.id.lv__notifications), "Accept") != null);
        // Accepting opens a dialog for choosing which calendar receives the event; the row around
        // the calendar's name is clicked by its index.
        SignedIn.text(invitations.findViewById(R.id.lv__notifications), "Accept").performClick();
        SignedIn.idle(100);
        ListView calendars = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv__calendars);
        View row = (View) SignedIn.text(calendars, "Anna Petrova").getParent();
        calendars.performItemClick(row, calendars.indexOfChild(row), 0);
        // The status is read on the owner's copy of the event, where attendee 0 is the only
        // attendee.
        SignedIn.until(() -> first(BORIS, BORIS_PASSWORD, "event").toString().contains("\"accepted\""));
        assertEquals("accepted", first(BORIS, BORIS_PASSWORD, "event").getAsJsonArray("attendees").get(0)
                .getAsJsonObject().get("status").getAsString());

        invitations.onBackPressed();
        SignedIn.back(invitations, app.home);
        // After answering, the badge and the notifications button must both be GONE, not just
        // INVISIBLE.
        SignedIn.until(() -> count.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(View.GONE, app.home.findViewById(R.id.btn__notifications).getVisibility());
    }

    private View sidebarRow(String title) throws Exception {
        View sidebar = app.home.findViewById(R.id.list__sidebar);
        // Polls until a row with the title has loaded, then returns the row around that text.
        SignedIn.until(() -> SignedIn.text(sidebar, title) != null);
        return (View) SignedIn.text(sidebar, title).getParent();
    }

    /** Taps the menu button unless the sidebar is already open. */
    private void openSidebar() throws Exception {
        SideBarLayout sidebar = (SideBarLayout) app.home.findViewById(R.id.side_bar__home);
        // Waits for any sidebar animation to end before reading isOpening, and taps the menu
        // button only when the sidebar is not open.
        SignedIn.until(() -> sidebar.findViewById(R.id.layout__content).getAnimation() == null);
        if (!sidebar.isOpening()) {
            app.home.findViewById(R.id.ib__actionbar_main_left).performClick();
            SignedIn.until(sidebar::isOpening);
        }
    }

    private CalendarActivity calendarSettings(String title) throws Exception {
        openSidebar();
        // Edit mode shows a settings area in each calendar row; isShown confirms it is visible
        // before it is tapped.
        app.home.findViewById(R.id.ic__navigation_edit).performClick();
        SignedIn.idle(100);
        View settings = sidebarRow(title).findViewById(R.id.ll__title_calendar_settings);
        assertTrue(settings.isShown());
        settings.performClick();
        return SignedIn.follow(app.home, CalendarActivity.class);
    }

    /** Taps the attendee's name, then its avatar, which opens the access popup. */
    private static View accessPopup(CalendarActivity screen, String attendee) throws Exception {
        // The chip is the parent of the name text; the name is tapped before the avatar, and the
        // popup that follows is the latest one Robolectric recorded.
        View chip = (View) SignedIn.text(screen.findViewById(R.id.fl__attendees), attendee).getParent();
        chip.findViewById(R.id.tv__name_attendee).performClick();
        chip.findViewById(R.id.iv__avatar_attendee).performClick();
        return org.robolectric.Shadows.shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
    }

    private JsonObject calendar(String email, String password, String summary) throws Exception {
        // Linear search by summary, returning null when no calendar matches, so polls can wait for
        // both creation and removal.
        for (JsonElement c : app.call(email, password, "GET", "/api/v1/calendar/", null).getAsJsonArray("data")) {
            if (c.getAsJsonObject().get("summary").getAsString().equals(summary)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void calendarsAreCreatedEditedSharedLeftShownAndHidden() throws Exception {
        // The event is placed at 23:00 UTC on today's local date, so it appears in the agenda Home
        // shows after sign-in.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // The other account shares a calendar read-only with the signed-in account, which then
        // accepts it through its first notification with the body accept=true.
        app.call(BORIS, BORIS_PASSWORD, "POST", "/api/v1/calendar/", "{\"summary\":\"Boris team\",\"color\":3,"
                + "\"access\":\"full-access\",\"category\":\"private\",\"visibility\":\"owner\",\"tz\":\"UTC\","
                + "\"attendees\":[{\"email\":\"anna@pelraro.ru\",\"name\":\"Anna Petrova\",\"access\":\"read-only\"}]}");
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/notification/" + first(ANNA, ANNA_PASSWORD, "notification")
                .get("uid").getAsString(), "accept=true");
        // The event goes into the calendar whose summary is the user's name, the one later hidden
        // and shown from the sidebar.
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"Dentist\",\"dtstart\":\"" + today + "T23:00:00+00:00\","
                + "\"dtend\":\"" + today + "T23:30:00+00:00\",\"tz\":\"UTC\",\"fullday\":false,\"calendar\":\""
                + calendar(ANNA, ANNA_PASSWORD, "Anna Petrova").get("uid").getAsString() + "\"}");
        app.signIn(ANNA, ANNA_PASSWORD);
        openSidebar();
        app.home.findViewById(R.id.ic__navigation_plus).performClick();
        CalendarActivity screen = SignedIn.follow(app.home, CalendarActivity.class);
        ((EditText) screen.findViewById(R.id.et__calendar_name)).setText("Team");
        ((EditText) screen.findViewById(R.id.autocomplete__email_attendee)).setText("boris@pelraro.ru");
        screen.findViewById(R.id.iv__add_contact).performClick();
        // The screen returns from the address book with the typed address expected as an attendee
        // chip.
        SignedIn.back(SignedIn.follow(screen, AddressBookActivity.class), screen);
        accessPopup(screen, "Boris Ivanov").findViewById(R.id.rb__edit).performClick();
        screen.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(screen, app.home);
        SignedIn.until(() -> calendar(ANNA, ANNA_PASSWORD, "Team") != null);
        JsonObject boris = calendar(ANNA, ANNA_PASSWORD, "Team").getAsJsonArray("attendees").get(0).getAsJsonObject();
        // Email and access are joined into one string, so a failed check shows both; the edit
        // button must save as "read-write".
        assertEquals(BORIS + " read-write", boris.get("email").getAsString() + " " + boris.get("access").getAsString());

        screen = calendarSettings("Team");
        ((EditText) screen.findViewById(R.id.et__calendar_name)).setText("Team 2");
        // The view button must save as "read-only", and the rename confirms the same calendar was
        // edited.
        accessPopup(screen, "Boris Ivanov").findViewById(R.id.rb__view).performClick();
        screen.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(screen, app.home);
        SignedIn.until(() -> calendar(ANNA, ANNA_PASSWORD, "Team 2") != null);
        assertEquals("read-only", calendar(ANNA, ANNA_PASSWORD, "Team 2").getAsJsonArray("attendees").get(0)
                .getAsJsonObject().get("access").getAsString());

        openSidebar();
        app.home.findViewById(R.id.ic__navigation_edit).performClick();
        // In edit mode, the delete icon on a calendar shared by the other account leaves it, so it
        // drops out of the signed-in account's list.
        sidebarRow("Boris team").findViewById(R.id.ic__item_sidebar_delete).performClick();
        SignedIn.press("OK");
        SignedIn.until(() -> calendar(ANNA, ANNA_PASSWORD, "Boris team") == null);
        assertEquals(null, calendar(ANNA, ANNA_PASSWORD, "Boris team"));

        View agenda = app.home.findViewById(R.id.view_pager);
        assertNotNull(SignedIn.text(agenda, "Dentist"));
        openSidebar();
        // Tapping a calendar row toggles whether its events show; the menu button is then tapped
        // again before the agenda is checked.
        sidebarRow("Anna Petrova").performClick();
        SignedIn.idle(300);
        app.home.findViewById(R.id.ib__actionbar_main_left).performClick();
        SignedIn.until(() -> SignedIn.text(agenda, "Dentist") == null);
        assertEquals(null, SignedIn.text(agenda, "Dentist"));
        openSidebar();
        sidebarRow("Anna Petrova").performClick();
        SignedIn.idle(300);
        app.home.findViewById(R.id.ib__actionbar_main_left).performClick();
        SignedIn.until(() -> SignedIn.text(agenda, "Dentist") != null);
        assertNotNull(SignedIn.text(agenda, "Dentist"));
    }
}
