/*
 * Runs the background refresh end to end and checks that server-side changes reach the open Home.
 * Each of the first three tests changes data on the server through app.call after sign-in. It then
 * empties the queue of services started at sign-in, advances the main looper by 60 seconds so the
 * next UpdaterIntentService start is queued, runs that intent by hand, and polls Home until the
 * change appears or disappears. The queue must be emptied before the server change, or
 * getNextStartedService would hand back the sign-in run instead of the timed one. The last test
 * only checks that two signed-out updates both return.
 */
package ru.pelraro.calendar.jobs;

import static ru.pelraro.calendar.SignedIn.ANNA;
import static ru.pelraro.calendar.SignedIn.ANNA_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.service.UpdaterIntentService;

/** Job 16: the Updater starts UpdaterIntentService every 60 s, and a change made on the server shows on the open Home. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

    /**
     * The first three tests read app.home only after signIn has run.
     */
    @Rule
    public final SignedIn app = new SignedIn();

    @Test
    public void changeOnTheServerShowsOnTheOpenHomeAfterAMinute() throws Exception {
        // Takes the uid of the first calendar in the response's data array; an account with no
        // calendar would make get(0) throw.
        String calendar = app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/calendar/", null).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("uid").getAsString();
        app.signIn(ANNA, ANNA_PASSWORD);
        // Each getNextStartedService call removes one queued intent and returns null once the
        // queue is empty. After this loop, only a start made by the timer is left to find.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the run at sign-in
        }
        // Writes a UTC stamp with a literal Z. The zone must be set, or the default zone's time
        // would be printed with a Z suffix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The event runs from one to two minutes ahead, e.g. now at 10:00:00 UTC gives 10:01:00 to
        // 10:02:00, so it is still upcoming when the refresh runs.
        long now = System.currentTimeMillis();
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"Review\",\"calendar\":\"" + calendar
                + "\",\"tz\":\"UTC\",\"fullday\":false,\"dtstart\":\"" + format.format(new Date(now + 60000))
                + "\",\"dtend\":\"" + format.format(new Date(now + 120000)) + "\"}");

        // Moves the main looper's clock on a minute so the Updater's timer fires once. If no start
        // was queued, started.getComponent() below would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdaterIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the queued intent is handed to a
        // built service and handled synchronously here.
        Robolectric.buildIntentService(UpdaterIntentService.class, started).create().handleIntent();
        // Home re-reads its pages on its own timer, every 20 s
        for (int i = 0; i < 5 && SignedIn.text(app.home.findViewById(R.id.view_pager), "Review") == null; i++) {
            // Five rounds of 5 s make 25 s, which covers at least one 20 s Home reload. The loop
            // stops early once the text is found.
            SignedIn.idle(5000);
        }
        assertNotNull(SignedIn.text(app.home.findViewById(R.id.view_pager), "Review"));
    }

    @Test
    public void twoNewTodosOfOneDayBothShowOnTheOpenTasksPage() throws Exception {
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        String todo = "{\"status\":\"needs-action\",\"tz\":\"UTC\",\"dtend\":\"" + tomorrow + "\",\"summary\":";
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/todo/", todo + "\"Pay rent\"}");
        app.signIn(ANNA, ANNA_PASSWORD);
        // The tab is opened and allowed to settle before the drain, so any service start caused by
        // opening it is dropped too.
        SignedIn.text(app.home.findViewById(R.id.tabs), "Tasks").performClick();
        SignedIn.idle(200);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the run at sign-in
        }
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/todo/", todo + "\"Buy milk\"}");
        app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/todo/", todo + "\"Call Boris\"}");

        // Fires the 60 s timer, then runs whatever service start it queued; here the class of that
        // start is not checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Robolectric.buildIntentService(UpdaterIntentService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent();
        android.view.View tasks = app.home.findViewById(R.id.lv__business);
        // Keeps waiting while either name is still missing.
        for (int i = 0; i < 5 && (SignedIn.text(tasks, "Buy milk") == null || SignedIn.text(tasks, "Call Boris") == null); i++) {
            SignedIn.idle(5000);
        }
        assertNotNull(SignedIn.text(tasks, "Buy milk"));
        assertNotNull(SignedIn.text(tasks, "Call Boris"));
    }

    @Test
    public void eventAndTodoDeletedOnTheServerLeaveTheOpenAgenda() throws Exception {
        String calendar = app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/calendar/", null).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("uid").getAsString();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Keeps the new event's uid from the response's data object so it can be deleted by path
        // later.
        String uid = app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"Review\",\"calendar\":\""
                + calendar + "\",\"tz\":\"UTC\",\"fullday\":false,\"dtstart\":\"" + format.format(new Date(now + 60000))
                + "\",\"dtend\":\"" + format.format(new Date(now + 120000)) + "\"}").getAsJsonObject("data").get("uid").getAsString();
        String todo = app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/todo/", "{\"summary\":\"Buy milk\",\"status\":"
                + "\"needs-action\",\"tz\":\"UTC\",\"dtend\":\"" + format.format(new Date(now)).substring(0, 10) + "\"}")
                .getAsJsonObject("data").get("uid").getAsString();
        app.signIn(ANNA, ANNA_PASSWORD);
        SignedIn.until(() -> SignedIn.text(app.home.findViewById(android.R.id.list), "Buy milk") != null);
        assertNotNull(SignedIn.text(app.home.findViewById(android.R.id.list), "Review"));
        assertNotNull(SignedIn.text(app.home.findViewById(android.R.id.list), "Buy milk"));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the run at sign-in
        }
        // Deletes by uid, with the trailing slash used by the other endpoint paths.
        app.call(ANNA, ANNA_PASSWORD, "DELETE", "/api/v1/event/" + uid + "/", null);
        app.call(ANNA, ANNA_PASSWORD, "DELETE", "/api/v1/todo/" + todo + "/", null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(UpdaterIntentService.class, started).create().handleIntent();
        for (int i = 0; i < 5 && SignedIn.text(app.home.findViewById(android.R.id.list), "Review") != null; i++) {
            SignedIn.idle(5000);
        }
        assertNull(SignedIn.text(app.home.findViewById(android.R.id.list), "Review"));
        assertNull(SignedIn.text(app.home.findViewById(android.R.id.list), "Buy milk"));
    }

    @Test
    public void updatesAskedForWhileSignedOutEachFinish() throws Exception {
        // No signIn call is made, so both updates run while signed out. The service is only
        // created, and no intent is handled here.
        final UpdaterIntentService service = Robolectric.buildIntentService(UpdaterIntentService.class, new Intent()).create().get();
        // the service's worker thread takes the queued intents one after another
        Thread worker = new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                // onHandleIntent is protected, so it is reached by reflection and runs on this
                // thread, as on the service's own worker.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
            }
        });
        // A daemon thread cannot keep the test JVM alive if a call never returns.
        worker.setDaemon(true);
        worker.start();
        // Waits at most 5 s. If either call blocks, the thread is still alive and the assertion
        // fails instead of the test hanging.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
