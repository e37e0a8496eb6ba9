package ru.pelraro.calendar.jobs;

import static ru.pelraro.calendar.SignedIn.ANNA;
import static ru.pelraro.calendar.SignedIn.ANNA_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.service.UpdaterIntentService;
import ru.pelraro.calendar.widget.CalendarWidget;
import ru.pelraro.calendar.widget.CalendarWidgetService;

/** Job 17: the home-screen widget shows today's events and todos, its buttons open the app, the tick completes a todo. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Prefix of the intent extra keys the widget's buttons use; both the bundle key and the
     * expected key names are built from it.
     */
    private static final String EXTRAS = "biz.cactussoft.mail.calendar.extras.";

    /**
     * Supplies the server calls and the sign-in that every step below goes through.
     */
    @Rule
    public final SignedIn app = new SignedIn();

    /** Clicks a widget button and returns the widget bundle of the screen it opens. */
    private static String opens(View widget, int button) {
        // The click only records the start, so the test reads the next started activity from the
        // application's shadow and checks that it is the login activity.
        Application context = RuntimeEnvironment.getApplication();
        widget.findViewById(button).performClick();
        Intent next = shadowOf(context).getNextStartedActivity();
        assertEquals(MailRuLoginActivity.class.getName(), next.getComponent().getClassName());
        android.os.Bundle bundle = next.getBundleExtra(EXTRAS + "EXTRA_WIDGET_BUNDLE");
        // Sorting the keys makes the result independent of bundle order; a missing bundle gives
        // "null" and an empty one gives "[]", which is how the header icon and the enter button
        // are told apart.
        return String.valueOf(bundle == null ? null : new TreeSet<>(bundle.keySet()));
    }

    private String todoStatus() throws Exception {
        return app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/todo/", null).getAsJsonArray("data").get(0)
                .getAsJsonObject().get("status").getAsString();
    }

    @Test
    public void widgetShowsTodayItsButtonsOpenTheAppAndTheTickCompletesTheTodo() throws Exception {
        // UTC timestamps with a literal Z, as the API payloads take them; without setTimeZone the
        // Z would label local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        String calendar = app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/calendar/", null).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("uid").getAsString();
        // Starts one minute after now and ends one minute later (now + 60000 ms to now + 120000
        // ms), so the event lands on today's list.
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"Standup\",\"calendar\":\"" + calendar
                + "\",\"tz\":\"UTC\",\"fullday\":false,\"dtstart\":\"" + format.format(new Date(now + 60000))
                + "\",\"dtend\":\"" + format.format(new Date(now + 120000)) + "\"}");
        // The due date is the first 10 characters of the formatted timestamp, i.e. only the
        // yyyy-MM-dd part.
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/todo/", "{\"summary\":\"Buy milk\",\"status\":\"needs-action\","
                + "\"tz\":\"UTC\",\"dtend\":\"" + format.format(new Date(now)).substring(0, 10) + "\"}");
        // The second account creates its event in its own first calendar and names the first user
        // as attendee, so her account gets an invitation from another user.
        app.call("boris@pelraro.ru", "boris-secret", "POST", "/api/v1/event/", "{\"summary\":\"Lunch\",\"calendar\":\""
                + app.call("boris@pelraro.ru", "boris-secret", "GET", "/api/v1/calendar/", null).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("uid").getAsString() + "\",\"tz\":\"UTC\",\"fullday\":false,\"dtstart\":\""
                + format.format(new Date(now + 60000)) + "\",\"dtend\":\"" + format.format(new Date(now + 120000))
                + "\",\"attendees\":[{\"email\":\"anna@pelraro.ru\"}]}");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(CalendarWidget.class, R.layout.widget_ui_list);
        // Before sign-in the widget shows the enter button, and its click carries an empty bundle.
        assertEquals("[]", opens(widgets.getViewFor(id), R.id.widget__info_layout_container_btn_enter));

        app.signIn(ANNA, ANNA_PASSWORD);
        // The view is fetched again after sign-in so the assertions see the signed-in layout,
        // where the enter button is gone.
        View widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.widget__info_layout_container_btn_enter).getVisibility());
        assertEquals("null", opens(widget, R.id.widget__header_container_ic));
        assertEquals("[" + EXTRAS + "EXTRA_WIDGET_OPEN_ADD_EVENT]", opens(widget, R.id.widget__header_ic_add));
        assertEquals("[" + EXTRAS + "EXTRA_WIDGET_OPEN_INVITATIONS]", opens(widget, R.id.widget__header_fl_count_invitations));

        // The factory is taken straight from the created service with an empty intent; onCreate
        // must run before the first onDataSetChanged.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(CalendarWidgetService.class).create().get()
                .onGetViewFactory(new Intent());
        rows.onCreate();
        // the list's later loads take what changed from 5 s before this one: the items above are older
        Thread.sleep(6000);
        rows.onDataSetChanged();
        // Row 0 is today's block; apply inflates its RemoteViews into a real view under a
        // throwaway FrameLayout parent, so text lookups and clicks work.
        View today = rows.getViewAt(0).apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        assertNotNull(SignedIn.text(today, "Standup"));
        ((View) SignedIn.text(today, "Buy milk").getParent()).findViewById(R.id.widget__item_agenda_icon).performClick();
        // The tick's click reaches the server asynchronously, so the test polls until the status
        // reads completed, and the assertion after it fails if the wait ended without it.
        SignedIn.until(() -> "completed".equals(todoStatus()));
        assertTrue("completed".equals(todoStatus()));
        rows.onDataSetChanged();
        TextView done = (TextView) SignedIn.text(rows.getViewAt(0).apply(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication())), "Buy milk");
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        for (String kind : new String[]{"event", "todo"}) {
            app.call(ANNA, ANNA_PASSWORD, "DELETE", "/api/v1/" + kind + "/" + app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/"
                    + kind + "/", null).getAsJsonArray("data").get(0).getAsJsonObject().get("uid").getAsString() + "/", null);
        }
        // Runs the updater service once in place, then reloads the rows on each poll until the
        // empty-day text appears; afterwards the list must hold exactly that one row.
        Robolectric.buildIntentService(UpdaterIntentService.class, new Intent()).create().handleIntent();
        SignedIn.until(() -> {
            rows.onDataSetChanged();
            return SignedIn.text(rows.getViewAt(0).apply(RuntimeEnvironment.getApplication(),
                    new FrameLayout(RuntimeEnvironment.getApplication())), "No events today") != null;
        });
        assertEquals(1, rows.getCount());
        assertNotNull(SignedIn.text(rows.getViewAt(0).apply(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication())), "No events today"));
    }
}
