/*
 * Drives the launcher login screen through the test rule. An address at an unknown domain leads to
 * a server settings form, then a captcha, then the home screen with the session saved. The
 * restore-password and sign-up links are checked to start browser view intents.
 */
package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.calendar.SignedIn.await;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.app.UserSession;

/** Job 22: the launcher's login form asks for an unknown domain's mail servers, then signs in; its links. */
@RunWith(RobolectricTestRunner.class)
public class LoginExtrasTest {

    @Rule
    public final SignedIn app = new SignedIn();

    @Before
    public void setUp() throws Exception {
        app.withRegistration();
    }

    @Test
    public void unknownDomainSendsServerSettingsWithCaptchaThenSignsIn() throws Exception {
        final MailRuLoginActivity login = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login)).setText("ivan@unknown-mail.org");
        ((EditText) login.findViewById(R.id.password)).setText("ivan-secret");
        // The first press finds no known settings for the domain, so it shows the settings form
        // with the incoming host filled in from the domain.
        login.findViewById(R.id.sign_in).performClick();
        await(() -> login.findViewById(R.id.domain_settings).isShown());
        assertEquals("imap.unknown-mail.org", ((EditText) login.findViewById(R.id.incoming_host)).getText().toString());

        // The second press sends the settings form, and the server answers with a captcha.
        login.findViewById(R.id.sign_in).performClick();
        // Waits for the code field, the code the server issued and the refresh button all at once,
        // because the code typed next is read from the server.
        await(() -> login.findViewById(R.id.captcha_code_layout).isShown() && app.server.lastCaptchaCode() != null
                && login.findViewById(R.id.captcha_refresh_button).isShown());
        ((EditText) login.findViewById(R.id.captcha_code)).setText(app.server.lastCaptchaCode());
        login.findViewById(R.id.sign_in).performClick();
        // Peeking leaves the started intent in place, so the get on the next line still finds it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Checks that the session was saved under the typed address, not only that the home screen
        // opened.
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
