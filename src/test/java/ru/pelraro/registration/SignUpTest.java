/*
 * Takes new accounts through the registration form and the confirmation screen, against the rule's
 * server with registration enabled. The first test starts from the login activity's registration
 * request. It sees a taken mailbox name refused with suggestions, sends an SMS code, has a wrong
 * code refused, then enters the code the server recorded. Results are handed back by hand from
 * confirmation to form to login, which then opens Home with the new account saved in the session.
 * The second test starts the form directly and confirms through a secret question and captcha.
 * Each next screen is built from the intent the previous one recorded, since Robolectric launches
 * none by itself.
 */
package ru.pelraro.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.calendar.SignedIn.await;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


import ru.pelraro.Authenticator.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.activity.MailRuConfirmationActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.app.UserSession;

/** Job 21: sign up from the launcher's starter, confirm by SMS code, end signed in on Home. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Rule
    public final SignedIn app = new SignedIn();

    @Before
    public void setUp() throws Exception {
        // Runs before each test and ahead of any activity being built.
        app.withRegistration();
    }

    /**
     * Resolves the recorded intent through the package manager to the activity class that would
     * handle it; if nothing matches, resolveActivity gives null and the dereference fails the
     * test.
     */
    private static String resolve(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void signUpWithSmsCodeEndsSignedIn() throws Exception {
        MailRuLoginActivity login = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        // The registration action is limited to the app's own package so it resolves there; the
        // login activity starts it for a result, read next.
        login.registerNewAccount(new Intent("ru.pelraro.auth.REGISTRATION").setPackage(login.getPackageName()));
        ShadowActivity.IntentForResult toForm = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), resolve(toForm.intent));
        // The form is built from a copy of the recorded intent.
        final Activity form = Robolectric.buildActivity(RegistrationActivity.class, new Intent(toForm.intent)).setup().get();
        ((EditText) form.findViewById(R.id.username)).setText("Anna");
        ((EditText) form.findViewById(R.id.last_name)).setText("Petrova");
        final AutoCompleteTextView email = (AutoCompleteTextView) form.findViewById(R.id.email);
        email.setText("anna");
        // Focus is moved to the email field while it holds the taken name; the wait below ends
        // once the field has a suggestion adapter.
        email.requestFocus();
        // anna@pelraro.ru is taken: the form says so and offers free addresses made from the names
        await(() -> email.getAdapter() != null);
        // The error text must equal the already-exists string exactly.
        assertEquals(form.getString(R.string.reg_err_email_already_exists),
                ((TextView) form.findViewById(R.id.err_item)).getText().toString());
        // The first suggestion joins the first and last names typed above.
        assertEquals("anna.petrova@pelraro.ru", email.getAdapter().getItem(0));

        email.setText("anna.petrova");
        ((EditText) form.findViewById(R.id.password)).setText("Kx93-lmq");
        ((CheckBox) form.findViewById(R.id.agreement_checkbox)).setChecked(true);
        // Submission goes to the server first, so the test waits until the form records the
        // confirmation screen's start.
        form.findViewById(R.id.next).performClick();
        await(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toConfirm = shadowOf(form).getNextStartedActivityForResult();

        assertEquals(MailRuConfirmationActivity.class.getName(), resolve(toConfirm.intent));
        final Activity confirm = Robolectric.buildActivity(MailRuConfirmationActivity.class, new Intent(toConfirm.intent)).setup().get();
        ((EditText) confirm.findViewById(R.id.reg_phone)).setText("+79161234567");
        confirm.findViewById(R.id.reg_send_code).performClick();
        // Both conditions must hold: the server recorded a code for this number, and the code
        // entry block is visible.
        await(() -> app.server.sentCode("+79161234567") != null && confirm.findViewById(R.id.reg_code_block).isShown());
        // a wrong code is refused with the whole message
        ((EditText) confirm.findViewById(R.id.reg_code)).setText("0");
        confirm.findViewById(R.id.reg_confirm).performClick();
        // The refusal is three strings joined by single spaces, and text() must find that exact
        // text inside the error view.
        String refused = confirm.getString(R.string.reg_status_invalid) + " " + confirm.getString(R.string.reg_code) + " "
                + confirm.getString(R.string.reg_status_invalid_end);
        await(() -> SignedIn.text(confirm.findViewById(R.id.reg_errors), refused) != null);
        ((EditText) confirm.findViewById(R.id.reg_code)).setText(app.server.sentCode("+79161234567"));
        confirm.findViewById(R.id.reg_confirm).performClick();
        // The screen finishes only after the right code is accepted, which sets its result code
        // and intent.
        await(confirm::isFinishing);

        // Results between separately built activities are not delivered, so the confirmation's
        // result is passed to the form by hand, matched by the intent the form started it with.
        shadowOf(form).receiveResult(toConfirm.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        // authAccount is the account-name key of the platform's AccountManager extras; the new
        // mailbox must come back in it.
        assertEquals("anna.petrova@pelraro.ru", result.getStringExtra("authAccount"));
        assertNotNull(result.getStringExtra("mpop"));
        // Drains every activity started so far, so the wait below only sees a start that follows
        // the form's result.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the screens started so far
        }
        // Handing the form's result to login signs the new account in; Home opening is what the
        // wait observes.
        shadowOf(login).receiveResult(toForm.intent, shadowOf(form).getResultCode(), result);
        // the new account is signed in: its first data loads and Home opens
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Restoring the session from storage shows the new account's email was saved, not only
        // held in memory.
        assertEquals("anna.petrova@pelraro.ru", UserSession.restore(login).getEmail());
    }

    @Test
    public void secretQuestionWithCaptchaConfirmsTheAccount() throws Exception {
        // Built without an intent, so this form does not come from the login activity.
        final Activity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.username)).setText("Ivan");
        ((EditText) form.findViewById(R.id.last_name)).setText("Sidorov");
        ((EditText) form.findViewById(R.id.email)).setText("ivan.sidorov");
        ((EditText) form.findViewById(R.id.password)).setText("Kx93-lmq");
        ((CheckBox) form.findViewById(R.id.agreement_checkbox)).setChecked(true);
        form.findViewById(R.id.next).performClick();
        await(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent toConfirm = shadowOf(form).getNextStartedActivityForResult().intent;

        final Activity confirm = Robolectric.buildActivity(MailRuConfirmationActivity.class, toConfirm).setup().get();
        // Switches confirmation away from the phone code; the wait ends once the captcha refresh
        // button exists and is shown.
        confirm.findViewById(R.id.reg_switch).performClick();
        await(() -> confirm.findViewById(R.id.captcha_refresh_button) != null
                && confirm.findViewById(R.id.captcha_refresh_button).isShown());
        ((EditText) confirm.findViewById(R.id.reg_question)).setText("My first teacher");
        ((EditText) confirm.findViewById(R.id.reg_answer)).setText("Maria Ivanovna");
        ((EditText) confirm.findViewById(R.id.captcha_code)).setText(app.server.lastCaptchaCode());
        confirm.findViewById(R.id.reg_confirm).performClick();
        await(confirm::isFinishing);
        // Success ends the screen with RESULT_OK and an intent carrying the account name and an
        // mpop value.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals("ivan.sidorov@pelraro.ru", shadowOf(confirm).getResultIntent().getStringExtra("authAccount"));
        assertNotNull(shadowOf(confirm).getResultIntent().getStringExtra("mpop"));
    }
}
