package ru.pelraro.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.Authenticator.R;
import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.utils.C;
import stubs.server.CalendarServer;

/**
 * Test helper: the replacement server on 127.0.0.1, sign-in through MailRuLoginActivity's form,
 * Home as it opens, screens followed as they are started, and the server read as an account. A test
 * rule: the server runs for one test.
 */
public final class SignedIn extends ExternalResource {
    /** An account of stubs/server/accounts.json. */
    public static final String ANNA = "anna@pelraro.ru";
    public static final String ANNA_PASSWORD = "anna-secret";
    private static final Map<Activity, Integer> REQUESTS = new HashMap<>();
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();
    public CalendarServer server;
    public String base;
    public HomeActivity home;

    @Override
    protected void before() throws Exception {
        server = new CalendarServer(Paths.get("stubs/server/accounts.json"));
        base = "http://127.0.0.1:" + server.start(0);
        System.setProperty(C.API_URL_PROPERTY, base + "/api");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ru.pelraro.preference_scheme_auth", "http")
                .putString("ru.pelraro.preference_host_auth", base.substring(7)).commit();
    }

    @Override
    protected void after() {
        // Requests still running report back on this test's main looper, which the next test
        // does not run; a request never reported keeps the next sign-in waiting for it for good.
        try {
            Field running = AsyncExecutor.class.getDeclaredField("sRunningTaskCount");
            running.setAccessible(true);
            AtomicInteger count = (AtomicInteger) running.get(null);
            for (int i = 0; i < 500 && count.get() > 0; i++) {
                idle(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        server.stop();
    }

    /** Points the sign-up library's host at the replacement too. */
    public void withRegistration() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ru.pelraro.preference_scheme_registration", "http")
                .putString("ru.pelraro.preference_host_registration", base.substring(7))
                .commit();
    }

    /** Runs the main looper, its clock standing, until the condition holds; fails if it never does. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    public HomeActivity signIn(String email, String password) throws Exception {
        ActivityController<MailRuLoginActivity> started = Robolectric.buildActivity(MailRuLoginActivity.class).setup();
        MailRuLoginActivity login = started.get();
        ((EditText) login.findViewById(R.id.login)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        // as on a device, the login screen pauses (and stores its session) before Home is created
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        started.pause();
        home = follow(login, HomeActivity.class);
        idle(200);
        return home;
    }

    /** Runs the main looper and its clock, with the background tasks' time, until the condition holds. */
    public static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static void idle(int millis) throws Exception {
        for (int i = 0; i < millis / 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The screen `from` started next, built and shown. */
    public static <T extends Activity> T follow(final Activity from, Class<T> type) throws Exception {
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        until(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null
                || shadowOf(from).peekNextStartedActivity() != null);
        // both records of the start are taken, so later looks at either find only newer starts
        Intent started = shadowOf(from).getNextStartedActivity();
        ActivityController<T> built = Robolectric.buildActivity(type, next[0] != null ? next[0].intent : started).setup();
        T to = built.get();
        REQUESTS.put(to, next[0] != null ? next[0].requestCode : -1);
        CONTROLLERS.put(to, built);
        idle(100);
        return to;
    }

    /** Drives the life cycle of a screen followed here, as the system does when another covers it. */
    public static ActivityController<?> controller(Activity screen) {
        return CONTROLLERS.get(screen);
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    public static void back(Activity from, Activity to) throws Exception {
        idle(100);
        shadowOf(to).callOnActivityResult(REQUESTS.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle(200);
    }

    /** Taps a view as a finger does: pressed while it is clicked. */
    public static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /** Presses the button of the dialog shown last that reads this text. */
    public static void press(String button) throws Exception {
        idle(100);
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
        idle(100);
    }

    /** The first visible view under root that shows this text. */
    public static View text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts the visible views under v show (written or drawn), one per line. */
    public static String texts(View v) {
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

    /** A session cookie of this account from the server's own sign-in page. */
    public String session(String email, String password) throws Exception {
        HttpURLConnection auth = (HttpURLConnection) new URL(base + "/cgi-bin/auth").openConnection();
        auth.setDoOutput(true);
        try (OutputStream out = auth.getOutputStream()) {
            out.write(("Login=" + email + "&Password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        return auth.getHeaderField("Set-cookie").split(";")[0];
    }

    /** A request to the server as this account (signed in on the server's own sign-in page). */
    public JsonObject call(String email, String password, String method, String path, String body) throws Exception {
        String cookie = session(email, password);
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
