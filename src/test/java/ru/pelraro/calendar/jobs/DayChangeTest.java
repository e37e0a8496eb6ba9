/*
 * Checks that the day-change alarms and a time-zone broadcast move both Home and the home-screen
 * widget to the device's new day. The test posts an event a minute ahead, signs in and adds a
 * widget. It then shifts the JVM default zone so the local date changes, fires the scheduled
 * alarms, and hands Home the intent it was restarted with. assertTodayShown rebuilds the expected
 * agenda text and also renders the widget's first row. Before each change, the started-activity
 * queue is emptied, so deliverToHome reads the intent caused by that change.
 */
package ru.pelraro.calendar.jobs;

import static ru.pelraro.calendar.SignedIn.ANNA;
import static ru.pelraro.calendar.SignedIn.ANNA_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.widget.CalendarWidget;
import ru.pelraro.calendar.widget.CalendarWidgetService;

/** Job 19: the midnight alarms and a time-zone change refresh Home and the widget. */
@RunWith(RobolectricTestRunner.class)
public class DayChangeTest {

    @Rule
    public final SignedIn app = new SignedIn();

    /** Forgets the screens started so far. */
    private static void clearStarted() {
        // Each call pops one started intent, so the loop ends with the queue empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Hands Home the intent it was last started with, as the system does for a singleTop activity. */
    private void deliverToHome() throws Exception {
        // A null intent or one for another screen fails here, before it is delivered.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Passes the intent to the Home instance already open instead of building a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.home, next);
        SignedIn.idle(500);
    }

    /** Home's title and agenda, and the widget's list, show the event at start on the device's new day. */
    private void assertTodayShown(long start) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The day label, such as 5 March, is formatted in the default zone, which the caller has
        // just changed, so it names the device's new day of the start time.
        String day = new SimpleDateFormat("d MMMM", Locale.ENGLISH).format(new Date(start));
        // Expected agenda text is the day, a comma line, Today, the start time as HH:mm and the
        // summary, each followed by a newline, e.g. 5 March, a comma, Today, 09:01, Standup.
        String agenda = day + "\n,\nToday\n" + new SimpleDateFormat("HH:mm").format(new Date(start)) + "\nStandup\n";
        // until polls only for the prefix; the equality check then makes sure nothing else follows
        // in the list.
        SignedIn.until(() -> SignedIn.texts(app.home.findViewById(android.R.id.list)).startsWith(agenda));
        assertEquals(agenda, SignedIn.texts(app.home.findViewById(android.R.id.list)));
        assertEquals(day + "\n", SignedIn.texts(app.home.findViewById(R.id.actionbar)));
        // A freshly built service gives the factory the widget would use. onCreate and
        // onDataSetChanged are called by hand, in that order, before any row is asked for.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(CalendarWidgetService.class).create().get()
                .onGetViewFactory(new Intent());
        rows.onCreate();
        rows.onDataSetChanged();
        // Row 0 is inflated into a throwaway FrameLayout so its text can be searched.
        assertNotNull(SignedIn.text(rows.getViewAt(0).apply(context, new FrameLayout(context)), "Standup"));
    }

    @Test
    public void midnightAndTimeZoneChangeRefreshHomeAndTheWidget() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Starts in UTC so the widget header read below and both later zone shifts are measured
        // from a known offset.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String calendar = app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/calendar/", null).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("uid").getAsString();
        long start = System.currentTimeMillis() + 60000;
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"Standup\",\"calendar\":\"" + calendar
                + "\",\"tz\":\"UTC\",\"fullday\":false,\"dtstart\":\"" + format.format(new Date(start))
                + "\",\"dtend\":\"" + format.format(new Date(start + 60000)) + "\"}");
        app.signIn(ANNA, ANNA_PASSWORD);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The header text read right after creation is the baseline for the day that the alarms
        // must change.
        int id = widgets.createWidget(CalendarWidget.class, R.layout.widget_ui_list);
        String today = ((TextView) widgets.getViewFor(id).findViewById(R.id.widget__header_tv_description)).getText().toString();

        // Robolectric leaves the JDK's clock alone, so the local day moves on by the device's zone
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Moves the local date by a day. Before 12:00 UTC, UTC-12 gives the day before, e.g. 05:00
        // UTC is 17:00 the previous day. From 12:00 on, UTC+14 gives the next day, e.g. 15:00 UTC
        // is 05:00 the day after. Etc/GMT names carry reversed signs.
        TimeZone.setDefault(TimeZone.getTimeZone(hour < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
        clearStarted();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Sends every pending alarm's PendingIntent whatever its trigger time, as if midnight had
        // come.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.send();
        }
        SignedIn.idle(200);
        deliverToHome();
        assertNotEquals(today, ((TextView) widgets.getViewFor(id).findViewById(R.id.widget__header_tv_description)).getText().toString());
        assertTodayShown(start);

        // Brings the local date back to the UTC day. Before 12:00 UTC, Tokyo's +9 keeps the clock
        // under 21:00 of that day; from 12:00 on, New York's -5 or -4 keeps it at 07:00 or later.
        // Either way the day differs from the one just shown.
        TimeZone.setDefault(TimeZone.getTimeZone(hour < 12 ? "Asia/Tokyo" : "America/New_York"));
        clearStarted();
        // This time the refresh must come from the zone-change broadcast alone, with no alarm
        // sent.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        SignedIn.idle(200);
        deliverToHome();
        assertTodayShown(start);
    }
}
