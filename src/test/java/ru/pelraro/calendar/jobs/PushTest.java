/*
 * Checks device registration and push handling. Signing in must register exactly one "android"
 * device on the server, which the test confirms through the mobile-devices API. It then fakes two
 * incoming push broadcasts of different types and checks that each posts a notification under an
 * expected id, whose tap opens the expected screen carrying the pushed object uid.
 * runStartedPushService is the shared step: the app only asks for the service to be started, and
 * Robolectric does not run it on its own, so the helper finds that request and runs the service by
 * hand.
 */
package ru.pelraro.calendar.jobs;

import static ru.pelraro.calendar.SignedIn.ANNA;
import static ru.pelraro.calendar.SignedIn.ANNA_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.calendar.GCMIntentService;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.InvitationsListActivity;
import ru.pelraro.calendar.activity.PreviewEntityActivity;

/** Job 18: the device is registered on the server, and a push message shows a notification that opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final SignedIn app = new SignedIn();

    /** Runs the GCMIntentService the app was last asked to start, as the system would. */
    private static void runStartedPushService() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Intent started = null;
        // Polls up to 100 rounds, idling 20 each time, until a start request naming
        // GCMIntentService appears; other started services are read and ignored. If none appears
        // in all rounds, started stays null when it is passed to buildIntentService.
        for (int i = 0; i < 100 && started == null; i++) {
            SignedIn.idle(20);
            // getNextStartedService takes each recorded intent off Robolectric's queue, so this
            // inner loop empties it; if several match, the last one read is kept.
            for (Intent next; (next = shadowOf(context).getNextStartedService()) != null; ) {
                if (GCMIntentService.class.getName().equals(next.getComponent().getClassName())) {
                    started = next;
                }
            }
        }
        // handleIntent runs the service's work synchronously, so its registration or notification
        // is finished when this helper returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    @Test
    public void deviceIsRegisteredAndPushesOpenInvitationsOrTheEvent() throws Exception {
        app.signIn(ANNA, ANNA_PASSWORD);
        // Sign-in only requests the push service; running it here is what lets the server know the
        // device before it is listed below.
        runStartedPushService();
        // The mobile-devices endpoint takes the user's api_key, read here from the "secret" field
        // of the first user record.
        String key = app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/user/", null).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("secret").getAsString();
        JsonArray devices = app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v2/mobile_devices/?api_key=" + key, null)
                .getAsJsonArray("data");
        assertEquals(1, devices.size());
        assertEquals("android", devices.get(0).getAsJsonObject().get("platform").getAsString());

        Application context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row holds a push type, the notification id expected for it, and the activity its
        // tap must open: type "1" posts id 1000001 and opens InvitationsListActivity, type "3"
        // posts id 1000003 and opens PreviewEntityActivity.
        String[][] pushes = {{"1", "1000001", InvitationsListActivity.class.getName()},
                {"3", "1000003", PreviewEntityActivity.class.getName()}};
        for (String[] push : pushes) {
            // The receive action with the app's package as category is how the platform delivers a
            // message; the receiver must start the service, which the next line waits for and
            // runs.
            context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .addCategory(context.getPackageName()).putExtra("from", "YOUR_GCM_SENDER_ID")
                    .putExtra("clnd_push_type", push[0]).putExtra("clnd_subject", "Planning")
                    .putExtra("clnd_message_text", "Boris invites you").putExtra("clnd_object_uid", "ev1"));
            runStartedPushService();
            // getSavedIntent unwraps the notification's PendingIntent into the Intent it was built
            // from, so the target activity and extras can be checked.
            Intent opens = shadowOf(shadowOf(notifications).getNotification(Integer.parseInt(push[1])).contentIntent)
                    .getSavedIntent();
            assertEquals(push[2], opens.getComponent().getClassName());
            // The value sent as clnd_object_uid must come back inside the push bundle extra.
            assertEquals("ev1", opens.getBundleExtra("biz.cactussoft.mail.calendar.extras.PUSH_BUNDLE")
                    .getString("biz.cactussoft.mail.calendar.extras.PUSH_OBJECT_UID"));
        }
    }
}
