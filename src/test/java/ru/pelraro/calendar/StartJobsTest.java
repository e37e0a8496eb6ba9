package ru.pelraro.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.activity.MonthActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.service.UpdaterIntentService;
import ru.pelraro.calendar.utils.C;
import stubs.server.CalendarServer;

/**
 * Jobs 1-6 from the launcher MailRuLoginActivity, against the replacement server on 127.0.0.1:
 * sign in, start again signed in, log out, a refused session, Home's pages, month view.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private CalendarServer server;
    private String base;
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private final String ten = new SimpleDateFormat("yyyy-MM-dd'T'10:00:00XXX").format(new Date());
    private final String eleven = new SimpleDateFormat("yyyy-MM-dd'T'11:00:00XXX").format(new Date());

    @Before
    public void setUp() throws Exception {
        server = new CalendarServer(Paths.get("stubs/server/accounts.json"));
        int port = server.start(0);
        base = "http://127.0.0.1:" + port;
        System.setProperty(C.API_URL_PROPERTY, base + "/api");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ru.pelraro.preference_scheme_auth", "http")
                .putString("ru.pelraro.preference_host_auth", "127.0.0.1:" + port).commit();
        // Another client puts an event and a todo of today into anna's store.
        String mpop = http("GET", "/cgi-bin/auth?Login=anna@pelraro.ru&Password=anna-secret&mob_json=1", null, null);
        String calendar = http("GET", "/api/v1/calendar/", mpop, null).replaceAll(".*\"uid\":\"([^\"]+)\".*", "$1");
        String tz = TimeZone.getDefault().getID();
        http("POST", "/api/v1/event/", mpop, "{\"calendar\":\"" + calendar + "\",\"summary\":\"Team meeting\",\"tz\":\"" + tz
                + "\",\"dtstart\":\"" + ten + "\",\"dtend\":\"" + eleven + "\",\"fullday\":false}");
        http("POST", "/api/v1/todo/", mpop, "{\"summary\":\"Buy milk\",\"dtend\":\"" + today + "\",\"status\":\"needs-action\",\"tz\":\"" + tz + "\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A request to the server; answers the Mpop cookie it sets, else the body. */
    private String http(String method, String path, String cookie, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        String set = c.getHeaderField("Set-cookie");
        boolean ok = c.getResponseCode() < 400;
        return set != null ? set.split(";")[0] : new Scanner(ok ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Runs the main looper (and its clock) while the app's background work goes on. */
    private static void settle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits for the activity to start its next screen; null if it does not. */
    private static Intent next(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            settle(1);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(20);
        return activity;
    }

    /** Starts the launcher and signs in with the form; answers the activity. */
    private static MailRuLoginActivity signIn(String login, String password) throws InterruptedException {
        MailRuLoginActivity activity = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(ru.pelraro.Authenticator.R.id.login)).setText(login);
        ((EditText) activity.findViewById(ru.pelraro.Authenticator.R.id.password)).setText(password);
        activity.findViewById(ru.pelraro.Authenticator.R.id.sign_in).performClick();
        return activity;
    }

    private HomeActivity home() throws InterruptedException {
        return open(HomeActivity.class, next(signIn("anna@pelraro.ru", "anna-secret")));
    }

    /** The texts the visible views under v show (written or drawn), one per line. */
    private static String texts(View v) {
        final StringBuilder out = new StringBuilder();
        if (!v.isShown()) {
            return "";
        } else if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        } else if (v.getWidth() > 0 && v.getHeight() > 0) {
            v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    out.append(text).append('\n');
                }
            });
        }
        return out.toString();
    }

    /** Clicks the innermost clickable view under root that shows text. */
    private static boolean click(View root, String text) {
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (click(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return root.hasOnClickListeners() && texts(root).contains(text) && root.performClick();
    }

    /** Shows page tab of Home; answers what it shows. */
    private static String page(HomeActivity home, int tab) throws InterruptedException {
        ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(2 * tab).performClick();
        settle(20);
        assertEquals(tab, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        return texts(home.findViewById(new int[]{android.R.id.list, R.id.lv__days, R.id.lv__business}[tab]));
    }

    @Test
    public void job1_signInRefusesWrongAndEmptyThenLoadsFirstDataAndOpensHome() throws Exception {
        MailRuLoginActivity form = signIn("anna@pelraro.ru", "wrong");
        assertEquals(null, next(form));
        TextView error = (TextView) form.findViewById(ru.pelraro.Authenticator.R.id.error_login);
        assertEquals(form.getString(ru.pelraro.Authenticator.R.string.mapp_err_auth), error.getText().toString());
        assertTrue(error.isShown());

        form = signIn("anna@pelraro.ru", "");
        assertEquals(null, next(form));
        assertEquals(form.getString(ru.pelraro.Authenticator.R.string.mapp_err_auth), ShadowToast.getTextOfLatestToast());

        HomeActivity home = home();
        assertEquals("anna@pelraro.ru", UserSession.restore(home).getEmail());
        assertEquals(1, CalendarApplication.openDatabase().getCursorByTable("events").getCount());
        assertEquals(1, CalendarApplication.openDatabase().getCursorByTable("todo").getCount());
        assertTrue(page(home, 0).contains("Team meeting"));
    }

    @Test
    public void job2_startAgainSignedInOpensHomeWithoutTheForm() throws Exception {
        Robolectric.buildActivity(HomeActivity.class, next(signIn("anna@pelraro.ru", "anna-secret"))).setup().destroy();
        MailRuLoginActivity launcher = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        HomeActivity home = open(HomeActivity.class, next(launcher));
        assertTrue(page(home, 0).contains("Team meeting"));
    }

    @Test
    public void job3_logOutFromTheSidebarClearsSessionAndDataAndShowsTheForm() throws Exception {
        HomeActivity home = home();
        String cookie = UserSession.restore(home).getCookie();
        home.findViewById(R.id.ib__actionbar_main_left).performClick();
        settle(20);
        click(home.findViewById(R.id.list__sidebar), home.getString(R.string.label__option_exit));
        MailRuLoginActivity form = open(MailRuLoginActivity.class, next(home));
        settle(20);
        assertFalse(UserSession.restore(form).isAuthorized());
        assertEquals(0, CalendarApplication.openDatabase().getCursorByTable("events").getCount());
        assertTrue(form.findViewById(ru.pelraro.Authenticator.R.id.sign_in).isShown());
        assertTrue(http("GET", "/api/v1/user/", cookie, null).contains("\"status\":401"));
    }

    @Test
    public void job4_sessionRefusedShowsTheUnauthorizedDialogThenLogsOut() throws Exception {
        HomeActivity home = home();
        http("GET", "/cgi-bin/logout", UserSession.restore(home).getCookie(), null);
        String refused = home.getString(R.string.err__unauthorized);
        Dialog dialog = null;
        for (int run = 0; run < 3 && dialog == null; run++) {
            // The updater service starts every 60 s; the host runs it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Intent service;
            do {
                service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (!service.getComponent().getClassName().equals(UpdaterIntentService.class.getName()));
            Robolectric.buildIntentService(UpdaterIntentService.class, service).create().handleIntent();
            settle(20);
            dialog = ShadowDialog.getLatestDialog();
            dialog = dialog != null && texts(dialog.getWindow().getDecorView()).contains(refused) ? dialog : null;
        }
        dialog.findViewById(android.R.id.button1).performClick();
        MailRuLoginActivity form = open(MailRuLoginActivity.class, next(home));
        assertFalse(UserSession.restore(form).isAuthorized());
    }

    @Test
    public void job5_homeShowsAgendaDayAndTasksPagesFromTheServer() throws Exception {
        HomeActivity home = home();
        assertTrue(page(home, 0).contains("Today\n10:00\nTeam meeting\nBuy milk\n"));
        // Today is in sight, so the title shows its date (else "Today", to scroll back to it).
        assertEquals(new SimpleDateFormat("d MMMM", Locale.ENGLISH).format(new Date()) + "\n", texts(home.findViewById(R.id.actionbar)));
        assertTrue(page(home, 1).contains("TODAY\nTeam meeting\n"));
        assertTrue(page(home, 2).contains("Today\nBuy milk\n"));
    }

    @Test
    public void job6_monthViewPicksADayThatOpensOnHomesDayPage() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.fl_img_calendar).performClick();
        Intent toMonth = next(home);
        MonthActivity month = open(MonthActivity.class, toMonth);
        String name = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(new Date()).toUpperCase(Locale.ENGLISH);
        assertTrue(texts(month.findViewById(R.id.layout__content)).contains(name));
        assertTrue(click(month.findViewById(R.id.pager__months), "15"));
        shadowOf(home).receiveResult(toMonth, shadowOf(month).getResultCode(), shadowOf(month).getResultIntent());
        settle(20);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(texts(home.findViewById(R.id.lv__days)).startsWith("15 " + name + "\n"));
    }
}
