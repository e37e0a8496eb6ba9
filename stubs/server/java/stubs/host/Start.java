/*
 * The start command (README, "Start"); part of the host, not of the app. It starts the replacement
 * server on 127.0.0.1, points the host setting at it and runs the app under Robolectric from
 * CalendarApplication and the launcher MailRuLoginActivity: types the login and password
 * (-Dlogin, -Dpassword) into the form, presses sign-in and, once Home opens, prints the texts of
 * its visible views. Named so that surefire's default includes leave it out:
 * mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dlogin=.. -Dpassword=..
 */
package stubs.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

import ru.pelraro.Authenticator.R;
import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.utils.C;
import stubs.server.CalendarServer;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        CalendarServer server = new CalendarServer(Paths.get("stubs/server/accounts.json"));
        int port = server.start(0);
        try {
            System.setProperty(C.API_URL_PROPERTY, "http://127.0.0.1:" + port + "/api");
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("ru.pelraro.preference_scheme_auth", "http")
                    .putString("ru.pelraro.preference_host_auth", "127.0.0.1:" + port).commit();

            Activity form = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
            ((EditText) form.findViewById(R.id.login)).setText(System.getProperty("login", ""));
            ((EditText) form.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            form.findViewById(R.id.sign_in).performClick();
            Intent home = null;
            for (int i = 0; i < 300 && home == null; i++) {
                run(1);
                home = shadowOf(form).getNextStartedActivity();
            }
            if (home == null) {
                print(form.getWindow().getDecorView());
            }
            assertNotNull("Home did not open", home);
            Activity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
            run(40);
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Lets the main looper and its clock run while the app works in the background. */
    private static void run(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Prints the texts of the views that are on the screen. */
    private static void print(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i));
        }
    }
}
