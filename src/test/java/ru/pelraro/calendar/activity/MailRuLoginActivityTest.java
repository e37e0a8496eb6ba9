package ru.pelraro.calendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.calendar.R;

/**
 * The launcher started with no stored session stays on the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class MailRuLoginActivityTest {

    @Test
    public void launcherShowsTheLoginForm() {
        MailRuLoginActivity activity = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();

        EditText login = (EditText) activity.findViewById(R.id.login);
        EditText password = (EditText) activity.findViewById(R.id.password);
        assertTrue(login.isShown());
        assertTrue(password.isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in).getVisibility());
        assertTrue(!activity.isFinishing());
    }
}
