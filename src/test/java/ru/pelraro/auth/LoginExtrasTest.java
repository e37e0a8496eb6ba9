package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.utils.C;
import stubs.server.CalendarServer;

/** Job 22: the launcher's login form asks for an unknown domain's mail servers, then signs in; its links. */
@RunWith(RobolectricTestRunner.class)
public class LoginExtrasTest {

    private CalendarServer server;

    @Before
    public void setUp() throws Exception {
        server = new CalendarServer(Paths.get("stubs/server/accounts.json"));
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ru.pelraro.preference_scheme_auth", "http")
                .putString("ru.pelraro.preference_host_auth", "127.0.0.1:" + port)
                .putString("ru.pelraro.preference_scheme_registration", "http")
                .putString("ru.pelraro.preference_host_registration", "127.0.0.1:" + port)
                .commit();
        System.setProperty(C.API_URL_PROPERTY, "http://127.0.0.1:" + port + "/api");
        // Robolectric's AccountManager refuses null user data when it adds an account (the
        // platform stores them), so the app's account is there as an earlier start leaves it
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("calendar@app.example", UserSession.ACCOUNT_TYPE));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(C.API_URL_PROPERTY);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void unknownDomainSendsServerSettingsWithCaptchaThenSignsIn() throws Exception {
        final MailRuLoginActivity login = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login)).setText("ivan@unknown-mail.org");
        ((EditText) login.findViewById(R.id.password)).setText("ivan-secret");
        login.findViewById(R.id.sign_in).performClick();
        await(() -> login.findViewById(R.id.domain_settings).isShown());
        assertEquals("imap.unknown-mail.org", ((EditText) login.findViewById(R.id.incoming_host)).getText().toString());

        login.findViewById(R.id.sign_in).performClick();
        await(() -> login.findViewById(R.id.captcha_code_layout).isShown() && server.lastCaptchaCode() != null
                && login.findViewById(R.id.captcha_refresh_button).isShown());
        ((EditText) login.findViewById(R.id.captcha_code)).setText(server.lastCaptchaCode());
        login.findViewById(R.id.sign_in).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ivan@unknown-mail.org", UserSession.restore(login).getEmail());
    }

    @Test
    public void restorePasswordAndSignUpLinksOpenTheBrowser() {
        MailRuLoginActivity login = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        login.findViewById(R.id.restore_password).performClick();
        Intent restore = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, restore.getAction());
        assertEquals(login.getString(R.string.restore_password_url), restore.getDataString());
        View content = login.findViewById(android.R.id.content);
        ((android.view.ViewGroup) content).getChildAt(((android.view.ViewGroup) content).getChildCount() - 1).performClick();
        Intent signUp = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertTrue(signUp.getDataString().endsWith("/cgi-bin/signup"));
    }
}
