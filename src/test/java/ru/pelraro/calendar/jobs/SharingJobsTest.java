package ru.pelraro.calendar.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.InvitationsListActivity;

/** Jobs 11 and 12: invitations between accounts of the server, and calendars made and shared. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    private static final String BORIS = "boris@pelraro.ru";
    private static final String BORIS_PASSWORD = "boris-secret";

    private SignedIn app;

    @Before
    public void setUp() throws Exception {
        app = new SignedIn();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    private JsonObject first(String email, String password, String kind) throws Exception {
        return app.call(email, password, "GET", "/api/v1/" + kind + "/", null).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    @Test
    public void invitationFromAnotherAccountIsAnsweredAndTheCountFollows() throws Exception {
        app.call(BORIS, BORIS_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"Review\",\"dtstart\":\"2030-01-17T10:00:00+00:00\","
                + "\"dtend\":\"2030-01-17T11:00:00+00:00\",\"tz\":\"UTC\",\"fullday\":false,\"calendar\":\""
                + first(BORIS, BORIS_PASSWORD, "calendar").get("uid").getAsString()
                + "\",\"attendees\":[{\"email\":\"anna@pelraro.ru\",\"name\":\"Anna Petrova\"}]}");
        app.signIn("anna@pelraro.ru", "anna-secret");
        View count = app.home.findViewById(R.id.tv__actionbar_count_invitations);
        SignedIn.until(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", ((android.widget.TextView) count).getText().toString());
        assertEquals("1 invitation", ((android.widget.TextView) app.home.findViewById(R.id.btn__notifications)).getText().toString());

        count.performClick();
        InvitationsListActivity invitations = SignedIn.follow(app.home, InvitationsListActivity.class);
        SignedIn.until(() -> SignedIn.text(invitations.findViewById(R.id.lv__notifications), "Accept") != null);
        SignedIn.text(invitations.findViewById(R.id.lv__notifications), "Accept").performClick();
        SignedIn.idle(100);
        ListView calendars = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv__calendars);
        View row = (View) SignedIn.text(calendars, "Anna Petrova").getParent();
        calendars.performItemClick(row, calendars.indexOfChild(row), 0);
        SignedIn.until(() -> first(BORIS, BORIS_PASSWORD, "event").toString().contains("\"accepted\""));
        assertEquals("accepted", first(BORIS, BORIS_PASSWORD, "event").getAsJsonArray("attendees").get(0)
                .getAsJsonObject().get("status").getAsString());

        invitations.onBackPressed();
        SignedIn.back(invitations, app.home);
        SignedIn.until(() -> count.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(View.GONE, app.home.findViewById(R.id.btn__notifications).getVisibility());
    }
}
