/*
 * Signs in through a LoginActivity subclass against a local CalendarServer whose accounts come
 * from a JSON file. setUp starts the server and points the auth scheme and host preferences at it
 * before any activity is built, and tearDown stops it. The subclass's delegate records the account
 * name and cookie on success, and the tests poll the main looper until that record or the error
 * label appears. The cases cover a right and a wrong password, a second keyboard submit after a
 * failure, an unknown domain under a Turkish default locale, and a blocked login's dialog.
 */
package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

import java.nio.file.Paths;
import java.util.Locale;

import ru.pelraro.Authenticator.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.registration.ui.AuthDelegate;
import stubs.server.CalendarServer;

/**
 * Sign-in through the login form and the library's request chain, against the sign-in stand-in
 * on 127.0.0.1 (the "auth" host setting points there).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Swaps in a delegate that records success in two fields the tests can poll.
     */
    public static class TestLoginActivity extends LoginActivity {
        String account;
        String session;

        @Override
        protected AuthDelegate createDelegate() {
            return new AuthDelegate<TestLoginActivity>() {
                @Override
                public void onAuthSucceeded(TestLoginActivity activity, String cookie, String body, Bundle result) {
                    // The account name is read from the result bundle under the AccountManager
                    // key, and the cookie becomes the session.
                    activity.account = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                    activity.session = cookie;
                }

                // Left empty so no account switch happens during a test.
                @Override
                public void swithToAccount(String login, TestLoginActivity activity) {
                }
            };
        }
    }

    private CalendarServer server;

    @Before
    public void setUp() throws Exception {
        server = new CalendarServer(Paths.get("stubs/server/accounts.json"));
        // The returned port, not 0, is what goes into the host preference.
        int port = server.start(0);
        // commit() writes synchronously, so the preference is in place before the activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ru.pelraro.preference_scheme_auth", "http")
                .putString("ru.pelraro.preference_host_auth", "127.0.0.1:" + port)
                .commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types into the form, presses sign-in and waits for the answer to reach the screen. */
    private TestLoginActivity signIn(String login, String password) throws InterruptedException {
        TestLoginActivity activity = Robolectric.buildActivity(TestLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        View error = activity.findViewById(R.id.error_login);
        // Polls at most 500 times at 10 ms each, about 5 seconds. Each round runs the queued main
        // looper tasks so the answer gets delivered. It stops early on a session or a visible
        // error.
        for (int i = 0; i < 500 && activity.session == null && error.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns even after a timeout, so the assertions then report what was missing.
        return activity;
    }

    @Test
    public void rightPasswordGivesSession() throws Exception {
        TestLoginActivity activity = signIn("anna@pelraro.ru", "anna-secret");
        assertEquals("anna@pelraro.ru", activity.account);
        assertNotNull(activity.session);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheFormsMessage() throws Exception {
        TestLoginActivity activity = signIn("anna@pelraro.ru", "wrong");
        assertNull(activity.session);
        TextView error = (TextView) activity.findViewById(R.id.error_login);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.mapp_err_auth), error.getText().toString());
        // A failed sign-in also empties the password field.
        assertEquals("", ((EditText) activity.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void keyboardSubmitWorksAgainAfterAWrongPassword() throws Exception {
        TestLoginActivity activity = Robolectric.buildActivity(TestLoginActivity.class).setup().get();
        EditText password = (EditText) activity.findViewById(R.id.password);
        ((EditText) activity.findViewById(R.id.login)).setText("anna@pelraro.ru");
        password.setText("wrong");
        // Submits through the keyboard's Done action instead of the button; the second submit must
        // still go through after the failure.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SignedIn.await(() -> activity.findViewById(R.id.error_login).getVisibility() == View.VISIBLE);
        password.setText("anna-secret");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SignedIn.await(() -> activity.session != null);
    }

    @Test
    public void unknownDomainAsksForServerSettingsOnATurkishPhone() throws Exception {
        Locale locale = Locale.getDefault();
        // The Turkish locale maps 'i' and 'I' to dotted and dotless forms in case conversion, so
        // this exercises text handling tied to the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            TestLoginActivity activity = Robolectric.buildActivity(TestLoginActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.login)).setText("ivan@unknown-mail.org");
            ((EditText) activity.findViewById(R.id.password)).setText("ivan-secret");
            activity.findViewById(R.id.sign_in).performClick();
            SignedIn.await(() -> activity.findViewById(R.id.domain_settings).isShown());
            // The settings form must appear without the error label, rather than as a failure.
            assertEquals(View.GONE, activity.findViewById(R.id.error_login).getVisibility());
        } finally {
            // Restored in finally so the changed default locale does not leak into later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void disabledLoginShowsTheUnblockDialog() throws Exception {
        MailRuLoginActivity activity = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText("dora@pelraro.ru");
        ((EditText) activity.findViewById(R.id.password)).setText("dora-secret");
        activity.findViewById(R.id.sign_in).performClick();
        // Waits for a dialog that holds blocking_label, since another dialog could be the latest
        // one while sign-in runs.
        SignedIn.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.blocking_label) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The label text is checked with the login filled into its format string.
        assertNotNull(SignedIn.text(dialog, activity.getString(R.string.mrim_disabled_label, "dora@pelraro.ru")));
        assertNotNull(SignedIn.text(dialog, activity.getString(R.string.unblock)));
    }
}
