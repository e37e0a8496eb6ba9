/*
 * Checks the rating prompt and three sidebar items. The first sign-in must show no rating dialog;
 * four more starts through the login activity, each rebuilding Home, must make the prompt appear
 * after the fifth, and its neutral button closes it. The sidebar helper taps an item and returns
 * the intent Home started, so Help and Feedback are checked by their fixed URIs. Sync all must go
 * through the splash screen and bring in a calendar created on the server only after Home had
 * loaded.
 */
package ru.pelraro.calendar.jobs;

import static ru.pelraro.calendar.SignedIn.ANNA;
import static ru.pelraro.calendar.SignedIn.ANNA_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.activity.SplashScreenActivity;

/** Job 20: the rate prompt on Home's first create; the sidebar's help, feedback and sync-all. */
@RunWith(RobolectricTestRunner.class)
public class RateAndSidebarTest {

    @Rule
    public final SignedIn app = new SignedIn();

    /** Opens the sidebar, taps the item with this title and returns the screen it starts. */
    private Intent sidebar(String title) throws Exception {
        // The left action-bar button opens the sidebar; the 300 idle lets it finish opening before
        // rows are searched.
        app.home.findViewById(R.id.ib__actionbar_main_left).performClick();
        SignedIn.idle(300);
        // The view showing the title may not be the clickable one, so the loop climbs its parents
        // until one has a click listener and taps that.
        View row = SignedIn.text(app.home.findViewById(R.id.list__sidebar), title);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Returns null if the tap started no screen.
        return shadowOf(app.home).getNextStartedActivity();
    }

    private AlertDialog rating() {
        // Counts as the prompt only if the latest dialog is an AlertDialog that is still showing
        // and titled label__rate_title, so a dismissed prompt or any other dialog gives null.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && latest.isShowing() && app.home.getString(R.string.label__rate_title)
                .equals(String.valueOf(shadowOf((AlertDialog) latest).getTitle())) ? (AlertDialog) latest : null;
    }

    @Test
    public void fifthStartAsksForARatingAndTheSidebarOpensHelpFeedbackAndSyncAll() throws Exception {
        app.signIn(ANNA, ANNA_PASSWORD);
        assertNull(rating());
        // Starts 2 to 5: each time a fresh login activity is set up and followed to the Home it
        // leads to, which replaces app.home.
        for (int start = 2; start <= 5; start++) {
            app.home = SignedIn.follow(Robolectric.buildActivity(MailRuLoginActivity.class).setup().get(), HomeActivity.class);
        }
        // rating() must be non-null here, or the call fails the test with an exception.
        rating().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        assertEquals("https://help.pelraro.ru/calendar/", sidebar("Help").getDataString());
        assertEquals("mailto:calendar-feedback@pelraro.ru", sidebar("Feedback").getDataString());
        // This calendar is created after Home has loaded, so it can reach the sidebar only through
        // the sync.
        String uid = app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/calendar/", "{\"summary\":\"Work\",\"color\":2,"
                + "\"access\":\"full-access\",\"category\":\"private\",\"visibility\":\"owner\",\"tz\":\"UTC\"}")
                .getAsJsonObject("data").get("uid").getAsString();
        Intent sync = sidebar("Sync all");
        assertEquals(SplashScreenActivity.class.getName(), sync.getComponent().getClassName());
        // The splash screen is built from the sync intent itself, so it receives the same extras
        // Home sent.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, sync).setup().get();
        app.home = SignedIn.follow(splash, HomeActivity.class);
        app.home.findViewById(R.id.ib__actionbar_main_left).performClick();
        SignedIn.idle(300);
        // The uid is the assertion message, so a failure names the missing calendar.
        assertNotNull(uid, SignedIn.text(app.home.findViewById(R.id.list__sidebar), "Work"));
    }
}
