package ru.pelraro.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.BaseActivity;
import ru.pelraro.calendar.activity.MailRuLoginActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.utils.C;

/** Job 23: the screens' analytics events reach Flurry; the RELEASE stage keeps HockeyApp off. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndCrashReportingTest {

    /** Asks for HockeyApp as HomeActivity does (initTools, from onCreate). */
    public static class ReportingActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activateToHockeyApp();
        }
    }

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
    public void releaseStageRegistersNoHockeyAppCrashHandler() {
        // on start BaseActivity takes the uncaught exceptions itself and, in the RELEASE stage,
        // registers neither HockeyApp's crash manager (which would wrap that handler) nor updates
        ReportingActivity activity = Robolectric.buildActivity(ReportingActivity.class).setup().get();
        assertSame(C.DevStage.RELEASE, CalendarApplication.getDevelopmentStage());
        assertSame(activity, Thread.getDefaultUncaughtExceptionHandler());
    }
}
