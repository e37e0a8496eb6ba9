package ru.pelraro.calendar.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.calendar.GCMIntentService;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.gcm.GcmHelper;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.managers.OfflineManager;
import ru.pelraro.calendar.service.UpdaterIntentService;
import ru.pelraro.calendar.utils.C;
import ru.pelraro.calendar.utils.CalendarWizard;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.container.Container;
import stubs.server.CalendarServer;

/**
 * The network layer against the replacement server on 127.0.0.1: the sign-in sync, the offline
 * queue, the background refresh and a refused session.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    private static CalendarServer server;
    private static String base;

    private Application app;
    private String cookie;
    private UserSession session;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new CalendarServer(Paths.get("stubs/server/accounts.json"));
        base = "http://127.0.0.1:" + server.start(0);
        System.setProperty(C.API_URL_PROPERTY, base + "/api");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(C.API_URL_PROPERTY);
    }

    @Before
    public void signIn() throws IOException {
        app = RuntimeEnvironment.getApplication();
        HttpURLConnection c = (HttpURLConnection) new URL(base
                + "/cgi-bin/auth?Login=anna%40pelraro.ru&Password=anna-secret&mob_json=1").openConnection();
        String setCookie = c.getHeaderField("Set-cookie");
        cookie = setCookie.substring(0, setCookie.indexOf(';'));
        session = UserSession.restore(app);
        session.startSession("anna@pelraro.ru", cookie);
    }

    /** Lets late callbacks of this test's requests run, so that no request stays counted as running. */
    @After
    public void drain() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            idle();
        }
    }

    @Test
    public void signInSyncStoresUserAndFirstBatch() throws Exception {
        String uid = postEvent("Standup");

        sync();
        Object second = run(CalendarWizard.getDefaultSecondaryTasks());
        assertTrue(String.valueOf(second), second instanceof List);

        assertEquals("1", single("SELECT COUNT(*) FROM user WHERE email = 'anna@pelraro.ru'"));
        assertEquals("Clara Smith", single("SELECT name FROM addressBook WHERE email = 'clara@example.com'"));
        assertEquals("1", single("SELECT COUNT(*) FROM calendars WHERE uid = '" + calendarUid() + "'"));
        assertEquals("Standup", single("SELECT summary FROM events WHERE uid = '" + uid + "'"));
        assertEquals("6", single("SELECT COUNT(*) FROM colors"));
    }

    @Test
    public void loadingFromTheDatabaseFillsTheContainer() throws Exception {
        String uid = postEvent("Retro");
        sync();
        Container.getsInstance().clear();

        Object loaded = run(new ArrayList<SqliteTask>(Arrays.asList(SqliteTask.LOAD_CALENDAR, SqliteTask.LOAD_FIRST_EVENT)),
                AbstractRequest.RequestType.SQLITE);

        assertTrue(String.valueOf(loaded), loaded instanceof List);
        assertNotNull(Container.getsInstance().getEntity(calendarUid()));
        assertNotNull(Container.getsInstance().getEntity(uid));
    }

    @Test
    public void eventMadeOfflineIsSentOnReconnectAndTakesTheServerUid() throws Exception {
        sync();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Event event = new Event();
        String tempUid = String.valueOf(System.currentTimeMillis());
        event.setUid(tempUid);
        event.setSummary("Offline lunch");
        event.setCalendar(calendarUid());
        event.setTz("UTC");
        event.setFullday(false);
        event.setDateStartString(at(2));
        event.setDateEndString(at(3));
        OfflineManager manager = new OfflineManager(app, session);
        final Object[] saved = new Object[1];
        OnOfflineTaskListener listener = new OnOfflineTaskListener() {
            @Override
            public void onOfflineTaskProcessed(Task task, BaseEntity entity) {
                saved[0] = task;
            }
        };
        manager.processEntity(event, Task.POST_EVENT, listener);
        await(saved);
        assertEquals("1", single("SELECT COUNT(*) FROM offline WHERE uid = '" + tempUid + "'"));
        assertFalse(call("GET", "/api/v1/event/", null).contains("Offline lunch"));

        shadowOf(cm).setActiveNetworkInfo(online);
        manager.processAvailableOfflineTasks(listener);
        String serverUid = null;
        for (long end = System.currentTimeMillis() + 10000; (serverUid == null
                || !"0".equals(single("SELECT COUNT(*) FROM offline WHERE uid = '" + tempUid + "'"))) && System.currentTimeMillis() < end; ) {
            idle();
            serverUid = single("SELECT uid FROM uids WHERE tempUid = '" + tempUid + "'");
        }
        assertNotNull(serverUid);
        assertFalse(serverUid.matches("\\d+"));
        String events = call("GET", "/api/v1/event/", null);
        assertTrue(events, events.contains(serverUid) && events.contains("Offline lunch"));
        assertEquals("Offline lunch", single("SELECT summary FROM events WHERE uid = '" + serverUid + "' AND deleted = 0"));
        assertEquals("0", single("SELECT COUNT(*) FROM offline WHERE uid = '" + tempUid + "'"));
    }

    @Test
    public void refreshBringsInAChangeMadeOnTheServer() throws Exception {
        String uid = postEvent("Review");
        sync();
        session.setCsrfToken("-");
        session.store(app);
        call("PUT", "/api/v1/event/" + uid + "/", eventJson("Review moved", uid));

        Robolectric.buildIntentService(UpdaterIntentService.class, new Intent()).create().handleIntent();
        String summary = null;
        for (long end = System.currentTimeMillis() + 10000; !"Review moved".equals(summary)
                && System.currentTimeMillis() < end; ) {
            idle();
            summary = single("SELECT summary FROM events WHERE uid = '" + uid + "'");
        }
        assertEquals("Review moved", summary);
    }

    @Test
    public void refreshReportsTheListsThatChanged() throws Exception {
        String uid = postEvent("Planning");
        sync();
        call("PUT", "/api/v1/event/" + uid + "/", eventJson("Planning moved", uid));

        Object updated = run(new ArrayList<Task>(Arrays.asList(Task.GET_UPDATED_EVENTS, Task.GET_UPDATED_TODO)));

        assertEquals(Arrays.asList(Task.GET_UPDATED_EVENTS), updated);
    }

    @Test
    public void deviceTokenIsRegisteredOnTheServer() throws Exception {
        sync();
        session.setCsrfToken("-");
        session.store(app);
        GcmHelper.getInstance(app).init();
        Intent registration = null;
        for (long end = System.currentTimeMillis() + 10000; registration == null && System.currentTimeMillis() < end; ) {
            idle();
            registration = shadowOf(app).getNextStartedService();
        }
        assertNotNull(registration);

        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();

        assertTrue(PrefUtil.getInstance(app).loadBoolean("was_device_registered_on_server", false));
    }

    @Test
    public void refusedSessionReachesTheUnauthorizedPath() throws Exception {
        session.startSession("anna@pelraro.ru", "Mpop=refused");
        Object outcome = run(Arrays.asList(Task.GET_UPDATED_EVENTS));
        assertTrue(String.valueOf(outcome), outcome instanceof UnauthorizedException);
    }

    private void sync() throws Exception {
        Object required = run(CalendarWizard.getRequiredTasks());
        assertTrue(String.valueOf(required), required instanceof List);
        Object first = run(CalendarWizard.getDefaultTasks());
        assertTrue(String.valueOf(first), first instanceof List);
    }

    private Object run(List<?> tasks) throws InterruptedException {
        return run(tasks, AbstractRequest.RequestType.HTTP);
    }

    private Object run(List<?> tasks, AbstractRequest.RequestType type) throws InterruptedException {
        RequestInfo info = new RequestInfo(app, type, TaskIdGenerator.getInstance().generate(), session);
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
        await(outcome);
        return outcome[0];
    }

    private static void await(Object[] slot) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; slot[0] == null && System.currentTimeMillis() < end; ) {
            idle();
        }
        assertNotNull("no answer in time", slot[0]);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static String single(String sql) {
        CalendarDatabase db = CalendarApplication.openDatabase();
        Cursor cursor = db.query(sql);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static String at(int hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    private String calendarUid() throws IOException {
        String calendars = call("GET", "/api/v1/calendar/", null);
        int at = calendars.indexOf("\"uid\":\"") + 7;
        return calendars.substring(at, calendars.indexOf('"', at));
    }

    private String eventJson(String summary, String uid) throws IOException {
        return "{\"uid\":\"" + uid + "\",\"summary\":\"" + summary + "\",\"calendar\":\"" + calendarUid()
                + "\",\"tz\":\"UTC\",\"fullday\":false,\"dtstart\":\"" + at(1) + "\",\"dtend\":\"" + at(2) + "\"}";
    }

    /** Stores an event as another client of the account would, and returns its uid. */
    private String postEvent(String summary) throws IOException {
        String answer = call("POST", "/api/v1/event/", eventJson(summary, "1"));
        int at = answer.indexOf("\"uid\":\"") + 7;
        return answer.substring(at, answer.indexOf('"', at));
    }

    private String call(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
