/*
 * Drives the settings and reminders screens as one signed-in account and checks what reaches the
 * server. Settings is opened from the sidebar, saved with the right action-bar button, and checked
 * by polling the user record, because saving is asynchronous. The tests cover working days and
 * hours, the device time zone and push reminders. They also cover SMS reminders, which become
 * choosable only after a phone number is posted through the web page opened in BrowserActivity
 * with the app's session cookie. Two tests recreate a screen and check that settings or a reminder
 * being edited survive it.
 */
package ru.pelraro.calendar.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.AddEntityActivity;
import ru.pelraro.calendar.activity.BrowserActivity;
import ru.pelraro.calendar.activity.RemindersActivity;
import ru.pelraro.calendar.activity.SettingsActivity;
import ru.pelraro.calendar.ui.sidebar.SideBarLayout;

/** Jobs 13 and 14: user settings from the sidebar, and the phone number page for SMS reminders. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule
    public final SignedIn app = new SignedIn();

    @Before
    public void setUp() throws Exception {
        app.signIn("anna@pelraro.ru", "anna-secret");
    }

    /**
     * Each call fetches the user record again, which is what lets the polling lambdas see the
     * server change.
     */
    private JsonObject user() throws Exception {
        return app.call("anna@pelraro.ru", "anna-secret", "GET", "/api/v1/user/", null).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    private SettingsActivity openSettings() throws Exception {
        SideBarLayout sidebar = (SideBarLayout) app.home.findViewById(R.id.side_bar__home);
        // Waits for any sidebar animation to end so isOpening reports a settled state; the menu
        // button is tapped only when the sidebar is not already open, then the test waits until it
        // is.
        SignedIn.until(() -> sidebar.findViewById(R.id.layout__content).getAnimation() == null);
        if (!sidebar.isOpening()) {
            app.home.findViewById(R.id.ib__actionbar_main_left).performClick();
            SignedIn.until(sidebar::isOpening);
        }
        ((View) SignedIn.text(app.home.findViewById(R.id.list__sidebar), "Settings").getParent()).performClick();
        SettingsActivity settings = SignedIn.follow(app.home, SettingsActivity.class);
        // An empty workday-start label means the screen has not finished loading the user's
        // settings yet.
        SignedIn.until(() -> ((TextView) settings.findViewById(R.id.tv__workday_start)).getText().length() > 0);
        return settings;
    }

    /** The new-event form's reminders screen, with one reminder added. */
    private RemindersActivity openRemindersAndAddOne() throws Exception {
        app.home.findViewById(R.id.ib__actionbar_main_right).performClick();
        AddEntityActivity add = SignedIn.follow(app.home, AddEntityActivity.class);
        // The view is marked pressed before the click, as a real touch would leave it.
        View reminders = add.findViewById(R.id.chtv__event_reminders);
        reminders.setPressed(true);
        reminders.performClick();
        RemindersActivity screen = SignedIn.follow(add, RemindersActivity.class);
        screen.findViewById(R.id.btn__add_reminder).performClick();
        return screen;
    }

    @Test
    public void workingDaysHoursAndDefaultRemindersAreSavedToTheServer() throws Exception {
        SettingsActivity settings = openSettings();
        // The defaults are a 09:00 start and the long daylight-time name of the device's default
        // zone.
        assertEquals("09:00", ((TextView) settings.findViewById(R.id.tv__workday_start)).getText().toString());
        assertEquals(TimeZone.getDefault().getDisplayName(true, TimeZone.LONG),
                ((TextView) settings.findViewById(R.id.tv__timezone)).getText().toString());
        settings.findViewById(R.id.tv__timezone).performClick();
        // The timezone label opens the system date settings for a result; the next line also takes
        // that same start off the plain started-activity queue, so a later follow does not pick it
        // up.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        shadowOf(settings).getNextStartedActivity();
        // The zone is changed while the system screen is "open", and the cancelled result with
        // request code 1005 must still make the screen read the new default zone, which the server
        // is later expected to hold.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        shadowOf(settings).callOnActivityResult(1005, Activity.RESULT_CANCELED, null);

        // Both taps toggle a day: from the default Monday-to-Friday [1,2,3,4,5], turning Monday
        // off and Saturday on gives [2,3,4,5,6].
        settings.findViewById(R.id.tv__workday_monday).performClick();
        settings.findViewById(R.id.tv__workday_saturday).performClick();
        settings.findViewById(R.id.tv__workday_start).performClick();
        // The idle lets the time-picker dialog show before it is read as the latest dialog.
        SignedIn.idle(100);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBox) settings.findViewById(R.id.chb__remind_push)).setChecked(true);
        settings.findViewById(R.id.ib__actionbar_main_right).performClick();
        // The save is sent asynchronously after returning to Home, so the test polls the server
        // until the new days appear.
        SignedIn.back(settings, app.home);
        SignedIn.until(() -> user().get("working_days").toString().equals("[2,3,4,5,6]"));

        JsonObject user = user();
        assertEquals("[2,3,4,5,6]", user.get("working_days").toString());
        assertEquals("10:30", user.getAsJsonObject("working_time").get("start").getAsString());
        // A push reminder is stored with the type "notify".
        assertEquals("notify", user.getAsJsonArray("reminders").get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("Asia/Yekaterinburg", user.getAsJsonObject("timezone").get("name").getAsString());

        // Reopening the screen checks that the saved values are read back into the views.
        settings = openSettings();
        assertEquals("10:30", ((TextView) settings.findViewById(R.id.tv__workday_start)).getText().toString());
        assertTrue(settings.findViewById(R.id.tv__workday_saturday).isSelected());
        assertTrue(((CheckBox) settings.findViewById(R.id.chb__remind_push)).isChecked());
    }

    @Test
    public void phoneNumberPageOpensWithTheSessionAndLetsSmsRemindersBeChosen() throws Exception {
        SettingsActivity settings = openSettings();
        CheckBox sms = (CheckBox) settings.findViewById(R.id.chb__remind_sms);
        sms.performClick();
        // With no phone number on the account, the SMS box refuses to check and the adjust button
        // leads to the phone page instead.
        assertFalse(sms.isChecked());
        SignedIn.press(settings.getString(R.string.btn__adjust));
        BrowserActivity browser = SignedIn.follow(settings, BrowserActivity.class);
        String page = shadowOf((WebView) browser.findViewById(R.id.browser)).getLastLoadedUrl();
        assertEquals(app.base + "/settings/userinfo", page);

        // Posts the phone form straight to that page with the WebView's cookie for it, so the
        // server stores the number for the same signed-in account.
        HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
        form.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(page));
        form.setDoOutput(true);
        form.getOutputStream().write("phone=%2B79001234567".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, form.getResponseCode());
        browser.onBackPressed();
        SignedIn.back(browser, settings);
        // The idle gives the screen time to reload the user data that now has a phone, after which
        // the same click must check the box.
        SignedIn.idle(500);
        sms.performClick();
        assertTrue(sms.isChecked());
        settings.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.until(() -> user().get("reminders").toString().contains("sms"));
        assertEquals("sms", user().getAsJsonArray("reminders").get(0).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void remindersScreenIsUsableAgainAfterThePhonePage() throws Exception {
        RemindersActivity screen = openRemindersAndAddOne();
        screen.findViewById(R.id.tv__reminder_type).performClick();
        SignedIn.idle(100);
        // The reminder-type dialog lists types; the row around the short SMS label is clicked by
        // its index among the list's visible children.
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv__reminders);
        View sms = (View) SignedIn.text(types, screen.getString(R.string.label__remind_sms_short)).getParent();
        types.performItemClick(sms, types.indexOfChild(sms), 0);
        SignedIn.press(screen.getString(R.string.btn__adjust));
        BrowserActivity browser = SignedIn.follow(screen, BrowserActivity.class);
        browser.onBackPressed();
        SignedIn.back(browser, screen);
        // Coming back from the phone page must leave the add-reminder button enabled again.
        SignedIn.until(() -> screen.findViewById(R.id.btn__add_reminder).isEnabled());
        assertTrue(screen.findViewById(R.id.btn__add_reminder).isEnabled());
    }

    @Test
    public void settingsAreSavedAfterTheScreenIsRecreated() throws Exception {
        // recreate destroys and rebuilds the activity as on a configuration change; the idle lets
        // the new instance load its data.
        SettingsActivity settings = (SettingsActivity) SignedIn.controller(openSettings()).recreate().get();
        SignedIn.idle(500);
        // Only Saturday is toggled here, so the default [1,2,3,4,5] must become [1,2,3,4,5,6],
        // showing the recreated screen still saves.
        settings.findViewById(R.id.tv__workday_saturday).performClick();
        settings.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.until(() -> user().get("working_days").toString().equals("[1,2,3,4,5,6]"));
        assertEquals("[1,2,3,4,5,6]", user().get("working_days").toString());
    }

    @Test
    public void remindersBeingEditedSurviveTheScreenBeingRecreated() throws Exception {
        RemindersActivity screen = openRemindersAndAddOne();
        ((EditText) screen.findViewById(R.id.et__reminder_offset)).setText("42");
        screen = (RemindersActivity) SignedIn.controller(screen).recreate().get();
        TableLayout rows = (TableLayout) screen.findViewById(R.id.tl__reminders);
        assertEquals(1, rows.getChildCount());
        assertEquals("42", ((EditText) rows.getChildAt(0).findViewById(R.id.et__reminder_offset)).getText().toString());
    }
}
