package ru.pelraro.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.calendar.SignedIn.texts;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.activity.MonthActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.service.UpdaterIntentService;
import ru.pelraro.calendar.utils.PrefUtil;

/**
 * Jobs 1-6 from the launcher MailRuLoginActivity, against the replacement server on 127.0.0.1:
 * sign in, start again signed in, log out, a refused session, Home's pages, month view.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Starts the server for each test, points the app's API and auth host at it, and waits for
     * running requests before stopping it; every helper here depends on its base URL.
     */
    @Rule
    public final SignedIn app = new SignedIn();

    /**
     * Runs after the rule's before(), so the server is already up and holds the test account.
     */
    @Before
    public void setUp() throws Exception {
        // Another client puts an event and a todo of today into anna's store.
        String calendar = call("GET", "/api/v1/calendar/", null).getAsJsonArray("data").get(0).getAsJsonObject().get("uid").getAsString();
        // The device's default zone is sent with both items, so the server places them on the same
        // local day the app shows.
        String tz = "\"tz\":\"" + TimeZone.getDefault().getID() + "\"";
        String day = "yyyy-MM-dd'T'%s:00:00XXX";
        // The hour is put into the pattern before it is formatted. For example, String.format(day,
        // 10) gives "yyyy-MM-dd'T'10:00:00XXX", which formats to today's date at 10:00 with an
        // offset such as +03:00; the event therefore runs from 10:00 to 11:00 today.
        call("POST", "/api/v1/event/", "{\"calendar\":\"" + calendar + "\",\"summary\":\"Team meeting\"," + tz + ",\"fullday\":false,"
                + "\"dtstart\":\"" + date(String.format(day, 10)) + "\",\"dtend\":\"" + date(String.format(day, 11)) + "\"}");
        call("POST", "/api/v1/todo/", "{\"summary\":\"Buy milk\",\"dtend\":\"" + date("yyyy-MM-dd") + "\",\"status\":\"needs-action\"," + tz + "}");
    }

    /**
     * Formats the current moment in English, so month names match the English texts the app shows
     * in these tests.
     */
    private static String date(String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date());
    }

    /**
     * Each call signs in again on the server's own page, so it needs no session from the app.
     */
    private JsonObject call(String method, String path, String body) throws Exception {
        return app.call("anna@pelraro.ru", "anna-secret", method, path, body);
    }

    /** A GET with the app's own session cookie; answers the HTTP code. */
    private int get(String path, String cookie) throws Exception {
        // No method is set, so this is a plain GET carrying only the given cookie; the response
        // code shows whether the server still accepts that session.
        HttpURLConnection c = (HttpURLConnection) new URL(app.base + path).openConnection();
        c.setRequestProperty("Cookie", cookie);
        return c.getResponseCode();
    }

    /**
     * Counts the rows the app stored through its own database; try-with-resources closes the
     * cursor even if the count fails.
     */
    private static int rows(String table) {
        try (Cursor rows = CalendarApplication.openDatabase().getCursorByTable(table)) {
            return rows.getCount();
        }
    }

    /** Runs the main looper and its clock (layout frames, posted scrolls) for steps x 50 ms. */
    private static void settle(int steps) throws InterruptedException {
        // For example, settle(20) sleeps and advances the clock twenty times, about one second in
        // all.
        for (int i = 0; i < steps; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts the launcher and signs in with the form; answers the form after its answer came. */
    private static MailRuLoginActivity refused(String login, String password) throws Exception {
        // The launcher goes through create, start and resume before the form is filled.
        final MailRuLoginActivity form = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        ((EditText) form.findViewById(ru.pelraro.Authenticator.R.id.login)).setText(login);
        ((EditText) form.findViewById(ru.pelraro.Authenticator.R.id.password)).setText(password);
        form.findViewById(ru.pelraro.Authenticator.R.id.sign_in).performClick();
        // A wrong password shows the inline error, while an empty one ends in a toast, as job1
        // expects; either way the form has answered. until() gives up quietly after its tries, so
        // the checks that follow decide the outcome.
        SignedIn.until(() -> form.findViewById(ru.pelraro.Authenticator.R.id.error_login).isShown()
                || ShadowToast.getLatestToast() != null);
        // No started activity means a refused sign-in never opened Home.
        assertNull(shadowOf(form).getNextStartedActivity());
        return form;
    }

    /**
     * Signs in with the form, then settles a further second so Home's pages can fill from the
     * first load.
     */
    private HomeActivity home() throws Exception {
        app.signIn("anna@pelraro.ru", "anna-secret");
        settle(20);
        return app.home;
    }

    /** Clicks the innermost clickable view under root that shows text. */
    private static boolean click(View root, String text) {
        // Children are tried before the view itself, so the deepest clickable match gets the
        // click, not a container that also shows the text.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (click(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        // texts() also collects text drawn on a canvas, so views that only draw a number, such as
        // month-grid days, can be matched. The result is true only when performClick ran a
        // listener.
        return root.hasOnClickListeners() && texts(root).contains(text) && root.performClick();
    }

    /** Shows page tab of Home; answers what it shows. */
    private static String page(HomeActivity home, int tab) throws InterruptedException {
        ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(2 * tab).performClick();
        // Lets the pager finish its scroll before the page is read.
        settle(20);
        // Confirms that the tab view at child 2*tab selected the matching page: child 0 is the
        // first page, child 2 the second, child 4 the third.
        assertEquals(tab, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        // The tab picks the list to read: 0 is the agenda list, 1 the day list and 2 the tasks
        // list.
        return texts(home.findViewById(new int[]{android.R.id.list, R.id.lv__days, R.id.lv__business}[tab]));
    }

    @Test
    public void job1_signInRefusesWrongAndEmptyThenLoadsFirstDataAndOpensHome() throws Exception {
        // A wrong password must show the inline auth error.
        MailRuLoginActivity form = refused("anna@pelraro.ru", "wrong");
        TextView error = (TextView) form.findViewById(ru.pelraro.Authenticator.R.id.error_login);
        assertEquals(form.getString(ru.pelraro.Authenticator.R.string.mapp_err_auth), error.getText().toString());
        assertTrue(error.isShown());

        // An empty password gets the same message, shown as a toast instead.
        form = refused("anna@pelraro.ru", "");
        assertEquals(form.getString(ru.pelraro.Authenticator.R.string.mapp_err_auth), ShadowToast.getTextOfLatestToast());

        HomeActivity home = home();
        assertEquals("anna@pelraro.ru", UserSession.restore(home).getEmail());
        assertEquals(1, rows("events"));
        assertEquals(1, rows("todo"));
        assertTrue(page(home, 0).contains("Team meeting"));
    }

    @Test
    public void job2_startAgainSignedInOpensHomeWithoutTheForm() throws Exception {
        app.signIn("anna@pelraro.ru", "anna-secret");
        // Finishing Home leaves the session stored, so the next launcher start finds it.
        app.home.finish();
        MailRuLoginActivity launcher = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        // A signed-in launcher must start Home by itself; follow() waits for that start and builds
        // Home from its intent.
        HomeActivity home = SignedIn.follow(launcher, HomeActivity.class);
        settle(20);
        assertTrue(page(home, 0).contains("Team meeting"));
    }

    @Test
    public void job2_backOnTheLauncherWhileItLoadsLeavesTheSessionCleared() throws Exception {
        app.signIn("anna@pelraro.ru", "anna-secret");
        app.home.finish();
        org.robolectric.android.controller.ActivityController<MailRuLoginActivity> launcher =
                Robolectric.buildActivity(MailRuLoginActivity.class).setup();
        // Back is pressed while the launcher is still restoring the stored session, before it has
        // opened Home.
        launcher.get().onBackPressed();
        // The test expects that stopping the launcher at this point leaves no authorized session
        // behind.
        launcher.pause().stop();
        assertFalse(UserSession.restore(launcher.get()).isAuthorized());
    }

    @Test
    public void job2_startAfterUpdateMovesTheSessionFromOldPreferencesAndOpensHome() throws Exception {
        app.signIn("anna@pelraro.ru", "anna-secret");
        app.home.finish();
        // an older version kept the session in preferences, with no CSRF token from this server
        UserSession old = UserSession.restore(app.home);
        // Removing the account leaves the session stored only under the preference keys written
        // below.
        AccountManager accounts = AccountManager.get(app.home);
        accounts.removeAccountExplicitly(accounts.getAccountsByType(UserSession.ACCOUNT_TYPE)[0]);
        PrefUtil prefs = PrefUtil.getInstance(app.home);
        prefs.saveString("user", old.getEmail());
        prefs.saveString("cookie", old.getCookie());
        prefs.saveString("api_key", old.getApiKey());
        // The launcher must find the session in preferences, move it, and still open Home with the
        // same email.
        MailRuLoginActivity launcher = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        HomeActivity home = SignedIn.follow(launcher, HomeActivity.class);
        assertEquals("anna@pelraro.ru", UserSession.restore(home).getEmail());
    }

    @Test
    public void job3_logOutFromTheSidebarClearsSessionAndDataAndShowsTheForm() throws Exception {
        HomeActivity home = home();
        String cookie = UserSession.restore(home).getCookie();
        // The left action-bar button opens the sidebar whose list holds the exit item.
        home.findViewById(R.id.ib__actionbar_main_left).performClick();
        settle(20);
        // The exit item is found by its label text, not by its position in the sidebar.
        click(home.findViewById(R.id.list__sidebar), home.getString(R.string.label__option_exit));
        MailRuLoginActivity form = SignedIn.follow(home, MailRuLoginActivity.class);
        settle(20);
        assertFalse(UserSession.restore(form).isAuthorized());
        assertEquals(0, rows("events"));
        assertTrue(form.findViewById(ru.pelraro.Authenticator.R.id.sign_in).isShown());
        // The cookie read before logging out now gets 401, so logging out also ended the session
        // on the server.
        assertEquals(401, get("/api/v1/user/", cookie));
    }

    @Test
    public void job4_sessionRefusedShowsTheUnauthorizedDialogThenLogsOut() throws Exception {
        HomeActivity home = home();
        get("/cgi-bin/logout", UserSession.restore(home).getCookie());
        String refused = home.getString(R.string.err__unauthorized);
        // The updater service starts every 60 s; the host runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Other services may have been started before the updater; they are taken and skipped
        // until the updater's intent comes up.
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(UpdaterIntentService.class.getName()));
        // The updater runs its handler on this thread; its request, made with the refused cookie,
        // should lead to the unauthorized dialog.
        Robolectric.buildIntentService(UpdaterIntentService.class, service).create().handleIntent();
        settle(20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(refused));
        // button1 is the dialog's positive button, which leads to the log-out and the login form.
        dialog.findViewById(android.R.id.button1).performClick();
        MailRuLoginActivity form = SignedIn.follow(home, MailRuLoginActivity.class);
        assertFalse(UserSession.restore(form).isAuthorized());
    }

    @Test
    public void job5_homeShowsAgendaDayAndTasksPagesFromTheServer() throws Exception {
        HomeActivity home = home();
        assertTrue(page(home, 0).contains("Today\n10:00\nTeam meeting\nBuy milk\n"));
        // Today is in sight, so the title shows its date (else "Today", to scroll back to it).
        assertEquals(date("d MMMM") + "\n", texts(home.findViewById(R.id.actionbar)));
        // The day page writes its header in capitals.
        assertTrue(page(home, 1).contains("TODAY\nTeam meeting\n"));
        assertTrue(page(home, 2).contains("Today\nBuy milk\n"));
    }

    /** Opens the month view from Home's calendar button. */
    private static MonthActivity openMonth(HomeActivity home) throws Exception {
        // Taps the action-bar calendar button, which starts the month view.
        home.findViewById(R.id.fl_img_calendar).performClick();
        MonthActivity month = SignedIn.follow(home, MonthActivity.class);
        // the month view covers Home, which stops as on a device and restarts when it comes back
        SignedIn.controller(home).pause().stop();
        settle(20);
        return month;
    }

    @Test
    public void job6_monthViewPicksADayThatOpensOnHomesDayPage() throws Exception {
        HomeActivity home = home();
        MonthActivity month = openMonth(home);
        // The month grid's header shows the month name in capitals.
        String name = date("MMMM").toUpperCase(Locale.ENGLISH);
        assertTrue(texts(month.findViewById(R.id.layout__content)).contains(name));
        // The picked day is never today. If today is the 15th, the 16th is picked, so Home's title
        // later reads the Today label rather than the date.
        String day = date("d").equals("15") ? "16" : "15";
        // Taps the day number drawn in the month grid; click() fails if no clickable view shows
        // it.
        assertTrue(click(month.findViewById(R.id.pager__months), day));
        // Home restarts, then gets the month view's result, then resumes, the same order a device
        // uses, so onActivityResult runs before onResume.
        SignedIn.controller(home).restart();
        SignedIn.back(month, home);
        SignedIn.controller(home).resume();
        // Five seconds, so the day page can scroll to the picked day and load it.
        settle(100);
        // Item 1 is the day page.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        // The day list opens on the picked day, for example "15 " followed by the capitalized
        // month name.
        assertTrue(texts(home.findViewById(R.id.lv__days)).startsWith(day + " " + name + "\n"));
        // Away from today, the title shows the Today label to jump back.
        assertEquals(home.getString(R.string.label__today_actionbar) + "\n", texts(home.findViewById(R.id.actionbar)));
        // A tap on the title goes back to today.
        home.findViewById(R.id.fl__clickable_title).performClick();
        settle(20);
        // After the jump, the day list again shows today's header and the meeting.
        assertTrue(texts(home.findViewById(R.id.lv__days)).contains("TODAY\nTeam meeting\n"));
    }

    @Test
    public void job6_monthViewTurnedAfterASwipePicksADayOfTheMonthItShows() throws Exception {
        // Opens the month view on the current month.
        MonthActivity month = openMonth(home());
        ViewPager pager = (ViewPager) month.findViewById(R.id.pager__months);
        // Turns the month pager one page forward, to next month.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        settle(20);
        // The recreated month view must still show the month it was turned to.
        month = (MonthActivity) SignedIn.controller(month).recreate().get();
        settle(20);
        // Next month is worked out the same way, so the expected name and year match what the
        // pager shows.
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.add(java.util.Calendar.MONTH, 1);
        String name = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(next.getTime());
        // Only the month name is checked, in capitals as the header shows it.
        assertTrue(texts(month.findViewById(R.id.layout__content)).contains(name.split(" ")[0].toUpperCase(Locale.ENGLISH)));
        // A tap on the 15th, with no clash with today possible, because this grid shows next
        // month.
        assertTrue(click(month.findViewById(R.id.pager__months), "15"));
        // The picked day comes back in the result intent as milliseconds; 0 means the extra is
        // missing.
        long picked = shadowOf(month).getResultIntent().getLongExtra("biz.cactussoft.mail.calendar.extras.DAY_IN_MILLIS", 0);
        // The result must be the 15th of the month shown, not of the current month.
        assertEquals("15 " + name, new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(new Date(picked)));
    }
}
