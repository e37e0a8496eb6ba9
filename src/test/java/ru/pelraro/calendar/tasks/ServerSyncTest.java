package ru.pelraro.calendar.tasks;

import static ru.pelraro.calendar.SignedIn.ANNA;
import static ru.pelraro.calendar.SignedIn.ANNA_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.utils.CalendarWizard;
import ru.pelraro.calendar.utils.container.Container;

/**
 * What the jobs rest on below the screens: the stored data read back into memory, and the refresh
 * reporting the lists that changed (UpdaterIntentService tells the open screens and the widget to
 * reload those).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    @Rule
    public final SignedIn app = new SignedIn();

    private UserSession session;

    /** Anna's session, as the sign-in stores it. */
    @Before
    public void signIn() throws Exception {
        session = UserSession.restore(RuntimeEnvironment.getApplication());
        session.startSession(ANNA, app.session(ANNA, ANNA_PASSWORD));
    }

    /** Loads the first data, as the sign-in does. */
    private void sync() throws Exception {
        assertTrue(run(CalendarWizard.getRequiredTasks(), AbstractRequest.RequestType.HTTP) instanceof List);
        assertTrue(run(CalendarWizard.getDefaultTasks(), AbstractRequest.RequestType.HTTP) instanceof List);
    }

    /** Runs the tasks as one batch and answers its results, or its error. */
    private Object run(List<?> tasks, AbstractRequest.RequestType type) throws Exception {
        RequestInfo info = new RequestInfo(RuntimeEnvironment.getApplication(), type,
                TaskIdGenerator.getInstance().generate(), session);
        final Object[] outcome = new Object[1];
        AsyncExecutor.startListTasks(tasks, info, new AsyncExecutor.OnAsyncListTasksCompleteListener() {
            @Override
            public void onTasksCompleted(long taskId, List<?> results) {
                outcome[0] = results;
            }

            @Override
            public void onTasksCompletedWithError(Exception e) {
                outcome[0] = e;
            }
        }, -1L, null, null, null);
        SignedIn.until(() -> outcome[0] != null);
        // late callbacks of the batch run too, so that no request stays counted as running
        SignedIn.idle(500);
        return outcome[0];
    }

    private String calendarUid() throws Exception {
        return app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/calendar/", null).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("uid").getAsString();
    }

    /** Stores an event in a minute, as another client of the account would, and answers its uid. */
    private String postEvent(String summary) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        return app.call(ANNA, ANNA_PASSWORD, "POST", "/api/v1/event/", "{\"summary\":\"" + summary + "\",\"calendar\":\""
                + calendarUid() + "\",\"tz\":\"UTC\",\"fullday\":false,\"dtstart\":\"" + format.format(new Date(now + 60000))
                + "\",\"dtend\":\"" + format.format(new Date(now + 120000)) + "\"}").getAsJsonObject("data").get("uid").getAsString();
    }

    @Test
    public void loadingFromTheDatabaseFillsTheContainer() throws Exception {
        String uid = postEvent("Retro");
        sync();
        Container.getsInstance().clear();

        Object loaded = run(new ArrayList<>(Arrays.asList(SqliteTask.LOAD_CALENDAR, SqliteTask.LOAD_FIRST_EVENT)),
                AbstractRequest.RequestType.SQLITE);

        assertTrue(String.valueOf(loaded), loaded instanceof List);
        assertNotNull(Container.getsInstance().getEntity(calendarUid()));
        assertNotNull(Container.getsInstance().getEntity(uid));
    }

    @Test
    public void refreshReportsTheListsThatChanged() throws Exception {
        sync();
        postEvent("Planning");

        Object updated = run(new ArrayList<>(Arrays.asList(Task.GET_UPDATED_EVENTS, Task.GET_UPDATED_TODO)),
                AbstractRequest.RequestType.HTTP);

        assertEquals(Arrays.asList(Task.GET_UPDATED_EVENTS), updated);
    }
}
