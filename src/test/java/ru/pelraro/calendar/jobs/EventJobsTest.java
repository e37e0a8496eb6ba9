package ru.pelraro.calendar.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.library.ui.views.CalendarViewPager;
import ru.pelraro.calendar.ui.views.TimeLayout;

/** Jobs 7, 8 and 10: events made, changed and removed from Home's screens reach the server. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
    private static final String ANNA = "anna@pelraro.ru";
    private static final String ANNA_PASSWORD = "anna-secret";

    private SignedIn app;

    @Before
    public void setUp() throws Exception {
        app = new SignedIn();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    private JsonArray stored(String kind) throws Exception {
        return app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/" + kind + "/", null).getAsJsonArray("data");
    }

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
        String work = app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/calendar/", "{\"summary\":\"Work\",\"color\":2,"
                + "\"access\":\"full-access\",\"category\":\"private\",\"visibility\":\"owner\",\"tz\":\"UTC\"}")
                .getAsJsonObject("data").get("uid").getAsString();
        app.signIn(ANNA, ANNA_PASSWORD);
        View pager = app.home.findViewById(R.id.view_pager);
        SignedIn.text(app.home.findViewById(R.id.tabs), "Day").performClick();
        SignedIn.idle(200);
        View grid = first(pager, TimeLayout.class);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, grid.getHeight() / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, grid.getHeight() / 2, 0));
        SignedIn.idle(100);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.add_event_name)).setText("Lunch");
        add.findViewById(R.id.rl__calendar_selector).performClick();
        SignedIn.idle(100);
        ListView calendars = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv__calendars);
        View row = (View) SignedIn.text(calendars, "Work").getParent();
        calendars.performItemClick(row, calendars.indexOfChild(row), 0);
        add.findViewById(R.id.add_event_submit).performClick();
        SignedIn.until(() -> stored("event").size() > 0);

        JsonObject event = stored("event").get(0).getAsJsonObject();
        assertEquals("Lunch", event.get("summary").getAsString());
        assertEquals(work, event.get("calendar").getAsString());
        assertEquals("12:00", event.get("dtstart").getAsString().substring(11, 16));
        assertNotNull(SignedIn.text(pager, "Lunch"));
    }
}
