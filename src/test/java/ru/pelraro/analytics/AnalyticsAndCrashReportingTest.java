package ru.pelraro.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.flurry.android.FlurryAgent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.utils.C;

/** Job 23: the screens' analytics events reach Flurry; the RELEASE stage keeps HockeyApp off. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndCrashReportingTest {
    @Rule
    public final SignedIn app = new SignedIn();

    @Test
    public void loginScreenEventReachesFlurry() {
        MailRuLoginActivity login = Robolectric.buildActivity(MailRuLoginActivity.class).setup().get();
        int before = FlurryAgent.getLoggedEvents().size();
        login.findViewById(R.id.restore_password).performClick();
        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents();
        assertEquals(before + 1, events.size());
        assertEquals("Login_Action", events.get(before).name);
        assertEquals("RestorePassword", events.get(before).params.get("Action"));
    }

    @Test
    public void releaseStageRegistersNoHockeyAppCrashHandler() throws Exception {
        // Home asks for HockeyApp; on start BaseActivity takes the uncaught exceptions itself and,
        // in the RELEASE stage, registers neither HockeyApp's crash manager (which would wrap that
        // handler) nor its updates
        HomeActivity home = app.signIn("anna@pelraro.ru", "anna-secret");
        assertSame(C.DevStage.RELEASE, CalendarApplication.getDevelopmentStage());
        assertSame(home, Thread.getDefaultUncaughtExceptionHandler());
    }
}
